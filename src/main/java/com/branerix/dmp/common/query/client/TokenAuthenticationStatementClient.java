package com.branerix.dmp.common.query.client;

import com.branerix.dmp.common.lang.StringUtils;
import com.branerix.idl.shaded.javax.ws.rs.ProcessingException;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.idl.shaded.javax.ws.rs.core.Response.Status;
import com.branerix.idl.shaded.javax.ws.rs.core.UriBuilder;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * {@link StatementClient} supporting token authentication.
 *
 */
public class TokenAuthenticationStatementClient implements StatementClient {

    /**
     * Counter used to name the threads of the default executor.
     */
    private static final AtomicLong THREAD_COUNT = new AtomicLong();

    /**
     * Default executor used when none is provided in the constructor.
     */
    private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool((Runnable r) -> {
                // Daemon threads keep this shared pool from holding the JVM open after callers
                // finish; each thread gets a numbered name from the static counter.
                final Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("statement-runner-" + THREAD_COUNT.incrementAndGet());
                return t;
            }
    );

    /**
     * Default throttle calculation function.
     */
    private Function<StatementStatus, Long> throttleCalculation = this::calculateThrottleImplementation;

    /**
     * Default handle throttle function.
     */
    private Consumer<Long> handleThrottle = this::handleThrottleImplementation;

    /** A way to send an empty entity to cancel the statement. */
    private static final Entity<String> EMPTY_ENTITY = Entity.text("");

    /** Class specific log object. */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /** Configuration context for the client */
    private final QueryClientConfiguration config;

    /** Token authenticating client instance. */
    private final TokenAuthenticatingClient client;

    /** How tasks are executed */
    private final Executor executor;

    /**
     * Creates a new instance of the token authentication statement client using the provided authenticated client.
     *
     * @param client The authenticating client to use for requests
     */
    public TokenAuthenticationStatementClient(TokenAuthenticatingClient client) {
        // Delegates with a fresh default configuration, so the query executor, path prefix and
        // throttling settings all come from that default.
        this(new QueryClientConfiguration(), client);
    }

    /**
     * Creates a new instance of the token authentication statement client using the provided configuration and
     * authenticated client.
     *
     * @param config The configuration data for the client
     * @param client The authenticating client to use for requests
     */
    public TokenAuthenticationStatementClient(QueryClientConfiguration config,
                                              TokenAuthenticatingClient client) {
        // Every client built without an executor shares the one static cached pool, which grows a
        // thread per concurrent blocking request.
        this(config, client, DEFAULT_EXECUTOR);
    }

    /**
     * Creates a new instance of the token authentication statement client using the provided configuration,
     * authenticated client, and execution context.
     *
     * @param config   The configuration data for the client
     * @param client   The authenticating client to use for requests
     * @param executor Executes the actual work
     */
    public TokenAuthenticationStatementClient(QueryClientConfiguration config,
                                              TokenAuthenticatingClient client,
                                              Executor executor) {
        // All three dependencies are required up front, so later calls never need null checks on
        // them.
        this.config = Objects.requireNonNull(config);
        this.client = Objects.requireNonNull(client);
        this.executor = Objects.requireNonNull(executor);
    }

