package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.dmp.common.oauth2.client.model.OAuthAuthorizationException;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * A helper class used to perform authentication and send HTTP requests and receive a response. Authentication is done
 * using the assigned {@link AuthorizationTokenSupplier}<p>
 *
 * Multiple instances of this class may be used by a single {@link QueryClient} as long as those instances don't share a
 * {@link CredentialsContext}.
 */
public class TokenAuthenticatingClient {
	private final Logger log = LoggerFactory.getLogger(getClass());

	private final QueryClientConfiguration config;
	private final OAuthClient transpilerClient;
	private final AuthorizationTokenSupplier authTokenSupplier;


	/**
	 * Creates a new TokenAuthenticatingClient instance which will use the given AuthorizationTokenSupplier to get
	 * authenticated. Uses a default QueryClientConfiguration.
	 *
	 * @param transpilerClientManager
	 * @param authTokenSupplier the method which will be used to get an auth token
	 */
	public TokenAuthenticatingClient(final AuthenticationClientManager transpilerClientManager, AuthorizationTokenSupplier authTokenSupplier) {
		this(new QueryClientConfiguration(), transpilerClientManager, authTokenSupplier);
	}

	/**
	 * Creates a new TokenAuthenticatingClient instance which will use the given AuthorizationTokenSupplier to get
	 * authenticated.
	 *
	 * @param config
	 * @param transpilerClientManager
	 * @param authTokenSupplier the method which will be used to get an auth token
	 */
	public TokenAuthenticatingClient(final QueryClientConfiguration config, final AuthenticationClientManager transpilerClientManager, final AuthorizationTokenSupplier authTokenSupplier) {
		this.config = Objects.requireNonNull(config);
		this.authTokenSupplier = Objects.requireNonNull(authTokenSupplier);

		// we will use a single OAuthClient
		final boolean oauthMetricsEnabled = transpilerClientManager.isMetricsEnabled();
		transpilerClientManager.setMetricsEnabled(config.isOauthMetricsEnabled());
		transpilerClient = transpilerClientManager.getClient(config.getOauthClientId(TokenAuthenticatingClient.class));
		transpilerClientManager.setMetricsEnabled(oauthMetricsEnabled);

		log.info("Using {}", config);
		log.info("Token supplier {}", authTokenSupplier);
	}

	public Response makeRequestAndWaitForResponse(final Marker marker, final URI uri, final String method,
			final Map<String, String> extraHeaders, final Entity<?> entity,
			final OAuthClientPropertyConfiguration properties, final CredentialsContext credentialsContext) {
		// If no token is present, this will get a new token from the supplier
		ensureToken(marker, credentialsContext);

		final URL url;

		try {
			url = new URL(new URL(credentialsContext.getBaseUrl()), uri.toString());
		} catch (MalformedURLException e) {
			log.error(marker, "Unable to create URL from {} and {}", credentialsContext.getBaseUrl(), uri);
			throw new UncheckedIOException(e);
		}

		ensureToken(marker, credentialsContext);
		// Copies extraHeaders so the caller's map is never modified. A null map gives no extra
		// headers.
		Map<String, String> withTokenHeader = Optional.ofNullable(extraHeaders)
				.map(HashMap::new)
				.orElse(new HashMap<String, String>());
		withTokenHeader.put(config.getAuthTokenHeader(), credentialsContext.getToken());
		// Added after the token header, so a configured header with the same name overrides it.
		withTokenHeader.putAll(config.buildHeaders());
		Response response = transpilerClient.makeRequestAndWaitForResponse(marker, url, method, withTokenHeader, entity, properties);

		// Retry 1 time if the response code indicates the token is invalid
		if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
			response.close();
			// Dropping the token makes ensureToken fetch a fresh one, and the headers are rebuilt
			// to carry it.
			credentialsContext.removeToken();
			ensureToken(marker, credentialsContext);
			withTokenHeader = Optional.ofNullable(extraHeaders)
					.map(HashMap::new)
					.orElse(new HashMap<String, String>());
			withTokenHeader.put(config.getAuthTokenHeader(), credentialsContext.getToken());
			withTokenHeader.putAll(config.buildHeaders());
			response = transpilerClient.makeRequestAndWaitForResponse(marker, url, method, withTokenHeader, entity, properties);

			// A second 403 is thrown. Any other status, including errors, is returned to the
			// caller as is.
			if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
				response.close();
				throw new QueryClientAuthorizationException("Call failed with " + response);
			}
		}
		return response;
	}

	/**
	 * Ensures that a token is present.
	 * Will perform authentication and store the resulting token for later use through Http requests.
	 * If a token is already present in the {@link CredentialsContext}, it is reused.
	 *
	 * @param marker
	 * @param credentialsContext
	 */
	private void ensureToken(final Marker marker, final CredentialsContext credentialsContext) {
		// A null context fails here with a message rather than later.
		Objects.requireNonNull(credentialsContext, "Must provide a " + CredentialsContext.class + " instance.");

		if (credentialsContext.hasToken()) {
			return;
		}

		try {
			final AuthorizationToken token = authTokenSupplier.get(marker, credentialsContext);
			String baseUrl = token.getBaseUrl();

			// The trailing slash keeps relative request paths under the base path when URLs are
			// resolved. A null base URL is stored unchanged.
			if ((baseUrl != null) && !baseUrl.endsWith("/")) {
				baseUrl += "/";
				log.debug(marker, "Appended trailing slash to baseUrl: {}", baseUrl);
			}

			credentialsContext.setToken(token.getToken(), null, baseUrl);
		} catch (OAuthAuthorizationException e) {
			// Authentication rejection is communicated to caller as {@link QueryClientAuthorizationException}
			throw new QueryClientAuthorizationException("Authentication was rejected", e);
		} catch (QueryClientException e) {
			// Do not wrap QueryClientException instances in QueryClientAuthenticationException
			throw e;
		} catch (Exception e) {
			// All other authentication errors are communicated to caller as {@link QueryClientAuthenticationException}
			throw new QueryClientAuthenticationException("Unable to perform authentication", e);
		}
	}
}
