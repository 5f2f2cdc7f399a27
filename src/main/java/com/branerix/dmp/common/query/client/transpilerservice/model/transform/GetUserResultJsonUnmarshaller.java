/*
 * Builds a user result by handing the parser context to the empty model's unmarshaller and storing
 * what that returns. getInstance creates one instance on first use and hands back that same one
 * afterwards.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model.transform;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserResult;
import com.branerix.idl.shaded.com.amazonaws.transform.JsonUnmarshallerContext;
import com.branerix.idl.shaded.com.amazonaws.transform.Unmarshaller;

/**
 * The user answer's body is the empty model, so nothing of it is read.
 */
public class GetUserResultJsonUnmarshaller implements Unmarshaller<GetUserResult, JsonUnmarshallerContext> {

    public GetUserResult unmarshall(JsonUnmarshallerContext context) throws Exception {
        GetUserResult getUserResult = new GetUserResult();
        getUserResult.setEmpty(EmptyJsonUnmarshaller.getInstance().unmarshall(context));
        return getUserResult;
    }

    private static GetUserResultJsonUnmarshaller instance;

    public static GetUserResultJsonUnmarshaller getInstance() {
        // The class keeps no state, so any instance gives the same result.
        if (instance == null) instance = new GetUserResultJsonUnmarshaller();
        return instance;
    }
}
