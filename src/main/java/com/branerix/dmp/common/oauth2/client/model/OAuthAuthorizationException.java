/*
 * Unchecked exception for failures while fetching or parsing OAuth2 tokens, so callers need not
 * declare it.
 */
package com.branerix.dmp.common.oauth2.client.model;

public class OAuthAuthorizationException extends RuntimeException {

  private static final long serialVersionUID = -3948092874502832629L;

  public OAuthAuthorizationException(String message) {
    super(message);
  }

  public OAuthAuthorizationException(Throwable cause) {
    super(cause);
  }

  public OAuthAuthorizationException(String message, Throwable cause) {
    super(message, cause);
  }

}
