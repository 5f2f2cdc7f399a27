package com.branerix.dmp.common.datalake.client.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Reads the streams handed out by the supplier one after another as one stream; a null from the
 * supplier marks the end of the chain.
 */
class ChainedInputStream extends InputStream {

  private Supplier<InputStream> supplier;
  private InputStream current;

  ChainedInputStream(Supplier<InputStream> streamSupplier) {
    this.supplier = Objects.requireNonNull(streamSupplier);
    this.current = supplier.get();
  }

  @Override
  public int available() throws IOException {
    if (current != null) {
      return current.available();
    }

    return super.available();
  }

  @Override
  public int read() throws IOException {
    // Recursion skips empty streams, so a long run of empty streams deepens the call stack by one
    // frame each.
    int b = -1;
    if (current != null) {
      b = current.read();
      if (b == -1) {
        // check the next stream...
        // close the "just read" stream
        current.close();
        // Get the next
        current = supplier.get();

        // Recurse so reading continues, in order, from the next stream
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

      if (result == -1) {
        // check the next stream...
        // close the "just read" stream
        current.close();
        // Get the next
        current = supplier.get();
        // Read from the next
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

    // The supplier is closed too when it implements Closeable, so it can release streams it has
    // not yet handed out.
    if (supplier instanceof Closeable) {
      ((Closeable) supplier).close();
    }
  }


}
