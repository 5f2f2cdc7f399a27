package com.branerix.dmp.common.query.client;

/**
 * An exception to be thrown by a QueryClient
 */
public class QueryClientException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public QueryClientException(String message) {
    super(message);
  }

  public QueryClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
