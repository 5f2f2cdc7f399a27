/*
 * Sends HTTP requests through a JAX-RS Client without adding any authentication, and registers
 * under the single id "no_authentication". The SSL context and hostname verifier are read once at
 * construction, either from a supplied Client or from a builder configured with them. setTimeout
 * reuses them to build a replacement client. Each request converts the URL to a URI, copies the
 * extra headers onto the invocation and sends with or without a body.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.client.Client;
import com.branerix.idl.shaded.javax.ws.rs.client.ClientBuilder;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.client.Invocation;
import com.branerix.idl.shaded.javax.ws.rs.client.WebTarget;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class NoAuthenticationClient implements OAuthClient {

	private static final Logger LOG = LoggerFactory.getLogger(NoAuthenticationClient.class);

	private static final String[] ids = { "no_authentication" };

	/**
	 * Kept so that setTimeout can carry the TLS setup into each rebuilt client; either may be null
	 * when the source client had none.
	 */
	private final SSLContext sslContext;
	private final HostnameVerifier verifier;

	/**
	 * Not final because setTimeout replaces it, so a reference taken earlier from getClient keeps
	 * the old timeouts.
	 */
	private Client client;

	public NoAuthenticationClient() {
		this(ClientBuilder.newClient());
	}

	public NoAuthenticationClient(Client client) {
		this.client = Objects.requireNonNull(client);
		this.sslContext = client.getSslContext();
		this.verifier = client.getHostnameVerifier();
	}

	public NoAuthenticationClient(Function<ClientBuilder, ClientBuilder> builder) {
		this(builder.apply(ClientBuilder.newBuilder()).build());
	}

	public NoAuthenticationClient(SSLContext sslContext, HostnameVerifier verifier) {
		// The lambda configures the fresh builder that the Function constructor creates.
		this(builder -> builder.sslContext(sslContext).hostnameVerifier(verifier));
	}

	@Override
	public String[] getIds() {
		return ids;
	}

	@Override
	public void setTimeout(Duration timeout) {
		// Starts from a new builder each time, so nothing from the old client carries over except
		// the SSL context and verifier.
		ClientBuilder clientBuilder = ClientBuilder.newBuilder();
		if (sslContext != null) {
			clientBuilder.sslContext(sslContext);
		}
		if (verifier != null) {
			clientBuilder.hostnameVerifier(verifier);
		}
		// Uses the same value for connect and read, e.g. Duration.ofSeconds(30) gives 30000 ms for
		// both; a null timeout throws NullPointerException at toMillis.
		clientBuilder.connectTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
		clientBuilder.readTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
		this.client = clientBuilder.build();
	}

	@Override
	public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method,
			Map<String, String> extraHeaders, Entity<?> entity, OAuthClientPropertyConfiguration properties) {

		URI uri = null;
		try {
			// toURI rejects URLs that are not valid URIs, for example one with an unescaped space;
			// this is rethrown as IllegalArgumentException.
			uri = url.toURI();
		} catch (URISyntaxException exc) {
			throw new IllegalArgumentException("Invalid URL.", exc);
		}

		WebTarget webTarget = client.target(uri);

		LOG.debug(requestContext, "calling {}", uri);

		Invocation.Builder builder = webTarget.request();

		// A null map means no extra headers; otherwise entries are applied in the map's iteration
		// order.
		if (extraHeaders != null) {
			for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
				builder = builder.header(header.getKey(), header.getValue());
			}
		}

		Response response = null;
		// A null entity sends the method with no body, which is what the GET defaults in
		// OAuthClient pass.
		if (entity == null) {
			response = builder.method(method);
		} else {
			response = builder.method(method, entity);
		}

		LOG.debug(requestContext, "response is {}", response);
		return response;
	}

	protected Client getClient() {
		return client;
	}

}
