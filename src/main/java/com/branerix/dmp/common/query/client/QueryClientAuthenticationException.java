package com.branerix.dmp.common.query.client;

/**
 * Exception for authentication issues, such as a user/certificate needing to
 * re-authenticate.
 */
public class QueryClientAuthenticationException extends QueryClientSecurityException {

  private static final long serialVersionUID = 1L;

  public QueryClientAuthenticationException(String message) {
    super(message);
  }

  public QueryClientAuthenticationException(String message, Throwable cause) {
    super(message, cause);
  }
}
