/*
 * Marshaller for GetUserRequest that only checks its argument. Apart from throwing
 * SdkClientException on null, it writes nothing to the protocol marshaller, so the request gets no
 * header, path or body values from GetUserRequest. One eager static instance is shared.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserRequest;
import com.branerix.idl.shaded.com.amazonaws.SdkClientException;
import com.branerix.idl.shaded.com.amazonaws.annotation.SdkInternalApi;
import com.branerix.idl.shaded.com.amazonaws.protocol.ProtocolMarshaller;

@SdkInternalApi
public class GetUserRequestMarshaller {

    private static final GetUserRequestMarshaller instance = new GetUserRequestMarshaller();

    public static GetUserRequestMarshaller getInstance() {
        return instance;
    }

    /**
     * Marshall the given parameter object.
     */
    public void marshall(GetUserRequest getUserRequest, ProtocolMarshaller protocolMarshaller) {

        if (getUserRequest == null) {
            throw new SdkClientException("Invalid argument passed to marshall(...)");
        }
    }

}
