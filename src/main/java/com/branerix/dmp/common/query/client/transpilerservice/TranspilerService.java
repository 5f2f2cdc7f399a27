/*
 * Declares the service's synchronous token and user operations plus `shutdown`. `builder()`
 * returns a new `TranspilerServiceClientBuilder`, whose `build` creates the
 * `TranspilerServiceClient` implementation.
 */
package com.branerix.dmp.common.query.client.transpilerservice;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenResult;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserResult;

public interface TranspilerService {

    GetTokenResult getToken(GetTokenRequest request);

    GetUserResult getUser(GetUserRequest request);

    /**
     * Returns a fresh builder on each call, so configuration is never shared between callers.
     */
    static TranspilerServiceClientBuilder builder() {
        return new TranspilerServiceClientBuilder();
    }

    void shutdown();
}
