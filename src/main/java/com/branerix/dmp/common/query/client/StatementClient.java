package com.branerix.dmp.common.query.client;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

import org.slf4j.Marker;

/**
 * Defines the interface for issuing queries to the server and requesting results.
 */
public interface StatementClient {
    CompletionStage<Duration> ping(Marker auditId, CredentialsContext credentialsContext);

    @Deprecated
    CompletionStage<Boolean> isSupported(Marker auditId, CredentialsContext credentialsContext);

    CompletionStage<StatementStatus> submit(Marker auditId, StatementSubmission submission, CredentialsContext credentialsContext);

    CompletionStage<StatementStatus> getStatus(Marker auditId, StatementStatus status, CredentialsContext credentialsContext);

    /*
     * timeout is in ms. It is not necessary for implementations to utilize the timeout value for getStatus.
     */
    CompletionStage<StatementStatus> getStatus(Marker auditId, StatementStatus status, int timeout, CredentialsContext credentialsContext);

    CompletionStage<StatementStatus> waitForCompletion(Marker auditId, StatementStatus status, CredentialsContext credentialsContext);

    CompletionStage<ResultSetStructure> getResultSetStructure(Marker auditId, StatementStatus status, CredentialsContext credentialsContext);

    /* A StatementStatus identifies a server-side result produced by executing a query.
     */
    CompletionStage<ResultSetData> getResultSetData(Marker auditId, StatementStatus status, CredentialsContext credentialsContext);

    CompletionStage<Void> cancel(Marker auditId, StatementStatus status, CredentialsContext credentialsContext);
}
