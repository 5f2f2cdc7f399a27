package com.branerix.dmp.common.oauth2.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of an OAuth2 token end point: the access token, its type and its lifetime in seconds.
 * Other fields of the answer, such as a refresh token, are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthAccessData {

  /**
   * The names follow the snake_case fields of an OAuth2 token answer.
   */
  @JsonProperty("access_token")
  private String accessToken;

  @JsonProperty("token_type")
  private String tokenType;

  /**
   * A missing expires_in reads as 0, the same as a zero lifetime.
   */
  @JsonProperty("expires_in")
  private long expiresIn;

  public String getAccessToken() {
    return accessToken;
  }

  public String getTokenType() {
    return tokenType;
  }

  public long getExpiresIn() {
    return expiresIn;
  }
}
