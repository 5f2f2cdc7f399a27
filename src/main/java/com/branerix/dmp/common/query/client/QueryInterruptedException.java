package com.branerix.dmp.common.query.client;

import java.util.Optional;

/**
 * An exception occurred that interrupted the query, showing where to resume the query.
 */
public class QueryInterruptedException extends QueryClientException {

  private static final long serialVersionUID = 1L;
  /**
   * Empty unless the NextLocation constructor was used with a non-null value; the getter never
   * returns null.
   */
  private Optional<NextLocation> nextLocation = Optional.empty();
  
  public QueryInterruptedException(String message) {
    super(message);
  }
  
  public QueryInterruptedException(String message, NextLocation nextLocation) {
    super(message);
    // ofNullable means passing null still yields an empty Optional rather than a failure.
    this.nextLocation = Optional.ofNullable(nextLocation);
  }

  public QueryInterruptedException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Returns the next row location in the query.
   *
   * @return a NextLocation optional if there is a next location
   */
  public Optional<NextLocation> getNextLocation() {
    return nextLocation;
  }

}
