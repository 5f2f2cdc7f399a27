package com.branerix.dmp.common.query.client;

import java.util.Optional;

/**
 * An exception returned by the server through the {@link QueryClient}.
 */
public class QueryExecutionException extends QueryClientException {

  private static final long serialVersionUID = 1L;
  private String messageCode;
  private String localizedMessage;
  private ErrorResponse response = new ErrorResponse();
  /**
   * Boxed so that the cause-only constructor leaves it null, which getHttpResponseStatus reports
   * as empty.
   */
  private Integer httpResponseStatus;

  public QueryExecutionException(ErrorResponse response, int httpResponseStatus) {
    this(response.getMessage(), response.getMessageCode(), response.getLocalizedMessage(), httpResponseStatus);
    // Assigned after delegation, so getResponse holds the server response; the other constructors
    // keep an empty ErrorResponse, never null.
    this.response = response;
  }

  public QueryExecutionException(String message, int httpResponseStatus) {
    super(message);
    this.httpResponseStatus = httpResponseStatus;
  }

  public QueryExecutionException(String message, String messageCode, String localizedMessage,
      int httpResponseStatus) {
    this(message, httpResponseStatus);
    this.messageCode = messageCode;
    this.localizedMessage = localizedMessage;
  }

  public QueryExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @return the ErrorResponse from a transpiler server, in non-streaming mode
   */
  public ErrorResponse getResponse() {
    return response;
  }

  /**
   * @return the "localizedMessage" field returned by the transpiler server, or
   *         the message if that is missing.
   */
  @Override
  public String getLocalizedMessage() {
    // A null or blank localized message falls back to the plain message, so callers always get
    // some text if a message was given.
    if (this.localizedMessage == null || this.localizedMessage.trim().isEmpty()) {
      return getMessage();
    }

    return this.localizedMessage;
  }

  /**
   * @return the "messageCode" field returned by the transpiler server.
   */
  public String getMessageCode() {
    return this.messageCode;
  }

  /**
   * @return the http response status
   */
  public Optional<Integer> getHttpResponseStatus() {
    return Optional.ofNullable(httpResponseStatus);
  }
}
