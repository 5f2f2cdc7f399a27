package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.datalake.client.model.DataLakeObject;
import com.branerix.dmp.common.datalake.client.model.DataLakeObjectField;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.idl.shaded.org.apache.commons.fileupload.MultipartStream;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;
import com.branerix.idl.shaded.org.apache.commons.io.input.ReaderInputStream;
import com.branerix.idl.shaded.org.apache.http.Header;
import com.branerix.idl.shaded.org.apache.http.HttpException;
import com.branerix.idl.shaded.org.apache.http.entity.ContentType;
import com.branerix.idl.shaded.org.apache.http.impl.io.AbstractMessageParser;
import com.branerix.idl.shaded.org.apache.http.impl.io.HttpTransportMetricsImpl;
import com.branerix.idl.shaded.org.apache.http.impl.io.SessionInputBufferImpl;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams DataLakeObjects from a multipart/mixed response one part at a time. Only one part is
 * open at once: advancing closes and drains the previous part first. Not splittable and not for
 * concurrent use.
 */
public class DataLakeMultipartSpliterator implements Spliterator<DataLakeObject>, Closeable
{
    private Logger log = LoggerFactory.getLogger(this.getClass());

    private static final String MULTIPART_MIXED = "multipart/mixed";
    /**
     * Values of the part Content-Encoding header that can be decoded; any other value fails the
     * part.
     */
    private static final Map<String, DecompressionWrapper> ENCODINGS = new HashMap<>();
    static
    {
        ENCODINGS.put("deflate", InflaterInputStream::new);
        ENCODINGS.put("identity", s -> s);
    }

    private Thread readerThread;
    private InputStream originalSource;
    private MultipartStream source;
    private boolean pastFirstObject = false;
    private Closeable lastPartStream;
    /**
     * May be null, in which case the size is reported as unknown.
     */
    private Integer requestedRecords;
    private LongAdder sourceBytesRead = new LongAdder();
    private LongAdder partHeaderSectionsRead = new LongAdder();
    private LongAdder partsCompleted = new LongAdder();
    private LongAdder objectBytesRead = new LongAdder();
    private LongAdder contentBytesRead = new LongAdder();
    private boolean closed = false;

