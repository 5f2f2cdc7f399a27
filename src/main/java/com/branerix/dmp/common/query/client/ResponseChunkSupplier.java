package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides range requests as {@link InputStream} via {@link #get()}.  The chunks are served by a worker thread (AKA
 * puller thread) and queued. {@link #get()} serves them up on demand.
 * <p>
 * Note: Callers must call {@link #close()} in order to guarantee that the worker thread that is downloading the chunks
 * is stopped.
 * <p>
 * The chunk queue is initialized with a default size of two so that a chunk is always being downloaded in the
 * background while a chunk is being read.
 */
public class ResponseChunkSupplier implements Supplier<InputStream>, Closeable {
    @FunctionalInterface
    public interface RangeSizeCalculator {
        /**
         * Calculate the size of the next range request.  Implementations may vary the size of requests as the number of
         * requests increases.
         *
         * @param nextOffset The byte position the next range will start from
         * @return The range size to be requested
         */
        long size(long nextOffset);
    }

    /**
     * Each range asks for 10,000,000 bytes regardless of offset, so the first range is 0-9999999
     * and the second starts at 10000000.
     */
    private static final RangeSizeCalculator DEFAULT_RANGE_SIZE = start -> 10_000_000;
    /**
     * A capacity of two lets the puller fill one slot while the reader drains the other; the
     * puller blocks in put once both are full.
     */
    private static final int DEFAULT_CHUNK_QUEUE_SIZE = 2;
    private static final AtomicLong CHUNK_THREAD_NAME_COUNTER = new AtomicLong();

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ByteRangeClient client;
    /**
     * Null until a response reports the total size; while null, the puller keeps requesting ranges
     * until the server answers with 416.
     */
    private Long size;

    private final LongAdder chunksPulled = new LongAdder();
    /**
     * Written and read only by the puller thread, which advances it past the end of each accepted
     * range.
     */
    private long nextStart = 0L;
    private volatile boolean done = false;

    private final BlockingQueue<Chunk> chunks;
    private final ChunkPuller puller;
    private final RangeSizeCalculator rangeSizeCalculator;
    private final String pullerThreadName;

    private final QueryClientConfiguration config;

    // The supervisor thread (currently a single shared thread) which checks if the puller thread is still making
    // progress.
    private static final ScheduledThreadPoolExecutor supervisor =
        new ScheduledThreadPoolExecutor(1, r -> {
            Thread newThread = new Thread(r);
            newThread.setDaemon(true);
            newThread.setName("ResponseChunkSupplierSupervisor");
            return newThread;
        });

    // The following three fields are used by the supervisor to detect activity on the chunk puller thread, i.e. that
    // chunks are being pulled. The feedback will later be transmitted to the client.
    private volatile boolean closedForInactivity = false;
    /**
     * Snapshot of chunksPulled taken at the previous supervisor check, compared against the
     * current count to detect progress.
     */
    private volatile long chunksProcessed = 0L;
    private final AtomicInteger concurrentActivityChecksFailed = new AtomicInteger(0);
    private final ScheduledFuture<?> supervisorFuture;

    /**
     * @param config Provide query client configuration.
     * @param client The client to use when requesting ranges.
     */
    public ResponseChunkSupplier(QueryClientConfiguration config, ByteRangeClient client) {
        this(config, client, DEFAULT_RANGE_SIZE, DEFAULT_CHUNK_QUEUE_SIZE);
    }

    /**
     * @param config            Provide query client configuration.
     * @param client            The client to use when requesting ranges.
     * @param rangeSizeCalculator Calculator to determine the size of retrieved ranges.
     * @param chunkQueueSize    Size of queue that results are kept in
     */
    public ResponseChunkSupplier(QueryClientConfiguration config, ByteRangeClient client,
                                 RangeSizeCalculator rangeSizeCalculator, int chunkQueueSize) {
        this.client = Objects.requireNonNull(client);
        this.rangeSizeCalculator = rangeSizeCalculator;
        chunks = new LinkedBlockingQueue<>(chunkQueueSize);
        this.config = config;

        log.debug("Starting ChunkPuller with queue size {}", chunkQueueSize);
        pullerThreadName = ChunkPuller.class.getSimpleName() + "-" + CHUNK_THREAD_NAME_COUNTER.getAndIncrement();
        // The first check runs one full interval after construction, so a puller has at least that
        // long to deliver its first chunk.
        supervisorFuture = supervisor.scheduleAtFixedRate(this::supervisorTask,
            config.getSupervisorInactivityCheckInterval().toMillis(), config.getSupervisorInactivityCheckInterval().toMillis(),
            TimeUnit.MILLISECONDS);

        // The supervisor is scheduled before the puller starts, so supervisorFuture is already set
        // if the puller finishes or fails straight away.
        puller = new ChunkPuller();
        puller.setName(pullerThreadName);
        puller.setDaemon(true);
        puller.start();
    }

    ScheduledFuture<?> getSupervisorFuture() {
        return supervisorFuture;
    }

    private void supervisorTask() {
        // Any chunk pushed since the last check counts as progress and resets the failure counter.
        long currentChunksProcessed = chunksPulled.sum();
        if (currentChunksProcessed > chunksProcessed) {
            log.debug("Progress has been made by {} thread : {} -> {} chunks", pullerThreadName, chunksProcessed, currentChunksProcessed);
            concurrentActivityChecksFailed.set(0);
        }
        else if (config.getSupervisorAllowedConsecutiveInactivityCheckFailures() != 0 &&
            concurrentActivityChecksFailed.get() >= config.getSupervisorAllowedConsecutiveInactivityCheckFailures()) {
            log.warn("Maximum number of consecutive inactive warnings reached ({}), terminating {} thread .",
                config.getSupervisorAllowedConsecutiveInactivityCheckFailures(), pullerThreadName);
            closedForInactivity = true;
            try {
                close();
            } catch (IOException e) {
                log.error("Unable to close ResponseChunkSupplier for {} thread", pullerThreadName, e);
            }
        }
        else if (!getPullerThread().isAlive()) {
            log.info("Could not find thread \"{}\", terminating associated supervisor", pullerThreadName);
            supervisorFuture.cancel(true);
        }
        else if (chunks.remainingCapacity() == 0) {
            log.trace("Chunk queue is full, no progress to check for in {} thread.", pullerThreadName);
            concurrentActivityChecksFailed.set(0);
        }
        else {
            // Logs the count before it is incremented; termination happens on the check after the
            // count reaches the configured limit.
            log.warn("No progress has been made by {} thread, there may be a network issue. Concurrent checks failed {}",
                pullerThreadName, concurrentActivityChecksFailed.getAndIncrement());
        }
        // Updated on every branch so the next check measures progress since this one.
        chunksProcessed = currentChunksProcessed;
    }

    /**
     * Gets the next chunk that has been requested.  The request is chunked into range requests sized by the
     * {@link RangeSizeCalculator}.
     *
     * @return an input stream containing the bytes of the next chunk. Returns null if there are no more chunks.
     */
    @Override
    public InputStream get() {
        if (done) {
            // Every call after an inactivity close keeps throwing instead of returning null, so a
            // reader cannot mistake termination for end of data.
            if (closedForInactivity) {
                throw new QueryInterruptedException("Terminated by supervisor due to inactivity.");
            }
            return null;
        }
        try {
            // Blocks until the puller queues a chunk or the queue is cleared and a final chunk is
            // added by close.
            Chunk chunk = chunks.take();
            if (chunk.isFinal()) {
                done = true;
                if (chunk.isError()) {
                    Throwable error = chunk.getThrowable();
                    // Runtime exceptions are rethrown as they are; checked ones are wrapped so
                    // get() keeps the Supplier signature.
                    if (error instanceof RuntimeException) {
                        throw (RuntimeException) error;
                    }
                    throw new RuntimeException(error);
                }
                return null;
            }
            return chunk.getStream();
        } catch (InterruptedException e) {
            log.debug("Interrupted, returning null.  Number of left over chunks is {}", chunks.size());
            // Stops the puller and supervisor when the reading thread is interrupted, so no
            // background thread keeps downloading.
            internalClose();
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        internalClose();
    }

    private void internalClose() {
        log.debug("close requested, interrupting puller thread");
        // Set before the interrupt so the puller, on seeing InterruptedException, does not queue a
        // second end marker.
        done = true;
        puller.interrupt();
        supervisorFuture.cancel(true);
        log.info("Supervisor task terminated for {}", pullerThreadName);
        // Clearing frees capacity so the add below cannot fail with a full queue and a reader
        // blocked in take wakes up.
        chunks.clear();
        // An inactivity close queues an error chunk, so a blocked reader receives
        // QueryInterruptedException rather than null.
        if (closedForInactivity) {
            chunks.add(new Chunk(new QueryInterruptedException("Terminated by supervisor due to inactivity.")));
        }
        else {
            chunks.add(new Chunk());
        }
    }

    Thread getPullerThread() {
        return puller;
    }

    private class ChunkPuller extends Thread {
        /*
         * requests the next chunk if there is one.  returns true if there may be more chunks, returns false if no more chunks
         */
        private boolean pullChunk() throws IOException {
            boolean moreChunksToPull = false;

            try {
                long chunkSize = rangeSizeCalculator.size(nextStart);
                // The end is inclusive: a start of 0 with a size of 10,000,000 requests 0-9999999.
                long end = nextStart + chunkSize - 1;
                log.trace("Requesting range {}-{} (size {})", nextStart, end, chunkSize);

                ByteRangeClient.RangeResponse response = client.requestRange(nextStart, end);

                if (response.getSize() != null) {
                    size = response.getSize();
                }

                if (response.hasRange()) {
                    // verify that response contains correct range
                    if (response.getStart() != nextStart) {
                        throw new QueryExecutionException("Server provided different byte range start than requested.  Expected " +
                                nextStart + ", received " + response.getStart() + ".",
                            206);
                    }

                    // The whole range is read into memory before queuing, so each queued chunk
                    // holds up to one full range.
                    ByteBuffer buffer;
                    try {
                        buffer = ByteBuffer.wrap(IOUtils.toByteArray(response.getStream()));
                    } finally {
                        response.close();
                    }
                    chunks.put(new Chunk(buffer));
                    // Counted only after put succeeds, so the supervisor sees progress only when a
                    // chunk is actually queued.
                    chunksPulled.increment();

                    log.trace("pushed chunk {} of {} bytes ({}-{})", chunksPulled.sum(), buffer.capacity(),
                        response.getStart(), response.getEnd());
                    nextStart = response.getEnd() + 1;
                    // With a known total size, pulling stops once the offset reaches it, e.g. end
                    // 9999999 gives nextStart 10000000, which stops when size is 10000000.
                    moreChunksToPull = (size == null) || nextStart < size;
                } else {
                    // we have no byte range info in the response, we just received the complete result
                    log.trace("Server provided entire object of {} bytes", size);
                    // An answer without range information is the whole object, so moreChunksToPull
                    // stays false and no further range is requested.
                    chunks.put(new Chunk(response.getStream()));
                }
            } catch (ByteRangeClient.RangeNotSatisfiableException e) {
                // an http 416 with no content, we have reached EOF
                log.debug("Done pulling chunks, indicated by RangeNotSatisfiableException", e);
                try {
                    // Puts an end marker, but moreChunksToPull stays false, so run() also puts a
                    // second end marker afterwards.
                    chunks.put(new Chunk());
                } catch (InterruptedException ie) {
                    // we were interrupted while putting Chunk.  Log.  When chunk consumer is interrupted it should
                    // have its own means of ending its processing.
                    log.warn("Failed to notify chunk reader that there are no more chunks", ie);
                }
            } catch (InterruptedException e) {
                log.debug("Interrupted while requesting chunks.  done={}, nextStart={}, chunksPulled={}",
                    done, nextStart, chunksPulled, e);
                // When close caused the interrupt it has already queued the final chunk, so only
                // an interrupt from elsewhere needs an end marker here.
                if (!done) {
                    try {
                        chunks.put(new Chunk());
                    } catch (InterruptedException ie) {
                        // we were interrupted while putting Chunk.  Log.  When chunk consumer is interrupted it should
                        // have its own means of ending its processing.
                        log.warn("Failed to notify chunk reader that there are no more chunks", ie);
                    }
                }

                if (closedForInactivity) {
                    throw new QueryInterruptedException("Terminated by supervisor due to inactivity.");
                }
            } catch (IOException e) {
                // IOExceptions are rethrown to run(), which counts them as retries; every other
                // exception is queued as an error chunk.
                throw e;
            }  catch (Exception t) {
                log.error("Unexpected error requesting chunks.  done={}, nextStart={}, chunksPulled={}",
                    done, nextStart, chunksPulled, t);
                try {
                    chunks.put(new Chunk(t));
                } catch (InterruptedException ie) {
                    // we were interrupted while putting Chunk.  Log.  When chunk consumer is interrupted it should
                    // have its own means of ending its processing.
                    log.warn("Failed to notify chunk reader that there are no more chunks", ie);
                }
            }

            return moreChunksToPull;
        }

        @Override
        public void run() {
            boolean pullingChunks = true;
            int retriesAttempted = 0;
            Throwable lastIOException = null;

            // A successful pull resets the counter, so the limit applies to consecutive failures
            // only; a configured limit of zero or less never pulls at all.
            while(pullingChunks && (retriesAttempted < config.getChunkPullerConsecutiveRetries())) {
                try {
                    pullingChunks = pullChunk();
                    retriesAttempted = 0;
                } catch (IOException e) {
                    retriesAttempted++;
                    log.warn("Chunk puller experienced an IOException, retry {} of {}.",
                        retriesAttempted, config.getChunkPullerConsecutiveRetries(), e);
                    lastIOException = e;
                }
            }

            try {
                // The error is queued as the final chunk, so the reader's get() throws it instead of
                // waiting.
                if (retriesAttempted >= config.getChunkPullerConsecutiveRetries()) {
                    log.error("Maximum number of consecutive retries has been reached.");
                    chunks.put(new Chunk(new QueryExecutionException("Max number of retry attempts reached", lastIOException)));
                } else {
                    // An end marker is always queued on normal exit, even when pullChunk already
                    // queued one; get() stops at the first.
                    chunks.put(new Chunk());
                }
            }
            catch (InterruptedException e) {
                log.warn("Failed to notify chunk reader that there are no more chunks", e);
            }

            log.debug("Done pulling chunks");
            log.debug("chunk puller thread exiting");
        }
    }

    /**
     * Either a final marker, optionally carrying an error, or a data chunk with a non-null stream;
     * never both.
     */
    private class Chunk {
        private boolean isFinal = false;
        private Throwable throwable;
        private InputStream stream;

        private Chunk() {
            isFinal = true;
        }

        private Chunk(Throwable throwable) {
            this();
            this.throwable = Objects.requireNonNull(throwable);
        }

        private Chunk(ByteBuffer buffer) {
            this(new ByteArrayInputStream(buffer.array()));
        }

        private Chunk(InputStream stream) {
            this.stream = Objects.requireNonNull(stream);
        }

        public boolean isFinal() {
            return isFinal;
        }

        public boolean isError() {
            return throwable != null;
        }

        public InputStream getStream() {
            return stream;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }
}
