/*
 * Reads the token response: the auth token comes from the X-AuthToken response header, and the
 * JSON body, if there is one, is handed repeatedly to ErrorJsonUnmarshaller to fill the error
 * field.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenResult;
import com.branerix.idl.shaded.com.amazonaws.transform.JsonUnmarshallerContext;
import com.branerix.idl.shaded.com.amazonaws.transform.Unmarshaller;
import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonToken;

public class GetTokenResultJsonUnmarshaller implements
        Unmarshaller<GetTokenResult, JsonUnmarshallerContext> {

    public GetTokenResult unmarshall(JsonUnmarshallerContext context) throws Exception {
        GetTokenResult getTokenResult = new GetTokenResult();

        // Headers are read only while the context is at the start of the document, so the token is
        // taken once, before any body token is consumed.
        if (context.isStartOfDocument() && context.getHeader("X-AuthToken") != null) {
            context.setCurrentHeader("X-AuthToken");
            getTokenResult.setAuthToken(context.getUnmarshaller(String.class).unmarshall(context));

        }
        int originalDepth = context.getCurrentDepth();
        String currentParentElement = context.getCurrentParentElement();
        int targetDepth = originalDepth + 1;

        JsonToken token = context.getCurrentToken();
        if (token == null) token = context.nextToken();
        // A literal JSON null body returns a result holding only the header token, if one was
        // present.
        if (token == JsonToken.VALUE_NULL) {
            return getTokenResult;
        }

        // Each pass stores a new error that replaces the one before, and the loop stops only when
        // nextToken returns null at the end of input.
        while (true) {
            if (token == null) break;
            getTokenResult.setError(ErrorJsonUnmarshaller.getInstance().unmarshall(context));
            token = context.nextToken();
        }

        return getTokenResult;
    }

    private static GetTokenResultJsonUnmarshaller instance;

    public static GetTokenResultJsonUnmarshaller getInstance() {
        if (instance == null) instance = new GetTokenResultJsonUnmarshaller();
        return instance;
    }
}
