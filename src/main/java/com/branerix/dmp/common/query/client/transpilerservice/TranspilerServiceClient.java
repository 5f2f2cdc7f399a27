/*
 * Implements the service interface by handing every operation to one SDK `ClientHandler`. For each
 * call, a protocol marshaller turns the request object into an HTTP request. A JSON unmarshaller
 * reads a successful body into the result type, and an error handler turns failures into
 * exceptions. The static `protocolFactory` creates the marshallers and handlers for every
 * instance. It fixes JSON protocol 1.1 without CBOR or Ion and forces an `application/json`
 * content type. `shutdown` releases the handler, so it belongs after the last call.
 */
package com.branerix.dmp.common.query.client.transpilerservice;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenResult;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserResult;
import com.branerix.dmp.common.query.client.transpilerservice.model.TranspilerServiceException;
import com.branerix.dmp.common.query.client.transpilerservice.model.transform.GetTokenRequestProtocolMarshaller;
import com.branerix.dmp.common.query.client.transpilerservice.model.transform.GetTokenResultJsonUnmarshaller;
import com.branerix.dmp.common.query.client.transpilerservice.model.transform.GetUserRequestProtocolMarshaller;
import com.branerix.dmp.common.query.client.transpilerservice.model.transform.GetUserResultJsonUnmarshaller;
import com.branerix.idl.shaded.com.amazonaws.SdkBaseException;
import com.branerix.idl.shaded.com.amazonaws.annotation.ThreadSafe;
import com.branerix.idl.shaded.com.amazonaws.client.AwsSyncClientParams;
import com.branerix.idl.shaded.com.amazonaws.client.ClientExecutionParams;
import com.branerix.idl.shaded.com.amazonaws.client.ClientHandler;
import com.branerix.idl.shaded.com.amazonaws.client.ClientHandlerParams;
import com.branerix.idl.shaded.com.amazonaws.http.HttpResponseHandler;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.client.SdkClientHandler;
import com.branerix.idl.shaded.com.amazonaws.opensdk.protect.protocol.ApiGatewayProtocolFactoryImpl;
import com.branerix.idl.shaded.com.amazonaws.protocol.json.JsonClientMetadata;
import com.branerix.idl.shaded.com.amazonaws.protocol.json.JsonErrorResponseMetadata;
import com.branerix.idl.shaded.com.amazonaws.protocol.json.JsonErrorShapeMetadata;
import com.branerix.idl.shaded.com.amazonaws.protocol.json.JsonOperationMetadata;

import java.util.Arrays;

/**
 * Each call builds its own response and error handlers. The only state shared between calls is the
 * final `clientHandler` and the static `protocolFactory`.
 */
@ThreadSafe
class TranspilerServiceClient implements TranspilerService {

    private final ClientHandler clientHandler;

    /**
     * Package-private; the builder's `build(params)` creates instances with the endpoint,
     * credentials, signer and timeouts it has collected.
     */
    TranspilerServiceClient(AwsSyncClientParams clientParams) {
        this.clientHandler = new SdkClientHandler(new ClientHandlerParams().withClientParams(clientParams));
    }

    @Override
    public GetTokenResult getToken(GetTokenRequest getTokenRequest) {
        // `withPayloadJson(true)` treats the whole body as the JSON document. A non-streaming
        // success response is read in full before `GetTokenResultJsonUnmarshaller` maps it.
        HttpResponseHandler<GetTokenResult> responseHandler = protocolFactory
                .createResponseHandler(new JsonOperationMetadata().withPayloadJson(true).withHasStreamingSuccessResponse(
                        false), new GetTokenResultJsonUnmarshaller());
        // No error shapes are given, so no error code maps to a specific type and failures fall
        // back to the factory's base exception class, `TranspilerServiceException`.
        HttpResponseHandler<SdkBaseException> errorResponseHandler = createErrorResponseHandler();

        // The handler marshals and sends the request, then returns the unmarshalled result or
        // throws the exception built by the error handler.
        return clientHandler.execute(new ClientExecutionParams<GetTokenRequest, GetTokenResult>()
                .withMarshaller(new GetTokenRequestProtocolMarshaller(protocolFactory))
                .withResponseHandler(responseHandler).withErrorResponseHandler(errorResponseHandler)
                .withInput(getTokenRequest));
    }

    @Override
    public GetUserResult getUser(GetUserRequest getUserRequest) {
        // Same steps as `getToken`, with the user request marshaller and result unmarshaller.
        HttpResponseHandler<GetUserResult> responseHandler = protocolFactory
                .createResponseHandler(new JsonOperationMetadata().withPayloadJson(true).withHasStreamingSuccessResponse(
                        false), new GetUserResultJsonUnmarshaller());
        HttpResponseHandler<SdkBaseException> errorResponseHandler = createErrorResponseHandler();

        return clientHandler.execute(new ClientExecutionParams<GetUserRequest, GetUserResult>()
                .withMarshaller(new GetUserRequestProtocolMarshaller(protocolFactory))
                .withResponseHandler(responseHandler).withErrorResponseHandler(errorResponseHandler)
                .withInput(getUserRequest));
    }


    /**
     * With zero varargs, `Arrays.asList` yields an empty list, which is the case both operations
     * use.
     */
    private HttpResponseHandler<SdkBaseException> createErrorResponseHandler(
            JsonErrorShapeMetadata... errorShapeMetadata) {
        JsonErrorResponseMetadata errorResponseMetadata = new JsonErrorResponseMetadata()
                .withErrorShapes(Arrays.asList(errorShapeMetadata));
        return protocolFactory.createErrorResponseHandler(errorResponseMetadata);
    }

    @Override
    public void shutdown() {
        // Shuts down the underlying handler; calls made on this client afterwards are not expected
        // to work.
        clientHandler.shutdown();
    }

    /**
     * Although declared last, this static field is initialised when the class is loaded, so it
     * exists before any constructor or method uses it.
     */
    private static final ApiGatewayProtocolFactoryImpl protocolFactory = new ApiGatewayProtocolFactoryImpl(
            new JsonClientMetadata()
                    .withProtocolVersion("1.1")
                    .withSupportsCbor(false)
                    .withSupportsIon(false)
                    .withContentTypeOverride("application/json")
                    .withBaseServiceExceptionClass(TranspilerServiceException.class));
}
