package com.branerix.dmp.common.query.client.transpilerservice.auth;

import com.branerix.idl.shaded.com.amazonaws.ImmutableRequest;
import com.branerix.idl.shaded.com.amazonaws.SignableRequest;
import com.branerix.idl.shaded.com.amazonaws.auth.RequestSigner;

/**
 * Signs requests with authentication tokens.
 */
@FunctionalInterface
public interface AuthenticationTokenValidator extends RequestSigner {

    /**
     * Generate an authentication token from a request.
     * @param request The request to generate an authentication token for.
     * @return The generated authentication token.
     */
    String generateToken(ImmutableRequest<?> request);

    @Override
    default void sign(SignableRequest<?> request) {
        // The token is built from the request before any header is added, so it does not see the
        // Authorization header.
        String token = generateToken(request);
        // The raw token becomes the whole Authorization header value, with no scheme prefix added.
        request.addHeader("Authorization", token);
    }

}
