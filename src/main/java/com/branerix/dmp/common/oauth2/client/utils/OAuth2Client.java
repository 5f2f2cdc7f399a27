/*
 * Sends HTTP requests through a JAX-RS client and adds an OAuth2 Authorization header to each one.
 * Every constructor ends in the Client-taking one, which turns off redirect following and
 * registers multipart support; setTimeout later swaps in a newly built client with the same SSL
 * settings. Each request creates its own OAuthService and OAuthAuthorization, so a token is
 * fetched from the authorization server on every call rather than kept between calls. The returned
 * Response is left open for the caller to close.
 */
package com.branerix.dmp.common.oauth2.client.utils;

import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.javax.inject.Inject;
import com.branerix.idl.shaded.javax.ws.rs.client.Client;
import com.branerix.idl.shaded.javax.ws.rs.client.ClientBuilder;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.client.Invocation;
import com.branerix.idl.shaded.javax.ws.rs.client.WebTarget;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.idl.shaded.org.glassfish.jersey.client.ClientProperties;
import com.branerix.idl.shaded.org.glassfish.jersey.media.multipart.MultiPartFeature;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * <p>
 * A OAuth2 client that makes requests authorized with an OAuth2 access token.
 * </p>
 *
 * Remember to close the response object!
 */
public class OAuth2Client implements OAuthClient {

  private static final Logger LOG = LoggerFactory.getLogger(OAuth2Client.class);

  /**
   * getIds returns this array itself, so every caller shares one instance.
   */
  private static final String[] ids = new String[] { "oauth2" };

  private final SSLContext sslContext;
  private final HostnameVerifier verifier;

  private Client client;
  /**
   * Set only by setTimeout; clients from any constructor, including ones built by the no-argument
   * and builder constructors, count as not built here.
   */
  private boolean clientBuiltHere;

  public OAuth2Client() {
    this(ClientBuilder.newBuilder().register(MultiPartFeature.class).build());
  }

  /**
   * Configures the given client in place and keeps its SSL context and verifier so setTimeout can
   * rebuild with them; a null client throws NullPointerException.
   */
  public OAuth2Client(Client client) {
    this.client = Objects.requireNonNull(client).property(ClientProperties.FOLLOW_REDIRECTS, false)
        .register(MultiPartFeature.class);
    this.sslContext = client.getSslContext();
    this.verifier = client.getHostnameVerifier();
  }

  /**
   * Multipart support is registered after the function runs, so the function cannot leave it out.
   */
  public OAuth2Client(Function<ClientBuilder, ClientBuilder> builder) {
    this(builder.apply(ClientBuilder.newBuilder()).register(MultiPartFeature.class).build());
  }

  /**
   * Injection entry point; the SSL settings reach the client through the builder function, and
   * redirects are still disabled by the Client constructor.
   */
  @Inject
  public OAuth2Client(SSLContext sslContext, HostnameVerifier verifier) {
    this(builder -> builder.sslContext(sslContext).hostnameVerifier(verifier));
  }

  @Override
  public void setTimeout(Duration timeout) {
    // Replaces the client instead of altering it, because timeouts are fixed at build time;
    // redirects stay disabled as in the constructor.
    ClientBuilder clientBuilder = ClientBuilder.newBuilder();
    if (sslContext != null) {
      clientBuilder.sslContext(sslContext);
    }
    if (verifier != null) {
      clientBuilder.hostnameVerifier(verifier);
    }
    // One duration serves as both connect and read timeout, e.g. Duration.ofSeconds(30) gives
    // 30000 ms each.
    clientBuilder.connectTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
    clientBuilder.readTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
    clientBuilder.register(MultiPartFeature.class);
    clientBuilder.property(ClientProperties.FOLLOW_REDIRECTS, false);

    // A client handed to the constructor may still be the caller's, so only one built here is closed.
    Client previous = client;
    client = clientBuilder.build();
    if (clientBuiltHere) {
      previous.close();
    }
    // From here the current client is owned by this object, so the next setTimeout closes it.
    clientBuiltHere = true;
  }

  @Override
  public Response makeRequestAndWaitForResponse(Marker requestContext, String tenantId, URL url, OAuthClientPropertyConfiguration properties) {
    // The tenant id is not passed on; the request continues with an empty header map.
    return makeRequestAndWaitForResponse(requestContext, url, Collections.emptyMap(), properties);
  }

  @Override
  public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method,
                                                Map<String, String> extraHeaders, Entity<?> entity, OAuthClientPropertyConfiguration properties) {
    final URI uri;
    try {
      // A URL that is not a valid URI, e.g. one holding an unencoded space, becomes an
      // IllegalArgumentException.
      uri = url.toURI();
    } catch (URISyntaxException exc) {
      throw new IllegalArgumentException("Invalid URL.", exc);
    }

    final WebTarget webTarget = client.target(uri);
    OAuthService authService = new OAuthService(new OAuthAuthorization(client, properties));

    LOG.info(requestContext, "Retrieving data from {}", uri);
    Invocation.Builder builder = webTarget.request();
    if (extraHeaders != null) {
      for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
        // The caller's header is still sent; the header added below is appended as a further
        // value, so the request carries both.
        if ("Authorization".equalsIgnoreCase(header.getKey())) {
          LOG.warn(requestContext, "Caller should not provide an Authorization header, this library will add one based on the OAuth configuration.");
        }
        builder = builder.header(header.getKey(), header.getValue());
      }
    }

    // This is where the token is fetched; an OAuthAuthorizationException here means no request is
    // sent.
    builder = builder//
        .header("Authorization", authService.getAuthorizationHeaderValue());

    Response response;
    // A null entity sends the method with no body, e.g. GET; otherwise the entity becomes the
    // body, e.g. for POST.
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
