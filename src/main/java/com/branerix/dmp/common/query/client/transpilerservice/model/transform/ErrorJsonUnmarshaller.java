/*
 * Walks the JSON tokens of one object from the current parser position and builds an Error from
 * its message field. Fields are matched one level below the starting depth, and the loop stops at
 * the closing token that brings the depth back to where it began, or when the tokens run out.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.Error;
import com.branerix.idl.shaded.com.amazonaws.transform.JsonUnmarshallerContext;
import com.branerix.idl.shaded.com.amazonaws.transform.Unmarshaller;
import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonToken;

/**
 * Reads one JSON object at the current position. An Error comes out only of an object that
 * carries a "message"; anything else gives null.
 */
public class ErrorJsonUnmarshaller implements Unmarshaller<Error, JsonUnmarshallerContext> {

    public Error unmarshall(JsonUnmarshallerContext context) throws Exception {
        Error error = null;

        int originalDepth = context.getCurrentDepth();
        String currentParentElement = context.getCurrentParentElement();
        // Fields of this object are tested one level below it, e.g. at depth 3 for an object
        // opened at depth 2.
        int targetDepth = originalDepth + 1;

        JsonToken token = context.getCurrentToken();
        if (token == null) token = context.nextToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }

        while (true) {
            if (token == null) break;

            if (token == JsonToken.FIELD_NAME || token == JsonToken.START_OBJECT) {
                if (context.testExpression("message", targetDepth)) {
                    // Steps past the field name onto its value before the string unmarshaller
                    // reads it.
                    context.nextToken();
                    error = new Error();
                    error.setMessage(context.getUnmarshaller(String.class).unmarshall(context));
                }
            } else if (token == JsonToken.END_ARRAY || token == JsonToken.END_OBJECT) {
                if (context.getLastParsedParentElement() == null || context.getLastParsedParentElement().equals(currentParentElement)) {
                    if (context.getCurrentDepth() <= originalDepth) break;
                }
            }
            token = context.nextToken();
        }

        return error;
    }

    private static ErrorJsonUnmarshaller instance;

    public static ErrorJsonUnmarshaller getInstance() {
        if (instance == null) instance = new ErrorJsonUnmarshaller();
        return instance;
    }
}