    /**
     * Takes ownership of the response entity stream, which close will close. Throws unless the
     * content type is multipart/mixed and the entity is an InputStream.
     */
    public DataLakeMultipartSpliterator(Response response, Integer requestedRecords)
    {
        this.requestedRecords = requestedRecords;
        String rawContentType = response.getHeaderString("Content-Type");

        ContentType contentType = ContentType.parse(rawContentType);
        if (!MULTIPART_MIXED.equalsIgnoreCase(contentType.getMimeType()))
        {
            throw new IllegalArgumentException("MIME type must be " + MULTIPART_MIXED + ".  Got " + contentType.getMimeType());
        }

        // Needed to find the part delimiters; a missing boundary parameter gives a
        // NullPointerException below.
        String boundary = contentType.getParameter("boundary");

        // grab the stream of DataLakeObjectS from the entity
        Object entity = response.getEntity();
        if (entity instanceof InputStream)
        {
            originalSource = ((InputStream) entity);
            try
            {
                // bind the multipart stream parser to the instance variable so that later calls to advance progress
                // through the multipart stream
                MetricsInputStream metricsStream = new MetricsInputStream(originalSource, sourceBytesRead);
                // 8196 is the buffer size handed to MultipartStream; the byte counter sits beneath
                // the parser, so sourceBytesRead counts raw response bytes.
                this.source = new MultipartStream(metricsStream, boundary.getBytes("ASCII"), 8196, null);
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("ASCII is not a supported encoding, this should never happen", e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Response.getEntity is not an InputStream.  Provided entity is " + entity);
        }
    }

    /**
     * Closes itself once the stream is exhausted or a read fails, so the caller need not close
     * after a full pass; later calls return false.
     */
    @Override
    public boolean tryAdvance(Consumer<? super DataLakeObject> action)
    {
        // tryAdvance can't throw IOException, so we have to catch and wrap it here
        if (closed)
        {
            log.trace("Already closed, tryAdvance returning false");
            return false;
        }

        try
        {
            boolean hasMore = advance(action);
            if (!hasMore)
            {
                log.trace("Closing ourselves because there are no more items");
                close();
            }
            return hasMore;
        }
        catch (IOException e)
        {
            log.error("advance failed", e);
            IOUtils.closeQuietly(this);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Parts must be read in order from one stream, so the work is never split.
     */
    @Override
    public Spliterator<DataLakeObject> trySplit()
    {
        return null;
    }

    @Override
    public long estimateSize()
    {
        // This is only the requested count; the stream may hold fewer parts.
        if(requestedRecords != null)
        {
            return requestedRecords;
        }
        else
        {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public int characteristics()
    {
        return Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE;
    }

    /**
     * Ensures the underlying multipart stream is closed and reports on metrics for this streaming session.
     */
    @Override
    public void close() throws IOException
    {
        log.trace("close called, closed={}", closed);
        // Closing twice is harmless.
        if (closed)
        {
            // no-op
            return;
        }

        // Interrupting the reader makes its blocking pipe write fail with
        // ClosedByInterruptException, which the reader treats as a normal stop. It is given one
        // second to finish before the counters are logged.
        if(readerThread != null)
        {
            readerThread.interrupt();
            try
            {
                readerThread.join(1000);
            }
            catch (InterruptedException e)
            {
                log.warn("Merge thread failed to terminate within one second, metrics may be slightly inflated");
            }
        }

        log.debug("closing source multipart stream, {} part header sections read, {} parts completed, {} source "
                + "bytes read, {} object bytes read, {} content bytes read",
                partHeaderSectionsRead,
                partsCompleted,
                sourceBytesRead,
                objectBytesRead,
                contentBytesRead);

        // closed is set only after this succeeds; if closing the source throws, a later close will
        // try again.
        originalSource.close();
        closed = true;
    }

    /**
     * Step through the stream until we find the point where the next {@link DataLakeObject} starts with its header.
     * When this method returns {@code true}, it is because the multipart stream has been advanced to a position where
     * a new object is readable.
     *
     * @param action receives the next object, if there is one
     * @return {@code true} if there is more for the stream, {@code false} if we are at the end of the stream.
     */
    private boolean advance(Consumer<? super DataLakeObject> action) throws IOException
    {
        log.trace("advancing, pastFirstObject={}, lastPartStream={}", pastFirstObject, lastPartStream);

        // Draining the previous part here is what lets the parser reach the next boundary;
        // skipping it would leave the parser mid-part.
        if (lastPartStream != null)
        {
            // we must read until the end of the current part so that the multipart stream knows its location
            lastPartStream.close();
            lastPartStream = null;
        }

        // the first part is reached by skipping the preamble, every later part by reading the next boundary
        boolean hasNext;
        if (pastFirstObject)
        {
            hasNext = source.readBoundary();
        }
        else
        {
            hasNext = source.skipPreamble();
        }

        // Set even when there is no part, so an empty stream still moves to readBoundary on any
        // later call.
        pastFirstObject = true;
        if (hasNext)
        {
            DataLakeObject next = createNext();
            // Kept so the next advance can close it, which skips whatever the consumer left
            // unread.
            lastPartStream = next.getStoredContents();
            action.accept(next);
        }

        return hasNext;
    }

    private DataLakeObject createNext() throws IOException
    {
        // read headers for this part, then read the contents of the part until we reach a boundary
        String rawHeaders = source.readHeaders();
        log.trace("raw headers {}", rawHeaders);

        // Reuses the HTTP header parser on the part header block; at most 100 headers and 1000
        // characters per line are accepted.
        SessionInputBufferImpl inputBuffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 1000);
        ReaderInputStream ris = new ReaderInputStream(new StringReader(rawHeaders), "UTF-8");
        inputBuffer.bind(ris);

        Map<String, String> headers = new HashMap<>();
        try
        {
            Header[] parsedHeaders = AbstractMessageParser.parseHeaders(inputBuffer, 100, 1000, null);
            for (Header header : parsedHeaders)
            {
                // overwrite earlier instances of the same header
                String priorValue = headers.put(header.getName(), header.getValue());
                if(priorValue != null)
                {
                    log.warn("Duplicate header encountered, replaced {}={} with {}={}", header.getName(), priorValue,
                            header.getName(), header.getValue());
                }
            }
        }
        catch (HttpException e)
        {
            log.error("Error parsing multipart headers", e);
            throw new RuntimeException("Error parsing multipart headers", e);
        }

        partHeaderSectionsRead.increment();

        //pull out 'identifier' header to determine the partID
        String objectId = headers.get(DataLakeObjectField.Identifier.getHeaderName());

        // looked up before the reader thread starts, so an unknown encoding leaves no thread behind
        DecompressionWrapper decompressionWrapper = ionCompressionWrapper(headers);

        //spin up a pipe
        AtomicReference<Exception> readException = new AtomicReference<>();
        // The part body is copied on its own thread into a pipe, so the consumer reads it as a
        // stream while the parser moves through that part.
        Pipe pipe = Pipe.open();
        readerThread = new Thread(() -> {
            log.trace("Starting read thread for {}", objectId);
            try(OutputStream out = Channels.newOutputStream(pipe.sink()))
            {
                try
                {
                    int byteCount = source.readBodyData(out);
                    partsCompleted.increment();
                    objectBytesRead.add(byteCount);
                    log.debug("Streamed data lake object {} with {} headers containing {} source bytes", objectId, headers.size(),
                            byteCount);
                }
                catch (ClosedByInterruptException e)
                {
                    log.debug("Interrupted while reading multipart stream");
                    log.trace("Interrupt exception", e);
                }
                catch (Exception e)
                {
                    // Saved so the consumer's next read rethrows it instead of seeing a plain end
                    // of stream.
                    readException.set(e);
                    log.error("Error reading multipart stream for {}", objectId, e);
                }
            }
            catch (IOException e)
            {
                // error closing the pipe sink
                log.warn("Error closing pipe sink for {}", objectId, e);
            }
            finally
            {
                log.trace("Finishing read thread for {}", objectId);
            }
        }, "dl-reader-" + objectId);

        //write the part body into the pipe's sink on the reader thread
        readerThread.start();

        //set consumer byte channel to input stream of pipe
        InputStream rawStream = new PerObjectInputStream(objectId, Channels.newInputStream(pipe.source()), readException);
        // The raw stream goes to DataLakeObject unwrapped so that closing it drains the raw part
        // bytes; contentBytesRead counts bytes after decompression.
        InputStream decompressedStream = decompressionWrapper.decompress(rawStream);
        InputStream metricStream = new MetricsInputStream(decompressedStream, contentBytesRead);

        return new DataLakeObject(headers, rawStream, metricStream);
    }

    /**
     * Only an exact, case-sensitive "Content-Encoding" key is recognised; without it the body
     * passes through unchanged. An unknown value throws.
     */
    private DecompressionWrapper ionCompressionWrapper(Map<String, String> headers)
    {
        DecompressionWrapper streamWrap = s -> s;
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            log.trace("header {}", header);
            if ("Content-Encoding".equals(header.getKey()))
            {
                DecompressionWrapper wrapper = ENCODINGS.get(header.getValue());
                if(wrapper != null)
                {
                    streamWrap = wrapper;
                }
                else {
                    throw new RuntimeException("Unsupported content encoding '" + header.getValue()
                            + "'.  Known encodings are " + ENCODINGS.keySet());
                }
            }
        }
        return streamWrap;
    }

    @FunctionalInterface
    private interface DecompressionWrapper
    {
        InputStream decompress(InputStream stream);
    }

    /**
     * The consumer side of one part's pipe. Each read rethrows any failure recorded by the reader
     * thread, first and again at the end of the stream, since that thread closes the pipe after a
     * failure too.
     */
    private class PerObjectInputStream extends InputStream
    {
        private String id;
        private InputStream perObjectStream;
        private AtomicReference<Exception> readException;
        private boolean closed = false;

        private PerObjectInputStream(String id, InputStream perObjectStream, AtomicReference<Exception> readException)
        {
            this.id = id;
            this.perObjectStream = Objects.requireNonNull(perObjectStream);
            this.readException = Objects.requireNonNull(readException);
        }

        @Override
        public int read() throws IOException
        {
            handleException();
            return handleExceptionAtEnd(perObjectStream.read());
        }

        @Override
        public int read(byte[] b) throws IOException
        {
            handleException();
            return handleExceptionAtEnd(perObjectStream.read(b));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            handleException();
            return handleExceptionAtEnd(perObjectStream.read(b, off, len));
        }

        @Override
        public void close() throws IOException
        {
            log.trace("close called from {}", new RuntimeException("just want the stack trace"));
            if (closed)
            {
                // no-op
                log.trace("Already closed stream for {}", id);
                return;
            }

            try
            {
                log.trace("Closing stream for {}", id);
                // Reads to the end before closing so the reader thread can finish writing the
                // whole part and the multipart parser ends on the next boundary; closing early
                // would block or break that thread.
                long bytesSkipped = IOUtils.skip(this, Long.MAX_VALUE);
                if(bytesSkipped > 0)
                {
                    log.debug("Consumer did not read {} source bytes of {}", bytesSkipped, id);
                }
            }
            finally
            {
                closed = true;
                perObjectStream.close();
            }
        }

        @Override
        public String toString()
        {
            return String.format(
                    "%s [id=%s, closed=%s, readException=%s]",
                    getClass().getSimpleName(),
                    id,
                    closed,
                    readException.get());
        }

        /**
         * Passes a read's result on, rethrowing the reader thread's failure when the read hit the
         * end of the stream.
         */
        private int handleExceptionAtEnd(int result) throws IOException
        {
            if (result == -1)
            {
                handleException();
            }
            return result;
        }

        /**
         * IOException and RuntimeException are rethrown as they are; other checked exceptions are
         * wrapped in an IOException.
         */
        private void handleException() throws IOException
        {
            Exception e = readException.get();

            if (e == null)
            {
                return;
            }
            else if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            else if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
            else
            {
                throw new IOException(e);
            }
        }
    }
}
