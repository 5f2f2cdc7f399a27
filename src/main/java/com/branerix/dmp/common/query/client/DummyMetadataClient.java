/*
 * Stands in for a metadata client by returning fixed values without contacting any service: a JDBC
 * version chosen at construction and a constant error-definition string.
 */
package com.branerix.dmp.common.query.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Marker;

/**
 * Dummy version of the MetadataClient
 */
public class DummyMetadataClient implements MetadataClient {

    private final JdbcVersion jdbcVersion;

    public DummyMetadataClient() {
        // With the no-argument constructor, getJDBCVersion completes with null.
        this.jdbcVersion = null;
    }

    public DummyMetadataClient(JdbcVersion jdbcVersion){
        this.jdbcVersion = jdbcVersion;
    }
    @Override
    public CompletionStage<JdbcVersion> getJDBCVersion(Marker marker, CredentialsContext credentialsContext) {
        // supplyAsync runs the supplier on the common ForkJoinPool, so completion is asynchronous
        // even though the value is fixed.
        return CompletableFuture.supplyAsync(() -> jdbcVersion);
    }

    @Override
    public CompletionStage<String> getInternalErrorDefinitions(Marker marker, CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> "{613: true, 612: false}");
    }
}
