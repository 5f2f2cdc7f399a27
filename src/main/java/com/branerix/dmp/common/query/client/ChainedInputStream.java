/*
 * Joins streams pulled one at a time from a supplier into one continuous InputStream. When the
 * current stream reports end, it is closed and the next is fetched; a null from the supplier ends
 * the whole sequence. Closing closes the current stream, and the supplier too if it is Closeable.
 */
package com.branerix.dmp.common.query.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Supplier;

class ChainedInputStream extends InputStream {

  private Supplier<InputStream> supplier;

  private InputStream current;

  ChainedInputStream(Supplier<InputStream> streamSupplier) {
    this.supplier = Objects.requireNonNull(streamSupplier);
    // The first stream is fetched at once; a null here makes the chain empty from the start.
    this.current = supplier.get();
  }

  @Override
  public int available() throws IOException {
    if (current != null) {
      return current.available();
    }
    // With no stream left, the InputStream default of 0 is returned.
    return super.available();
  }

  @Override
  public int read() throws IOException {
    int b = -1;

    if (current != null) {
      b = current.read();

      if (b == -1) {
        current.close();
        current = this.supplier.get();
        // Retries on the next stream; each exhausted stream adds a stack frame, so a run of empty
        // streams recurses until one yields data or the supplier returns null.
        return read();
      }
    }

    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int result = -1;

    if (current != null) {
      result = current.read(b, off, len);

      // A call with len 0 returns 0, not -1, so it never advances to the next stream.
      if (result == -1) {
        current.close();
        current = this.supplier.get();
        return read(b, off, len);
      }
    }

    return result;
  }

  @Override
  public void close() throws IOException {

    if (current != null) {
      current.close();
    }

    if (this.supplier instanceof Closeable) {
      Closeable c = (Closeable) this.supplier;
      c.close();
    }
  }

}
