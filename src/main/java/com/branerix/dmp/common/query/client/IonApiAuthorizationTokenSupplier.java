/*
 * Gets an authorization token from an OAuth token endpoint, using a client obtained from the
 * AuthenticationClientManager. The endpoint URL is built from the configured base URL, tenant id
 * and token request path. A 2xx reply yields the token and base URL from configured response
 * headers. Any other reply is logged and raised as a QueryClientAuthenticationException.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Obtains an IonAPI OAuth Client from the {@link AuthenticationClientManager}.
 */
public class IonApiAuthorizationTokenSupplier  implements AuthorizationTokenSupplier {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final QueryClientConfiguration config;
    private final OAuthClient ionApiOAuthClient;
    private final OAuthClientPropertyConfiguration authenticationConfiguration;

    public IonApiAuthorizationTokenSupplier(QueryClientConfiguration config, AuthenticationClientManager authenticationClientManager, OAuthClientPropertyConfiguration authenticationConfiguration) {
        this.config = Objects.requireNonNull(config);
        this.authenticationConfiguration = Objects.requireNonNull(authenticationConfiguration);
        // The manager's metrics flag holds the configured value only while the client is fetched,
        // then is restored so other users of the shared manager keep their setting.
        boolean oauthMetricsEnabled = authenticationClientManager.isMetricsEnabled();
        authenticationClientManager.setMetricsEnabled(config.isOauthMetricsEnabled());
        this.ionApiOAuthClient = authenticationClientManager.getClient(config.getOauthClientId(IonApiAuthorizationTokenSupplier.class));
        authenticationClientManager.setMetricsEnabled(oauthMetricsEnabled);
    }

    @Override
    public AuthorizationToken get(Marker marker, CredentialsContext credentialsContext) {
        log.info(marker, "Requesting authentication");
        URL url;
        try {
            url = new URL(authenticationConfiguration.getBaseUrl());
            url = new URL(url, authenticationConfiguration.getTenantId() + config.getTokenRequestPath());
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
        // No extra headers are sent with the token request.
        Response response = ionApiOAuthClient.makeRequestAndWaitForResponse(marker, url, Collections.emptyMap(), authenticationConfiguration);
        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            String token = response.getHeaderString(config.getAuthTokenHeader());
            String baseUrl = response.getHeaderString(config.getBaseUrlHeader());
            log.info(marker, "Authentication successful.  tenant={}, baseUrl={}"
                    , StringTool.escapeForLogging(credentialsContext.getTenant())
                    , StringTool.escapeForLogging(baseUrl)
            );
            return new AuthorizationToken(token, baseUrl);
        } else {
            // The body is read first so it can be logged, escaped, next to the response before the
            // exception is thrown.
            String message = response.readEntity(String.class);
            log.error(marker, "get token call failed: {}", response);
            log.error(marker, "get token response body: {}", StringTool.escapeForLogging(message));
            throw new QueryClientAuthenticationException("Authentication failed with " + response.getStatusInfo());
        }
    }

}
