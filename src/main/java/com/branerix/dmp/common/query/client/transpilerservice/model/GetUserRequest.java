/*
 * Describes the request for the calling user as an SDK request that carries no fields, only its
 * choice of signer. Cloning goes through the base request, and sdkRequestConfig returns this same
 * object so that calls can be chained.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model;

import com.branerix.idl.shaded.com.amazonaws.auth.RequestSigner;
import com.branerix.idl.shaded.com.amazonaws.opensdk.BaseRequest;
import com.branerix.idl.shaded.com.amazonaws.opensdk.SdkRequestConfig;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.auth.IamRequestSigner;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.auth.RequestSignerAware;

import java.io.Serializable;

/**
 * A request for the calling user; it has no fields and is signed like the token request.
 */
public class GetUserRequest extends BaseRequest implements Serializable, Cloneable, RequestSignerAware {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "{}";
    }

    @Override
    public GetUserRequest clone() {
        return (GetUserRequest) super.clone();
    }

    @Override
    public Class<? extends RequestSigner> signerType() {
        // Tells the SDK which signer type to sign this request with.
        return IamRequestSigner.class;
    }

    @Override
    public GetUserRequest sdkRequestConfig(SdkRequestConfig sdkRequestConfig) {
        super.sdkRequestConfig(sdkRequestConfig);
        return this;
    }
}
