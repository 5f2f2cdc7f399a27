/*
 * Turns a GetTokenRequest into a complete SDK Request for the TranspilerService GET /token
 * operation. For each call, the protocol factory passed to the constructor creates a fresh request
 * marshaller. That marshaller is opened, GetTokenRequestMarshaller fills in the tenant and
 * principal headers, and finishMarshalling yields the built request.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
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
public class GetTokenRequestProtocolMarshaller implements
        Marshaller<Request<GetTokenRequest>, GetTokenRequest> {

    /**
     * Fixed operation description shared by all calls: API Gateway protocol, path /token, method
     * GET and no payload members, so only headers carry the request fields.
     */
    private static final OperationInfo SDK_OPERATION_BINDING = OperationInfo
            .builder()
            .protocol(Protocol.API_GATEWAY)
            .requestUri("/token")
            .httpMethodName(HttpMethodName.GET)
            .hasExplicitPayloadMember(false)
            .hasPayloadMembers(false)
            .serviceName("TranspilerService")
            .build();

    private final ApiGatewayProtocolFactoryImpl protocolFactory;

    public GetTokenRequestProtocolMarshaller(
            ApiGatewayProtocolFactoryImpl protocolFactory) {
        super();
        this.protocolFactory = protocolFactory;
    }

    public Request<GetTokenRequest> marshall(
            GetTokenRequest getTokenRequest) {

        if (getTokenRequest == null) {
            throw new SdkClientException(
                    "Invalid argument passed to marshall(...)");
        }

        try {
            final ProtocolRequestMarshaller<GetTokenRequest> protocolMarshaller = protocolFactory
                    .createProtocolMarshaller(SDK_OPERATION_BINDING,
                                              getTokenRequest);

            // startMarshalling must run before any field is written and finishMarshalling only
            // after, so the header step sits between them.
            protocolMarshaller.startMarshalling();
            GetTokenRequestMarshaller.getInstance().marshall(getTokenRequest,
                                                         protocolMarshaller);
            return protocolMarshaller.finishMarshalling();
        } catch (Exception e) {
            // An SdkClientException raised inside, such as one from the nested marshaller, is
            // wrapped again here, so its message arrives with the prefix twice.
            throw new SdkClientException("Unable to marshall request to JSON: "
                    + e.getMessage(), e);
        }
    }

}
