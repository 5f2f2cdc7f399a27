package com.branerix.dmp.common.query.client;

/**
 * Exception for security issues, such as an issue with a token or
 * certificate.
 */
public class QueryClientSecurityException extends QueryClientException {

  private static final long serialVersionUID = 1L;

  public QueryClientSecurityException(String message) {
    super(message);
  }

  public QueryClientSecurityException(String message, Throwable cause) {
    super(message, cause);
  }
}
