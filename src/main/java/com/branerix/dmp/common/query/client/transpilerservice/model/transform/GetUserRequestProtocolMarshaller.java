/*
 * Turns a user request into an SDK HTTP request for the transpiler service. The fixed operation
 * binding gives the protocol factory the method, path and service name; marshall asks the factory
 * for a protocol marshaller bound to the request, starts it, lets the request's field marshaller
 * write into it, and returns what finishMarshalling builds. Start, write and finish run in that
 * order on the one protocol marshaller.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserRequest;
import com.branerix.idl.shaded.com.amazonaws.Request;
import com.branerix.idl.shaded.com.amazonaws.SdkClientException;
import com.branerix.idl.shaded.com.amazonaws.annotation.SdkInternalApi;
import com.branerix.idl.shaded.com.amazonaws.http.HttpMethodName;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.protocol.ApiGatewayProtocolFactoryImpl;
import com.branerix.idl.shaded.com.amazonaws.protocol.OperationInfo;
import com.branerix.idl.shaded.com.amazonaws.protocol.Protocol;
import com.branerix.idl.shaded.com.amazonaws.protocol.ProtocolRequestMarshaller;
import com.branerix.idl.shaded.com.amazonaws.transform.Marshaller;

@SdkInternalApi
public class GetUserRequestProtocolMarshaller implements
        Marshaller<Request<GetUserRequest>, GetUserRequest> {

    /**
     * GET on /user with no payload members; the request has no fields to write.
     */
    private static final OperationInfo SDK_OPERATION_BINDING = OperationInfo
            .builder()
            .protocol(Protocol.API_GATEWAY)
            .requestUri("/user")
            .httpMethodName(HttpMethodName.GET)
            .hasExplicitPayloadMember(false)
            .hasPayloadMembers(false)
            .serviceName("TranspilerService")
            .build();

    /**
     * Supplied by the caller and kept for every call; each marshall asks it for a fresh protocol
     * marshaller.
     */
    private final ApiGatewayProtocolFactoryImpl protocolFactory;

    public GetUserRequestProtocolMarshaller(
            ApiGatewayProtocolFactoryImpl protocolFactory) {
        super();
        this.protocolFactory = protocolFactory;
    }

    public Request<GetUserRequest> marshall(
            GetUserRequest getUserRequest) {

        // A null request is refused before any marshalling starts, and this error is not rewrapped
        // by the catch below.
        if (getUserRequest == null) {
            throw new SdkClientException(
                    "Invalid argument passed to marshall(...)");
        }

        try {
            final ProtocolRequestMarshaller<GetUserRequest> protocolMarshaller = protocolFactory
                    .createProtocolMarshaller(SDK_OPERATION_BINDING,
                                              getUserRequest);

            protocolMarshaller.startMarshalling();
            GetUserRequestMarshaller.getInstance().marshall(getUserRequest,
                                                         protocolMarshaller);
            return protocolMarshaller.finishMarshalling();
        } catch (Exception e) {
            throw new SdkClientException("Unable to marshall request to JSON: "
                    + e.getMessage(), e);
        }
    }

}