    @Override
    public CompletionStage<Duration> ping(Marker marker, CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> pingInternal(marker, credentialsContext), executor);
    }

    private Duration pingInternal(Marker marker, CredentialsContext credentialsContext) {
        // Wall-clock time is measured around the whole request, including header setup and reading
        // the body, so the returned duration is more than network latency.
        final long start = System.currentTimeMillis();
        Response response = null;
        Map<String, String> extraHeaders = null;
        try {
            // The header is added only when the executor differs from "datalake"; a null executor
            // setting would throw here.
            if (!(config.getQueryExecutor().equals("datalake"))) {
                //Add in additional header for query executor if a non-datalake qe is selected.
                extraHeaders = new HashMap<>();
                extraHeaders.put(QueryClientConfiguration.QUERY_EXECUTOR_HEADER, config.getQueryExecutor());
            }
            response = client.makeRequestAndWaitForResponse(marker,
                    Utilities.prefix(URI.create("ping"), config.getPathPrefix()),
                    "GET", extraHeaders, null, null, credentialsContext);
            log.info(marker, "ping response {}", response);
            // Reading the body here consumes it for logging; nothing later in this method reads it
            // again.
            log.debug(marker, "ping response body {}", response.readEntity(String.class));
            // Any non-2xx ping fails, while the finally block below still closes the response.
            if (!Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                throw new QueryClientException("Unable to successfully ping service.");
            }
        } catch (URISyntaxException e) {
            // This log call passes no marker, unlike the others in this method.
            log.error("", e);
            throw new RuntimeException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return Duration.ofMillis(System.currentTimeMillis() - start);
    }

    @Override
    public CompletionStage<Boolean> isSupported(Marker marker, CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> isSupportedInternal(marker, credentialsContext), executor);
    }

    private Boolean isSupportedInternal(Marker marker, CredentialsContext credentialsContext) {
        try {
            // A HEAD on the statement resource is used only to probe whether the statement API
            // exists; no statement is created.
            final URI uri = URI.create("statement");

            Response response = client.makeRequestAndWaitForResponse(marker,
                    Utilities.prefix(uri, config.getPathPrefix()), "HEAD", null, null, null, credentialsContext);

            log.info(marker, "executeQuery response {}", response);
            // A 2xx means supported and a 4xx means not supported; any other family, such as 5xx,
            // is treated as a real error rather than an answer.
            if (response.getStatusInfo().getFamily() == Status.Family.SUCCESSFUL) {
                // Buffering lets the body be read as a string for logging before the response is
                // closed.
                response.bufferEntity();
                log.debug(marker, "Response: {}", response.readEntity(String.class));
                response.close();
                return true;
            } else if (response.getStatusInfo().getFamily() == Status.Family.CLIENT_ERROR) {
                response.close();
                return false;
            } else {
                throw handleError(response);
            }
        } catch (URISyntaxException e) {
            log.error(marker, "", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public CompletionStage<StatementStatus> submit(Marker marker, StatementSubmission request,
                                                  CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> submitInternal(marker, request, credentialsContext), executor);
    }

    private StatementStatus submitInternal(Marker marker, StatementSubmission request,
                                           CredentialsContext credentialsContext) {
        try {
            final URI uri = URI.create("statement");
            final Entity<StatementSubmission> entity = Entity.json(request);

            // The header is added to the caller's submission object itself, so it travels with the
            // request's extra headers and a resubmission carries it again.
            if (!(config.getQueryExecutor().equals("datalake"))) {
                /* Add in additional header for query executor if a
                non-datalake qe is selected.
                 */
                request.addExtraHeader(QueryClientConfiguration.QUERY_EXECUTOR_HEADER, config.getQueryExecutor());
            }

            Response response = client.makeRequestAndWaitForResponse(marker,
                    Utilities.prefix(uri, config.getPathPrefix()), "POST", request.getExtraHeaders(), entity,
                    null, credentialsContext);

            log.info(marker, "executeQuery response {}", response);

            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                throw handleError(response);
            }
            // Buffering is required because the body is read twice: once as a string for logging
            // and once as the status object.
            response.bufferEntity();
            log.debug(marker, "Response: {}", StringTool.escapeForLogging(
                    response.readEntity(String.class)));
            StatementStatus submitResponse = response.readEntity(StatementStatus.class);
            // A successful submit without a Location header cannot be followed, since every later
            // status poll starts from that location.
            if (!StringUtils.hasText(response.getHeaderString("Location"))) {
                log.error(marker, "Successful response is missing the required {} header, unable to continue "
                        + "executing query.", "Location");
                throw new IllegalStateException("Successful response is missing the required Location header, "
                        + "unable to continue executing query.");
            }

            // The Location value may be relative; it is resolved against the relative "statement"
            // URI, and the path prefix is applied later when polling.
            final URI location = uri.resolve(response.getHeaderString("Location"));
            log.debug(marker, "Statement location {} (current location {})", location, uri);
            submitResponse.setLocation(location);
            response.close();
            return submitResponse;
        } catch (URISyntaxException e) {
            log.error(marker, "", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public CompletionStage<StatementStatus> getStatus(Marker marker, StatementStatus lastStatus,
                                                      CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> getStatusInternal(marker, lastStatus, credentialsContext,
                false, Optional.empty()), executor);
    }

    @Override
    public CompletionStage<StatementStatus> getStatus(Marker marker,
                                                      StatementStatus lastStatus,
                                                      int timeoutSeconds,
                                                      CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> getStatusInternal(marker, lastStatus, credentialsContext,
                false, Optional.of(timeoutSeconds)), executor);
    }

    /**
     * Implementation of major status functionality intended to share implementation between long polling and non-long
     * polling requests.
     *
     * @param marker             Logging marker
     * @param lastStatus         Last known status
     * @param credentialsContext User access credentials
     * @param block              {@code true} if the request is for a long polling status
     * @param timeout            Optional timeout for the request
     *
     * @return Status and result set if applicable
     */
    StatementStatus getStatusInternal(Marker marker, StatementStatus lastStatus, CredentialsContext
            credentialsContext, boolean block, Optional<Integer> timeout) {
        // Polling always starts from the location the previous response set, so that location must
        // already be present.
        UriBuilder uriBuilder = UriBuilder.fromUri(lastStatus.getLocation());
        if (block) {
            uriBuilder = uriBuilder.queryParam("block", "true");
        }

        if (timeout.isPresent()) {
            uriBuilder = uriBuilder.queryParam("timeout", timeout.get());
        }

        // Throttle requests if enabled and the caller set a timeout or is long polling
        if (config.requestThrottlingEnabled()
                && (timeout.isPresent() || block)
                && lastStatus.throttleRequests()) {

            // Throttling happens before the request is sent; the wait is computed from how many
            // rapid returns the last status counted.
            handleThrottle.accept(throttleCalculation.apply(lastStatus));
        }

        // The URI is built after throttling but holds only the query parameters chosen above.
        final URI uri = uriBuilder.build();

        try {
            // These timestamps bracket only the network call, so the recorded response time does
            // not include the throttle sleep.
            final Instant sentAt = Instant.now();
            Response response = client.makeRequestAndWaitForResponse(marker,
                    Utilities.prefix(uri, config.getPathPrefix()), "GET", lastStatus.getExtraHeaders(), null,
                    null, credentialsContext);
            final Instant receivedAt = Instant.now();

            log.info(marker, "queryResults response {}", response);

            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                throw handleError(response);
            }
            Status status = Status.fromStatusCode(response.getStatus());
            // Only 200, 201 and 202 count as valid poll answers; other 2xx codes such as 204 or
            // 206 are rejected.
            if (status != Status.OK
                    && status != Status.CREATED
                    && status != Status.ACCEPTED) {
                response.close();
                throw new QueryClientException("Unexpected status " + status);
            }

            // The body is read twice below, once for logging and once for parsing, so it must be
            // buffered first.
            response.bufferEntity();

            log.debug(marker, "Response: {}", response.readEntity(String.class));
            StatementStatusWithStructure statusResponse = response.readEntity(StatementStatusWithStructure.class);
            final String possibleLocation = response.getHeaderString("Location");
            // A non-blank Location header replaces the statement location; a blank one is treated
            // the same as a missing one.
            if ((possibleLocation != null) && !(possibleLocation.trim().isEmpty())) {
                // We were sent a new location header, resolve that relative to what we sent out
                final URI location = uri.resolve(response.getHeaderString("Location"));
                log.debug(marker, "Statement location {} (current location {})", location, uri);
                statusResponse.setLocation(location);
            } else {
                // A location wasn't returned, we should just resolve against what we requested
                statusResponse.setLocation(uri.resolve(statusResponse.getLocation()));
            }

            statusResponse.getResultSetStructureUri()
                    .map(value -> uri.resolve(value))
                    .ifPresent(value -> statusResponse.setResultSetStructureUri(value));
            statusResponse.getResultSetDataUri()
                    .map(value -> uri.resolve(value))
                    .ifPresent(value -> statusResponse.setResultSetDataUri(value));
            log.debug(marker, "Resolved data uri is {}", statusResponse.getResultSetDataUri());
            // The prior status fields are copied before the response time is set, so a slow
            // response resets the rapid-return count that the next throttle calculation reads.
            statusResponse.setPriorStatusFields(lastStatus);
            statusResponse.setResponseTime(sentAt, receivedAt);

            // Inject the rapid response time threshold while polling.
            timeout.ifPresent(value -> statusResponse.setRapidResponseTimeThreshold(value * 1000L));

            response.close();
            return statusResponse;
        } catch (URISyntaxException e) {
            log.error(marker, "", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public CompletionStage<StatementStatus> waitForCompletion(Marker marker,
                                                             StatementStatus lastStatus,
                                                             CredentialsContext credentialsContext) {
        // Each round long-polls with block=true and recurses on the new status until it is
        // complete. Because the recursion goes through thenCompose, no thread waits between
        // rounds.
        return CompletableFuture.supplyAsync(() -> getStatusInternal(marker, lastStatus, credentialsContext,
                true, Optional.empty()), executor).thenCompose(status -> {
            if (status.isComplete()) {
                return CompletableFuture.completedFuture(status);
            } else {
                return waitForCompletion(marker, status, credentialsContext);
            }
        });
    }

    @Override
    public CompletionStage<ResultSetStructure> getResultSetStructure(Marker marker,
                                                                    StatementStatus lastStatus,
                                                                    CredentialsContext credentialsContext) {
        // The structure is reused when the status already holds it, which avoids a request; only
        // otherwise is it fetched on the executor.
        return CompletableFuture.completedFuture(lastStatus)
                .thenCompose(status -> {
                    if (status instanceof StatementStatusWithStructure) {
                        StatementStatusWithStructure withStructure = (StatementStatusWithStructure) status;
                        if (withStructure.getResultSetStructure().isPresent()) {
                            return CompletableFuture.completedFuture(withStructure.getResultSetStructure().get());
                        }
                    }
                    return CompletableFuture.supplyAsync(() ->
                            getResultSetStructureInternal(marker, lastStatus, credentialsContext), executor);
                });
    }

    private ResultSetStructure getResultSetStructureInternal(Marker marker, StatementStatus lastStatus,
                                                             CredentialsContext credentialsContext) {
        // This fails before any request is made when the status has no structure URI.
        final URI uri = lastStatus.getResultSetStructureUri().orElseThrow(()
                -> new QueryClientException("Result set structure URI is not present"));
        try {

            Response response = client.makeRequestAndWaitForResponse(
                    marker,
                    Utilities.prefix(uri, config.getPathPrefix()),
                    "GET",
                    lastStatus.getExtraHeaders(),
                    null,
                    null,
                    credentialsContext);

            log.info(marker, "queryResults response {}", response);

            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                throw handleError(response);
            }
            Status status = Status.fromStatusCode(response.getStatus());
            // Only 200 is accepted here, so a 202 that arrives while the structure is not yet
            // ready is reported as an error.
            if (status != Status.OK) {
                response.close();
                throw new QueryClientException("Unexpected status " + status);
            }

            response.bufferEntity();

            log.debug(marker, "Response: {}", StringTool.escapeForLogging(response.readEntity(String.class)));

            ResultSetStructure structure = response.readEntity(ResultSetStructure.class);
            response.close();
            return structure;
        } catch (URISyntaxException e) {
            log.error(marker, "", e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public CompletionStage<ResultSetData> getResultSetData(Marker marker, StatementStatus lastStatus,
                                                           CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() ->
                getResultSetDataInternal(marker, lastStatus, credentialsContext), executor);
    }

    private ResultSetData getResultSetDataInternal(Marker marker, StatementStatus lastStatus,
                                                   CredentialsContext credentialsContext) {
        final ResultSetData result = new ResultSetData();
        final URI uri;
        try {
            // The prefix is applied once, outside the range lambda, because the same URI is reused
            // for every chunk.
            uri = Utilities.prefix(lastStatus.getResultSetDataUri().orElseThrow(()
                    -> new QueryClientException("Result set data URI is not present")), config.getPathPrefix());
        } catch (URISyntaxException e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
        // The lambda is called once per chunk by the chunk supplier; each call copies the headers
        // so the Range header for one chunk never leaks into the status's shared map.
        final ByteRangeClient byteRangeClient = (start, end) -> {
            final Map<String, String> extraHeaders = new HashMap<>(lastStatus.getExtraHeaders());
            // HTTP byte ranges are inclusive at both ends; for example, start 0 and end 1023 asks
            // for 1024 bytes.
            extraHeaders.put("Range", String.format("bytes=%d-%d", start, end));
            Response response = client.makeRequestAndWaitForResponse(marker, uri, "GET", extraHeaders,
                    null, null, credentialsContext);
            if (response.getStatusInfo().getFamily() == Status.Family.SUCCESSFUL) {
                final Status status = Status.fromStatusCode(response.getStatus());
                // The content type is taken from the first successful chunk and kept for the rest.
                if (result.getContentType() == null) {
                    result.setContentType(response.getHeaderString("Content-Type"));
                }
                // A 200 means the server ignored the range and sent the whole body; the size then
                // comes from Content-Length, or stays null when that header is missing or not a
                // number.
                if (status == Status.OK) {
                    Long size = null;
                    String contentLengthHeader = response.getHeaderString("Content-Length");
                    try {
                        size = Long.parseLong(contentLengthHeader);
                    } catch (NumberFormatException e) {
                        log.warn(marker, "Unparsable content length: {}", contentLengthHeader);
                    }
                    return new ByteRangeClient.RangeResponse(response.readEntity(InputStream.class), size);
                } else if (status == Status.PARTIAL_CONTENT) {
                    return createRange(response);
                } else {
                    response.close();
                    throw new QueryClientException("Unexpected status " + status);
                }
            } else if (response.getStatus() == Status.REQUESTED_RANGE_NOT_SATISFIABLE.getStatusCode()) {
                // The range starts past the end of the data, which is how the chunk supplier
                // learns that all of it has been read.
                response.close();
                throw new ByteRangeClient.RangeNotSatisfiableException("Range starting at " + start + " is past the end of the data");
            } else {
                throw handleError(response);
            }
        };
        log.debug("Requesting results in chunks of {}", config.getRangeSize());
        // Every chunk has the same configured size, whatever its start offset.
        ResponseChunkSupplier.RangeSizeCalculator sizeCalc = start -> config.getRangeSize();
        // The data is fetched lazily as the returned stream is read, not within this method.
        result.setData(new ChainedInputStream(new ResponseChunkSupplier(config, byteRangeClient, sizeCalc,
                config.getRangeChunkQueueSize())));
        return result;
    }

    @Override
    public CompletionStage<Void> cancel(Marker marker, StatementStatus lastStatus,
                                        CredentialsContext credentialsContext) {
        return CompletableFuture.runAsync(() -> cancelInternal(marker, lastStatus, credentialsContext), executor);
    }

    private void cancelInternal(Marker marker, StatementStatus lastStatus,
                                CredentialsContext credentialsContext) {
        // A status without a cancel URI is a quiet no-op rather than an error, so the returned
        // future still completes normally.
        if (!lastStatus.getCancelUri().isPresent()) {
            // Without a cancel URI there is nothing to cancel.
            log.warn("Statement can no longer be cancelled, doing nothing for {}", lastStatus.getId());
            return;
        }

        try {
            final URI uri = Utilities.prefix(lastStatus.getCancelUri().orElseThrow(()
                    -> new QueryClientException("Cancel URI is not present")), config.getPathPrefix());

            // PUT with an empty text body requests the cancel; only a 200 counts as success.
            Response response = client.makeRequestAndWaitForResponse(marker, uri, "PUT", lastStatus.getExtraHeaders(),
                    EMPTY_ENTITY, null, credentialsContext);

            log.info(marker, "cancel response {}", response);
            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                throw handleError(response);
            }
            Status status = Status.fromStatusCode(response.getStatus());
            if (status != Status.OK) {
                response.close();
                throw new QueryClientException("Unexpected status " + status);
            }
            response.bufferEntity();
            log.debug(marker, "Response: {}", response.readEntity(String.class));
            response.close();
        } catch (URISyntaxException e) {
            log.error(marker, "Failed to build cancel URI", e);
            throw new RuntimeException("Failed to build cancel URI", e);
        }
    }

    /**
     * Creates a range response from a partial content response.
     *
     * <p>This method parses the Content-Range header as defined by RFC 7233, for example: {@code Content-Range:
     * bytes 0-30/201}.</p>
     *
     * @param response The response to get a range response from.
     * @return The correct range response.
     */
    private ByteRangeClient.RangeResponse createRange(Response response) {
        // Example Content-Range header: "bytes 0-30/201"
        String contentRangeHeader = response.getHeaderString("Content-Range");
        // A partial response is unusable without its range, so a missing or blank header is an
        // error.
        if (contentRangeHeader == null || contentRangeHeader.trim().isEmpty()) {
            throw new QueryClientException("Content-Range must be provided for a partial response");
        } else {
            contentRangeHeader = contentRangeHeader.trim();
        }
        String range;
        // Splitting into at most two pieces keeps the unit apart from the range; for example,
        // "bytes 0-30/201" gives "bytes" and "0-30/201".
        String[] unitAndRange = contentRangeHeader.split(" ", 2);
        // A header without a space, such as "0-30/201", is treated as a bare byte range.
        if (unitAndRange.length == 1) {
            // Compatibility for non-RFC 7233 headers
            log.warn("Content-Range is not RFC 7233 compliant, assuming unit is bytes for range: {}",
                    contentRangeHeader);
            range = unitAndRange[0];
        } else {
            String unit = unitAndRange[0].trim();
            if (!("bytes".equalsIgnoreCase(unit))) {
                throw new QueryClientException("Content-Range unit '" + unit + "' is not supported, " +
                        "only 'bytes' is supported: " + contentRangeHeader);
            }
            range = unitAndRange[1];
        }
        // "0-30/201" splits into 0, 30 and 201. A start or end that is itself negative would add
        // extra pieces and fail the count check below.
        String[] parts = range.split("[-/]", 3);
        if (parts.length != 3) {
            throw new QueryClientException("Range from Content-Range header could not be parsed, expecting " +
                    "start-end/size, was " + range + " (entire header value: " + contentRangeHeader + ")");
        }
        try {
            final long start = Long.parseLong(parts[0]);
            final long end = Long.parseLong(parts[1]);
            Long size = null;
            // A size of "*" means the total length is unknown, which is passed on as null.
            if (!("*".equals(parts[2]))) {
                size = Long.parseLong(parts[2]);
            }
            return new ByteRangeClient.RangeResponse(response.readEntity(InputStream.class), start, end, size);
        } catch (NumberFormatException e) {
            throw new QueryClientException("Content-Range values could not be parsed as numbers, expecting " +
                    "start-end/size, was " + contentRangeHeader, e);
        }
    }

    /**
     * Handles an error response.
     *
     * @param response the error response
     * @return the exception to throw
     */
    private QueryExecutionException handleError(Response response) {
        // We need to buffer the entity to avoid any potential case where we try to create a string from the entity
        // stream (for logging) after it has been used to create an object (parsing the error really).
        response.bufferEntity();

        // The string copy is kept so it can serve as the error message when the body does not
        // parse as an error object.
        final String errorResponseAsString = response.readEntity(String.class);
        log.debug("Error response: {}", errorResponseAsString);
        try {
            // A NullPointerException is caught too, since parsing may fail that way instead of
            // with a ProcessingException.
            ErrorResponse error = response.readEntity(ErrorResponse.class);
            return new QueryExecutionException(error, response.getStatus());
        } catch (ProcessingException | NullPointerException e) {
            // The body could not be parsed as an error object.
            String errorHeader = response.getHeaderString("Error");
            // Parsing falls back first to the Error header, then to the raw body text.
            if ((errorHeader != null) && !(errorHeader.trim().isEmpty())) {
                // An error header is present, we can use this as our error
                log.warn("Using obsolete Error header: {}", errorHeader);
                return new QueryExecutionException("Query unsuccessful: " + errorHeader, response.getStatus());
            } else {
                // There is no error header, just log what we got and continue as best as we can
                log.warn("Failed to parse error response, treating as a single string.", e);
                return new QueryExecutionException(errorResponseAsString,
                        response.getStatus());
            }
        } finally {
            // The response is always closed here, so callers must not touch it after calling
            // handleError.
            response.close();
        }
    }

    /**
     * Calculates the current throttle time.
     *
     * Any side effects introduced here cannot be guaranteed to be executed on each throttle so they should not be
     * relied upon.
     *
     * @param lastStatus The last status from a previous request, used to pull out the rapid return counter
     *
     * @return The sleep time to use for throttling this request
     */
    long calculateThrottleImplementation(StatementStatus lastStatus) {
        // (2^x * 40ms) + random jitter below 400ms
        Random random = ThreadLocalRandom.current();
        // The base wait doubles with each rapid return: 0 returns give 40 ms, 3 give 320 ms, and
        // 10 give 40960 ms before the cap.
        double pow = Math.pow(2, lastStatus.getRapidReturns()) * 40;
        int rand = random.nextInt(400);
        // Capping after the jitter is added means the result never exceeds 30000 ms; the double
        // also keeps large exponents from overflowing.
        long throttleTime = (long) Math.min(pow + (rand), 30000); // Cap throttle time at 30sec

        log.debug("{} rapid status returns, calculated throttling {} milliseconds.",
                lastStatus.getRapidReturns(),
                throttleTime);
        return throttleTime;
    }

    /**
     * Implementation for doing the standard version of throttling.
     *
     * In this case we just call {@link Thread#sleep(long)} for the number of milliseconds passed in.
     *
     * @param throttleTime The number of milliseconds to sleep for.
     */
    private void handleThrottleImplementation(long throttleTime) {
        try {
            // This blocks an executor thread for the whole throttle period.
            Thread.sleep(throttleTime);
        } catch (InterruptedException e) {
            log.error("Could not sleep for throttle duration: ", e);
            // The thread's interrupt flag is restored before the interrupt is rethrown as a
            // query exception.
            Thread.currentThread().interrupt();
            throw new QueryInterruptedException(e.getMessage(), e);
        }
    }

    /**
     * Replaces the current throttle calculation function.
     *
     * @param throttleCalculationFunction The calculation function to call when performing throttle calculation.
     */
    void setThrottleCalculation(Function<StatementStatus, Long> throttleCalculationFunction) {
        // Package-private so tests can swap in a predictable calculation.
        this.throttleCalculation = Objects.requireNonNull(throttleCalculationFunction);
    }

    /**
     * Replaces the current throttle action.
     *
     * @param throttleFunction The throttle action
     */
    void setHandleThrottle(Consumer<Long> throttleFunction) {
        // Package-private so tests can replace the sleep with an action that records the value.
        this.handleThrottle = Objects.requireNonNull(throttleFunction);
    }

    /**
     * Set the throttling configuration for this client.
     *
     * @param throttling The throttling value to set.
     */
    void setQueryClientConfigThrottling(boolean throttling) {
        // This changes the configuration object itself, which may be shared with other clients
        // built from it.
        this.config.setThrottleRequest(throttling);
    }

}
