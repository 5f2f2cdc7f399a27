package com.branerix.dmp.common.query.client;

import java.util.concurrent.CompletionStage;

import org.slf4j.Marker;

/**
 * Interface to allow for client support of some query service
 * metadata functions
 */
public interface MetadataClient {

    /**
     * Will attempt to request the version of the JDBC driver
     * available to download and whether or not an update is available.
     *
     * @param marker the marker to pass along to the logger
     * @param credentialsContext the context to use to determine which backend to use
     * @return The version and update availability of the JDBC driver
     */
    CompletionStage<JdbcVersion> getJDBCVersion(Marker marker, CredentialsContext credentialsContext);

    /**
     * Will attempt to request the internal backend error definitions from the backend.
     *
     * @param marker the marker to pass along to the logger
     * @param credentialsContext the context to use to determine which backend to use
     * @return The error definitions
     */
    CompletionStage<String> getInternalErrorDefinitions(Marker marker, CredentialsContext credentialsContext);
}
