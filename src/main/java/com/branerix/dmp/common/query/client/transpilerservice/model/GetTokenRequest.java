package com.branerix.dmp.common.query.client.transpilerservice.model;

import com.branerix.idl.shaded.com.amazonaws.auth.RequestSigner;
import com.branerix.idl.shaded.com.amazonaws.opensdk.BaseRequest;
import com.branerix.idl.shaded.com.amazonaws.opensdk.SdkRequestConfig;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.auth.IamRequestSigner;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.auth.RequestSignerAware;

import java.io.Serializable;

/**
 * Both fields are optional strings, and a null is left out of toString and counts in equals and
 * hashCode.
 */
public class GetTokenRequest extends BaseRequest implements Serializable, Cloneable, RequestSignerAware {

    private static final long serialVersionUID = 1844008145346871677L;

    private String tenantId;

    private String principalId;

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * @param tenantId
     * @return Returns a reference to this object so that method calls can be chained together.
     */
    public GetTokenRequest tenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public String getPrincipalId() {
        return this.principalId;
    }

    /**
     * @param principalId
     * @return Returns a reference to this object so that method calls can be chained together.
     */
    public GetTokenRequest principalId(String principalId) {
        setPrincipalId(principalId);
        return this;
    }

    /**
     * Returns a string representation of this object; useful for testing and debugging.
     *
     * @return A string representation of this object.
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A comma follows the tenant, so a request with both set prints as "{TenantId: a,PrincipalId: b}".
        sb.append("{");
        if (getTenantId() != null)
            sb.append("TenantId: ").append(getTenantId()).append(",");
        if (getPrincipalId() != null)
            sb.append("PrincipalId: ").append(getPrincipalId());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        if (obj instanceof GetTokenRequest == false)
            return false;
        GetTokenRequest other = (GetTokenRequest) obj;
        // The XOR is true when exactly one side is null, and such a pair is never equal.
        if (other.getTenantId() == null ^ this.getTenantId() == null)
            return false;
        if (other.getTenantId() != null && other.getTenantId().equals(this.getTenantId()) == false)
            return false;
        if (other.getPrincipalId() == null ^ this.getPrincipalId() == null)
            return false;
        if (other.getPrincipalId() != null && other.getPrincipalId().equals(this.getPrincipalId()) == false)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // Standard 31-based hash; a null field adds 0, so both fields null gives 31*(31*1+0)+0 =
        // 961.
        hashCode = prime * hashCode + ((getTenantId() == null) ? 0 : getTenantId().hashCode());
        hashCode = prime * hashCode + ((getPrincipalId() == null) ? 0 : getPrincipalId().hashCode());
        return hashCode;
    }

    @Override
    public GetTokenRequest clone() {
        // The copy is shallow, but since both fields are immutable strings that is enough.
        return (GetTokenRequest) super.clone();
    }

    @Override
    public Class<? extends RequestSigner> signerType() {
        // Asks for the IAM signer and not the token signer, so a signer set through signer() is
        // not used for this request.
        return IamRequestSigner.class;
    }

    @Override
    public GetTokenRequest sdkRequestConfig(SdkRequestConfig sdkRequestConfig) {
        super.sdkRequestConfig(sdkRequestConfig);
        return this;
    }

}
