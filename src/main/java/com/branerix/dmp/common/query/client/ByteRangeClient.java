/*
 * Declares a client that fetches a byte range and returns it as a RangeResponse: the data stream,
 * either explicit start and end positions or none, and an optional total size. Closing a
 * RangeResponse closes its stream. RangeNotSatisfiableException is the nested unchecked error for
 * ranges that cannot be served.
 */
package com.branerix.dmp.common.query.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public interface ByteRangeClient {

  RangeResponse requestRange(long from, long to);

  public class RangeResponse implements Closeable {

    private InputStream stream;

    private boolean hasRange;

    private long start;

    private long end;

    /**
     * Boxed so it may be null.
     */
    private Long size;

    /**
     * Without a range, start and end stay 0, so hasRange must be checked before reading them; the
     * stream must not be null.
     */
    public RangeResponse(InputStream stream, Long size) {
      this.stream = Objects.requireNonNull(stream);
      this.hasRange = false;
      this.size = size;
    }

    /**
     * Sets hasRange, so start and end hold the given positions.
     */
    public RangeResponse(InputStream stream, long start, long end, Long size) {
      this.stream = Objects.requireNonNull(stream);
      this.hasRange = true;
      this.start = start;
      this.end = end;
      this.size = size;
    }

    @Override
    public void close() throws IOException {
      this.stream.close();
    }

    public InputStream getStream() {
      return stream;
    }

    public boolean hasRange() {
      return hasRange;
    }

    public long getStart() {
      return start;
    }

    public long getEnd() {
      return end;
    }

    public Long getSize() {
      return size;
    }
  }

  public class RangeNotSatisfiableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RangeNotSatisfiableException() {
      super();

    }

    public RangeNotSatisfiableException(String message) {
      super(message);

    }

    public RangeNotSatisfiableException(String message, Throwable cause) {
      super(message, cause);

    }

    public RangeNotSatisfiableException(Throwable cause) {
      super(cause);

    }
  }
}
