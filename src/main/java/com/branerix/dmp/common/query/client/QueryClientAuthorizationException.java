package com.branerix.dmp.common.query.client;

/**
 * Exception for authorization issues, such as a user/certificate not having
 * access to the system they are attempting to access.
 */
public class QueryClientAuthorizationException extends QueryClientSecurityException {

  private static final long serialVersionUID = 1L;

  public QueryClientAuthorizationException(String message) {
    super(message);
  }

  public QueryClientAuthorizationException(String message, Throwable cause) {
    super(message, cause);
  }
}
