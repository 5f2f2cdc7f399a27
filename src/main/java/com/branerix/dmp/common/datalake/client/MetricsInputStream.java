package com.branerix.dmp.common.datalake.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link InputStream} that keeps a tally of the number of successfully
 * consumed bytes.
 */
class MetricsInputStream extends FilterInputStream {

    /**
     * Counting happens only at nesting depth 1, because a parent read method can call back into
     * another overridden read on this object, and counting at each level would count the same
     * bytes more than once.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FilterInputStream.class);

    private LongAdder bytes;
    // nesting depth of read calls, so only the outermost call counts bytes
    private int entryCount = 0;

    public MetricsInputStream(InputStream stream) {
        this(stream, new LongAdder());
    }

    /**
     * Callers can pass a shared adder to total bytes across several streams; a null adder is
     * rejected immediately.
     */
    public MetricsInputStream(InputStream stream, LongAdder bytes) {
        super(stream);

        this.bytes = Objects.requireNonNull(bytes);
    }

    /**
     * When invoked after the stream has been closed, this method
     * returns the number of bytes that have been read from the
     * stream.
     * <p>
     * If invoked while the stream is in-use (i.e., NOT YET CLOSED),
     * this method returns the number of bytes that have been read
     * from the stream <i>so far</i>.
     */

    public long getBytesRead() {
        // LongAdder.sum is not atomic under concurrent updates, so a value taken while reads are
        // in progress is only approximate.
        return bytes.sum();
    }

    @Override
    public int read() throws IOException {
        try {
            entryCount++;
            int result = super.read();
            // A result of -1 means end of stream and is not counted.
            if (entryCount == 1 && result >= 0) {
                bytes.increment();
            }
            return result;
        } catch (Exception exc) {
            // Logs the byte count reached before the failure, then rethrows the exception
            // unchanged.
            LOG.error("caught/throwing (bytes so far:  " + bytes + ")", exc);
            throw exc;
        } finally {
            entryCount--;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        try {
            entryCount++;
            int result = super.read(b);
            // The return value is the real number of bytes read, which may be less than the array
            // length.
            if (entryCount == 1 && result >= 0) {
                bytes.add(result);
            }
            return result;
        } catch (Exception exc) {
            LOG.error("caught/throwing (bytes so far:  " + bytes + ")", exc);
            throw exc;
        } finally {
            entryCount--;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            entryCount++;
            int result = super.read(b, off, len);
            if (entryCount == 1 && result >= 0) {
                bytes.add(result);
            }
            return result;
        } catch (Exception exc) {
            LOG.error("caught/throwing (bytes so far:  " + bytes + ")", exc);
            throw exc;
        } finally {
            entryCount--;
        }
    }

}
