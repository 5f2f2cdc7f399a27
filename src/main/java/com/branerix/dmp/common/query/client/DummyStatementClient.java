/*
 * Imitates a statement client for testing by answering every call with fixed or generated data
 * instead of running statements. submit invents a random id. getStatus and waitForCompletion turn
 * any status into one with result URIs and a ten-column structure. getResultSetData returns a
 * small CSV whose header matches those columns. No state is kept between calls, so any status with
 * an id works with any method.
 */
package com.branerix.dmp.common.query.client;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * This is a dummy Statement client that returns a series of fixed values for testing purposes
 */
public class DummyStatementClient implements StatementClient {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public CompletionStage<Duration> ping(Marker marker, CredentialsContext credentialsContext) {
        // Reports a zero round-trip time since nothing is contacted.
        return CompletableFuture.completedFuture(Duration.ZERO);
    }

    @Override
    public CompletionStage<Boolean> isSupported(Marker marker, CredentialsContext credentialsContext) {
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletionStage<StatementStatus> submit(Marker marker, StatementSubmission request, CredentialsContext credentialsContext) {
        log.info(marker, "Returning dummy statement status instead of executing {}", request);
        // A random UUID makes each submission distinct; the location is a relative URI such as
        // "statement/<id>".
        String id = UUID.randomUUID().toString();
        StatementStatus status = new StatementStatus(id, URI.create("statement/" + id));
        return CompletableFuture.completedFuture(status);
    }

    @Override
    public CompletionStage<StatementStatus> getStatus(Marker marker, StatementStatus lastStatus, CredentialsContext credentialsContext) {
        // Delegates with a timeout of 0; the overload it calls does not use the timeout.
        return getStatus(marker, lastStatus, 0, credentialsContext);
    }

    @Override
    public CompletionStage<StatementStatus> getStatus(Marker marker, StatementStatus lastStatus, int timeoutSeconds, CredentialsContext credentialsContext) {
        log.info(marker, "Returning dummy statement status");
        // Builds a new status from the last status's id and location, leaving the caller's object
        // unchanged.
        StatementStatusWithStructure status = new StatementStatusWithStructure(lastStatus.getId(), lastStatus.getLocation());
        // Result URIs are derived from the id; for example id "abc" gives "resultSetStructure/abc"
        // and "resultSetData/abc".
        status.setResultSetStructureUri(URI.create("resultSetStructure/" + lastStatus.getId()));
        status.setResultSetDataUri(URI.create("resultSetData/" + lastStatus.getId()));
        ResultSetStructure structure = new ResultSetStructure();
        status.setResultSetStructure(structure);
        // These ten columns follow the same order as in getResultSetStructure and in the CSV
        // header of getResultSetData, where the fields are listed by position.
        structure.getColumns().add(new ResultSetColumn("schema1", "table1", "field1", "field1", "String"));
        structure.getColumns().add(new ResultSetColumn("schema2", "table2", "field2", "field2", "String"));
        structure.getColumns().add(new ResultSetColumn("schema3", "table3", "field3", "field3", "String"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "smallint_field", "smallint_field", "smallint"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "integer_field", "integer_field", "integer"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "bigint_field", "bigint_field", "bigint"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "decimal_field", "decimal_field", "decimal"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "timestamp_field", "timestamp_field", "timestamp"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "date_field", "date_field", "date"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "boolean_field", "boolean_field", "boolean"));
        return CompletableFuture.completedFuture(status);
    }

    @Override
    public CompletionStage<StatementStatus> waitForCompletion(Marker marker, StatementStatus lastStatus, CredentialsContext credentialsContext) {
        return CompletableFuture.runAsync(() -> {
            // nextInt(1000) yields 0 to 999, so the delay is 500 to 1499 ms, imitating a statement
            // that takes time.
            int delay = (new Random()).nextInt(1000) + 500;
            log.info("Returning dummy results for {} after sleeping for {} ms", lastStatus.getId(), delay);
            // An interrupt only ends the sleep early; the status is still produced afterwards.
            try { Thread.sleep(delay); } catch(InterruptedException e) { }
        }).thenCompose((v) -> getStatus(marker, lastStatus, credentialsContext));
    }

    @Override
    public CompletionStage<ResultSetStructure> getResultSetStructure(Marker marker, StatementStatus lastStatus, CredentialsContext credentialsContext) {
        log.info("Returning dummy result set structure");
        // Builds the same ten columns as getStatus, as a new structure on each call.
        ResultSetStructure structure = new ResultSetStructure();
        structure.getColumns().add(new ResultSetColumn("schema1", "table1", "field1", "field1", "String"));
        structure.getColumns().add(new ResultSetColumn("schema2", "table2", "field2", "field2", "String"));
        structure.getColumns().add(new ResultSetColumn("schema3", "table3", "field3", "field3", "String"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "smallint_field", "smallint_field", "smallint"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "integer_field", "integer_field", "integer"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "bigint_field", "bigint_field", "bigint"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "decimal_field", "decimal_field", "decimal"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "timestamp_field", "timestamp_field", "timestamp"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "date_field", "date_field", "date"));
        structure.getColumns().add(new ResultSetColumn("schema", "table", "boolean_field", "boolean_field", "boolean"));
        return CompletableFuture.completedFuture(structure);
    }

    @Override
    public CompletionStage<ResultSetData> getResultSetData(Marker marker, StatementStatus lastStatus, CredentialsContext credentialsContext) {
        ResultSetData result = new ResultSetData();
        // The content type marks the stream as CSV to be decoded as UTF-8.
        result.setContentType("text/csv; charset=UTF-8");
        List<String> lines = new ArrayList<>();
        // The header row names the ten columns in structure order; each of the two data rows gives
        // one value per column.
        lines.add("field1,field2,field3,smallint_field,integer_field,bigint_field,decimal_field,timestamp_field,date_field,boolean_field");
        lines.add("value1,123,2018-01-01 08:00:00,1234,1234567,9876543210,123456.789,2018-08-18 12:34:56.789,2018-07-14,true");
        lines.add("value1,value2,value3,1234567890,1234567890,1234567890,1234567890.123,2018-08-18 12:34:56.789,2018-08-24,false");
        // Lines are joined with "\n" with no trailing newline, then wrapped in an in-memory
        // stream.
        result.setData(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletionStage<Void> cancel(Marker marker, StatementStatus lastStatus, CredentialsContext credentialsContext) {
        // Cancel completes at once with a null value since nothing is running.
        return CompletableFuture.completedFuture(null);
    }
}
