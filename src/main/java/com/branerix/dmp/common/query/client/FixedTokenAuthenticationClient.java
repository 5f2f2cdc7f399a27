/*
 * Fakes an OAuth client. Every request, whatever its URL, method, headers or body, gets a 200
 * response carrying a fixed auth token and base URL under the header names from the query client
 * configuration. Code that reads those two headers, as the token suppliers in this package do,
 * therefore gets a fixed token without any network call.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Mock implementation of {@link OAuthClient} that always returns the same token.
 */
public class FixedTokenAuthenticationClient implements OAuthClient {

    private static final Logger LOG = LoggerFactory.getLogger(FixedTokenAuthenticationClient.class);

    /**
     * getIds returns this array itself, so all callers share this one instance.
     */
    private static final String[] ids = new String[]{"fixed_token_authentication"};

    private final QueryClientConfiguration queryClientConfiguration;

    private final String authToken;

    private final String transpilerBaseUrl;

    public FixedTokenAuthenticationClient(QueryClientConfiguration queryClientConfiguration, String authToken, String transpilerBaseUrl) {
        this.queryClientConfiguration = Objects.requireNonNull(queryClientConfiguration);
        this.authToken = Objects.requireNonNull(authToken);
        // All three values are required, since each one goes into every response.
        this.transpilerBaseUrl = Objects.requireNonNull(transpilerBaseUrl);
    }

    @Override
    public Response makeRequestAndWaitForResponse(Marker marker,
                                                  URL url,
                                                  String method,
                                                  Map<String, String> extraHeaders,
                                                  Entity<?> entity,
                                                  OAuthClientPropertyConfiguration properties) {
        Response response = Response.ok()
                .header(queryClientConfiguration.getAuthTokenHeader(), authToken)
                .header(queryClientConfiguration.getBaseUrlHeader(), transpilerBaseUrl)
                .build();
        LOG.debug(marker, "response is {}", response);
        return response;
    }

    @Override
    public String[] getIds() {
        return ids;
    }

    /**
     * Has no effect because no request is ever sent.
     */
    @Override
    public void setTimeout(Duration timeout) {

    }
}
