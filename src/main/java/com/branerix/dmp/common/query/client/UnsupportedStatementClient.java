package com.branerix.dmp.common.query.client;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Marker;

/**
 * {@link StatementClient} for the spot in time when we know the API isn't supported.
 *
 */
public class UnsupportedStatementClient implements StatementClient {

    /** Configuration context for the client */
    private final QueryClientConfiguration config;

    /**
     * Creates a new instance of the unsupported statement client.
     */
    public UnsupportedStatementClient() {
        // The default configuration serves here only to describe the client in the failure
        // message.
        this(new QueryClientConfiguration());
    }

    /**
     * Creates a new instance of the unsupported statement client.
     *
     * @param config The query client configuration used in the error message
     */
    public UnsupportedStatementClient(QueryClientConfiguration config) {
        this.config = Objects.requireNonNull(config);
    }

    @Override
    public CompletionStage<Duration> ping(Marker marker, CredentialsContext credentialsContext) {
        // Every operation except isSupported fails the same way, with an already-failed future and
        // not a thrown exception. Callers therefore see the error only when they join or attach a
        // stage.
        return fail();
    }

    @Override
    public CompletionStage<Boolean> isSupported(Marker marker, CredentialsContext credentialsContext) {
        // The one call that answers normally, so callers can find out the API is unavailable
        // without handling an exception.
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public CompletionStage<StatementStatus> submit(Marker marker, StatementSubmission request,
                                                  CredentialsContext credentialsContext) {
        return fail();
    }

    @Override
    public CompletionStage<StatementStatus> getStatus(Marker marker, StatementStatus lastStatus,
                                                      CredentialsContext credentialsContext) {
        return fail();
    }

    @Override
    public CompletionStage<StatementStatus> getStatus(Marker marker,
                                                      StatementStatus lastStatus,
                                                      int timeoutSeconds,
                                                      CredentialsContext credentialsContext) {
        return fail();
    }

    @Override
    public CompletionStage<StatementStatus> waitForCompletion(Marker marker, StatementStatus lastStatus,
                                                             CredentialsContext credentialsContext) {
        return fail();
    }

    @Override
    public CompletionStage<ResultSetStructure> getResultSetStructure(Marker marker, StatementStatus lastStatus,
                                                                     CredentialsContext credentialsContext) {
        return fail();
    }

    @Override
    public CompletionStage<ResultSetData> getResultSetData(Marker marker, StatementStatus lastStatus,
                                                           CredentialsContext credentialsContext) {
        return fail();
    }

    @Override
    public CompletionStage<Void> cancel(Marker marker, StatementStatus lastStatus,
                                        CredentialsContext credentialsContext) {
        return fail();
    }

    /**
     * Returns a failed future.
     *
     * @param <T> The type of the future.
     *
     * @return A failed future, completed exceptionally with {@link UnsupportedOperationException}
     */
    private <T> CompletionStage<T> fail() {
        // A new future is built for each call, so failures are never shared between callers.
        CompletableFuture<T> f = new CompletableFuture<>();
        // The message includes the configuration's string form, so it shows whatever that
        // representation exposes.
        f.completeExceptionally(new UnsupportedOperationException("Statement API is not available for configuration "
                + config));
        return f;
    }

}
