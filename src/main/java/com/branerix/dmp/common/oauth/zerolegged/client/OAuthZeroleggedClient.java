/*
 * Sends HTTP requests through a JAX-RS client and signs each one with an OAuth Authorization
 * header that SignatureUtils computes from the URL, the method, any form body and the configured
 * credentials. Every constructor ends in the one taking a Client, which keeps that client's SSL
 * context and hostname verifier. setTimeout later uses them to build a replacement client with the
 * same TLS settings plus the timeouts. The client field is therefore shared state that setTimeout
 * swaps, and requests use whichever client is current.
 */
package com.branerix.dmp.common.oauth.zerolegged.client;

import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.dmp.common.oauth.zerolegged.client.utils.SignatureUtils;
import com.branerix.idl.shaded.javax.inject.Inject;
import com.branerix.idl.shaded.javax.ws.rs.client.Client;
import com.branerix.idl.shaded.javax.ws.rs.client.ClientBuilder;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.client.Invocation;
import com.branerix.idl.shaded.javax.ws.rs.client.WebTarget;
import com.branerix.idl.shaded.javax.ws.rs.core.Form;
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

public class OAuthZeroleggedClient implements OAuthClient {

	private final static Logger LOG = LoggerFactory.getLogger(OAuthZeroleggedClient.class);

	// -------------------------------------------------
	//        CONSTANTS
	// -------------------------------------------------
	private static final String[] ids = {"oauth_zero_legged"};

	// -------------------------------------------------
	//        FIELDS
	// -------------------------------------------------

	private final SSLContext sslContext;
	private final HostnameVerifier verifier;
	private Client client;
	/**
	 * Set once setTimeout has built the current client, so that a later setTimeout closes that
	 * one.
	 */
	private boolean clientBuiltHere;

	// -------------------------------------------------
	//        CONSTRUCTORS
	// -------------------------------------------------

	public OAuthZeroleggedClient(Client client) {
		this.client = Objects.requireNonNull(client);
		// These may be null; setTimeout then leaves the matching builder setting unset.
		this.sslContext = client.getSslContext();
		this.verifier = client.getHostnameVerifier();
	}

	public OAuthZeroleggedClient(Function<ClientBuilder, ClientBuilder> builder) {
		// The function gets a fresh builder, and what it returns is built into the client.
		this(builder.apply(ClientBuilder.newBuilder()).build());
	}

	@Inject
	public OAuthZeroleggedClient(SSLContext sslContext, HostnameVerifier verifier) {
		this((ClientBuilder builder) -> builder
			.sslContext(sslContext)
			.hostnameVerifier(verifier)
		);
	}

	// -------------------------------------------------
	//        METHODS
	// -------------------------------------------------

	@Override
	public void setTimeout(Duration timeout) {
		ClientBuilder clientBuilder = ClientBuilder.newBuilder();
		if (this.sslContext != null) {
			clientBuilder.sslContext(this.sslContext);
		}
		if (this.verifier != null) {
			clientBuilder.hostnameVerifier(this.verifier);
		}
		// Both timeouts take the same duration in whole milliseconds: Duration.ofSeconds(5) gives
		// 5000 for connect and 5000 for read.
		clientBuilder.connectTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
		clientBuilder.readTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
		// A client handed to the constructor may still be the caller's, so only one built here is
		// closed.
		Client previous = this.client;
		this.client = clientBuilder.build();
		if (this.clientBuiltHere) {
			previous.close();
		}
		this.clientBuiltHere = true;
	}

	@Override
	public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method, Map<String, String> extraHeaders, Entity<?> entity, OAuthClientPropertyConfiguration properties) {
		final URI uri;
		try {
			// A URL that is not a valid URI, such as one with an unescaped space, fails here
			// before any request is sent.
			uri = url.toURI();
		} catch (URISyntaxException exc) {
			throw new IllegalArgumentException("Invalid URL.", exc);
		}
		WebTarget webTarget = this.client.target(uri);
		LOG.info(requestContext, "Retrieving data from {}", uri);
		Invocation.Builder builder = webTarget.request();
		if (extraHeaders != null) {
			for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
				// The caller's header is only warned about and is still added; the signed one
				// below is added as well.
				if ("Authorization".equalsIgnoreCase(header.getKey())) {
					LOG.warn(requestContext, "Caller should not provide an Authorization header, this library will add one based on the OAuth configuration.");
				}
				builder = builder.header(header.getKey(), header.getValue());
			}
		}

		Form formData = null;
		// Only a Form body goes into the signature; the content of any other entity is not signed.
		if (entity != null && entity.getEntity() instanceof Form) {
			formData = (Form) entity.getEntity();
		}

		final Response response;
		// A new nonce and timestamp are generated on every call, so two requests to the same URL
		// get different headers.
		builder = builder.header("Authorization", SignatureUtils.getOAuthHeader(
			url,
			method,
			formData,
			properties
		));

		if (entity == null) {
			response = builder.method(method);
		} else {
			response = builder.method(method, entity);
		}

		LOG.info(requestContext, "Done.");

		return response;
	}

	@Override
	public String[] getIds() {
		return ids;
	}
}
