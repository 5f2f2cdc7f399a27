/*
 * Builds the result for responses that carry no data: unmarshall returns a fresh Empty without
 * reading any token or header from the context, and getInstance lazily creates one shared
 * unmarshaller.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.Empty;
import com.branerix.idl.shaded.com.amazonaws.transform.JsonUnmarshallerContext;
import com.branerix.idl.shaded.com.amazonaws.transform.Unmarshaller;

public class EmptyJsonUnmarshaller implements
        Unmarshaller<Empty, JsonUnmarshallerContext> {

    public Empty unmarshall(JsonUnmarshallerContext context) throws Exception {
        Empty empty = new Empty();

        return empty;
    }

    private static EmptyJsonUnmarshaller instance;

    public static EmptyJsonUnmarshaller getInstance() {
        if (instance == null) instance = new EmptyJsonUnmarshaller();
        return instance;
    }
}
