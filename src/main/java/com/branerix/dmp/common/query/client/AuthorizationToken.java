/*
 * Pairs a token with its base URL; the constructor throws NullPointerException if either is null.
 */
package com.branerix.dmp.common.query.client;

import java.util.Objects;

public class AuthorizationToken {

  private String token;
  private String baseUrl;

  public AuthorizationToken(String token, String baseUrl) {
    this.token = Objects.requireNonNull(token);
    this.baseUrl = Objects.requireNonNull(baseUrl);
  }

  public String getToken() {
    return this.token;
  }

  public String getBaseUrl() {
    return this.baseUrl;
  }
}
