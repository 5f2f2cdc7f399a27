/*
 * Fetches OAuth2 access data by posting a form with username, password, scope and grant type to
 * the configured authorization URL, authenticated with HTTP Basic client credentials.
 * retrieveAccessData runs three steps in order: call the server, check status and content type,
 * then parse the JSON body into OAuthAccessData. Failures reach the caller as
 * OAuthAuthorizationException.
 */
package com.branerix.dmp.common.oauth2.client.utils;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.dmp.common.oauth2.client.model.OAuthAccessData;
import com.branerix.dmp.common.oauth2.client.model.OAuthAuthorizationException;
import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.javax.ws.rs.client.Client;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.client.WebTarget;
import com.branerix.idl.shaded.javax.ws.rs.core.Form;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.io.IOException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to perform OAuth2 authorization.
 *
 */
public class OAuthAuthorization {

  private static final Logger LOG = LoggerFactory.getLogger(OAuthAuthorization.class);

  private static final String CONTENT_TYPE = "Content-Type";
  private static final String JSON_TYPE = "application/json";

  private final Client client;
  private final OAuthClientPropertyConfiguration config;
  private final ObjectMapper mapper;

  public OAuthAuthorization(Client client, OAuthClientPropertyConfiguration config) {
    this.client = client;
    this.config = config;
    mapper = new ObjectMapper();
  }

  public OAuthAccessData retrieveAccessData() throws OAuthAuthorizationException {
    try {
      Response response = callAuthorizationServer();
      validateAuthenticationResponse(response);
      return parseAuthenticationResponse(response);
    } catch (OAuthAuthorizationException | JsonProcessingException e) {
      throw new OAuthAuthorizationException(e);
    }
  }

  private Response callAuthorizationServer() throws OAuthAuthorizationException, JsonProcessingException {
    WebTarget target = client.target(config.getAuthorizationUrl());

    Form form = new Form().param("username", config.getUsername()).param("password", config.getPassword())
        .param("scope", config.getScope()).param("grant_type", config.getGrantType());

    // request(JSON_TYPE) sets the Accept header to application/json.
    return target.request(JSON_TYPE)
        .header("Authorization", getBasicAuthHeader(config.getClientId(), config.getClientSecret()))
        .post(Entity.form(form));
  }

  private String getBasicAuthHeader(String key, String secret) {
    // Joins the client id and secret as "id:secret" and Base64-encodes it; getBytes uses the
    // platform default charset, so non-ASCII credentials depend on it.
    return "Basic " + new String(Base64.getEncoder().encode((key + ":" + secret).getBytes()));
  }

  private void validateAuthenticationResponse(Response response) throws OAuthAuthorizationException {
    // Only exactly 200 passes, so 201 or 204 fail too; the error body is read and logged before
    // throwing.
    if (response.getStatus() != 200) {
      String errorResponse = response.readEntity(String.class);
      LOG.error("callAuthorizationServer() error response:  {}", errorResponse);
      throw new OAuthAuthorizationException(
          "Could not retrieve authentication tokens from the authentication server.");
    }

    // A containment test lets "application/json;charset=UTF-8" pass; with no Content-Type header,
    // getHeaderString returns null and contains throws NullPointerException, which
    // retrieveAccessData does not catch.
    if (!response.getHeaderString(CONTENT_TYPE).contains(JSON_TYPE)) {
      response.close();
      throw new OAuthAuthorizationException(
          "When retrieving authentication tokens, server returned unsupported content type, application/json is expected.");
    }
  }

  private OAuthAccessData parseAuthenticationResponse(Response response) throws OAuthAuthorizationException {
    try {
      // The body is read as a String first; any IOException from mapping, including malformed
      // JSON, becomes OAuthAuthorizationException.
      return mapper.readValue(response.readEntity(String.class), OAuthAccessData.class);
    } catch (IOException e) {
      throw new OAuthAuthorizationException("Could not parse response JSON.", e);
    }
  }
}
