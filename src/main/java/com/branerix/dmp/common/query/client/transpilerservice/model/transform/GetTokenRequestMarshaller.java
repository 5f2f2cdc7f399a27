/*
 * Writes the two identity fields of a GetTokenRequest into HTTP request headers through a
 * ProtocolMarshaller the caller supplies. The class keeps no per-call state, so the one eager
 * static instance serves every request.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
import com.branerix.idl.shaded.com.amazonaws.SdkClientException;
import com.branerix.idl.shaded.com.amazonaws.annotation.SdkInternalApi;
import com.branerix.idl.shaded.com.amazonaws.protocol.MarshallLocation;
import com.branerix.idl.shaded.com.amazonaws.protocol.MarshallingInfo;
import com.branerix.idl.shaded.com.amazonaws.protocol.MarshallingType;
import com.branerix.idl.shaded.com.amazonaws.protocol.ProtocolMarshaller;

@SdkInternalApi
public class GetTokenRequestMarshaller {

    /**
     * Both bindings send a string as a header: the tenant id goes under X-TenantId and the
     * principal id under X-PrincipalId.
     */
    private static final MarshallingInfo<String> TENANTID_BINDING = MarshallingInfo.builder(MarshallingType.STRING).marshallLocation(MarshallLocation.HEADER).marshallLocationName("X-TenantId").build();
    private static final MarshallingInfo<String> PRINCIPALID_BINDING = MarshallingInfo.builder(MarshallingType.STRING).marshallLocation(MarshallLocation.HEADER).marshallLocationName("X-PrincipalId").build();

    private static final GetTokenRequestMarshaller instance = new GetTokenRequestMarshaller();

    public static GetTokenRequestMarshaller getInstance() {
        return instance;
    }

    /**
     * Marshall the given parameter object.
     */
    public void marshall(GetTokenRequest getTokenRequest, ProtocolMarshaller protocolMarshaller) {

        // A null request is rejected before any header is written.
        if (getTokenRequest == null) {
            throw new SdkClientException("Invalid argument passed to marshall(...)");
        }

        try {
            protocolMarshaller.marshall(getTokenRequest.getTenantId(), TENANTID_BINDING);
            protocolMarshaller.marshall(getTokenRequest.getPrincipalId(), PRINCIPALID_BINDING);
        } catch (Exception e) {
            // Any failure while writing a header is rethrown as SdkClientException, carrying the
            // cause's message and the cause itself.
            throw new SdkClientException("Unable to marshall request to JSON: " + e.getMessage(), e);
        }
    }

}
