/*
 * Fetches two metadata resources over HTTP GET through a token-authenticating client: the JDBC
 * version, parsed from JSON, and the internal error definitions, returned as raw text. Each public
 * method hands a blocking private worker to an executor and returns a CompletionStage at once.
 * Each worker builds a path under the configured prefix, reads and logs the body, and returns null
 * when the status is not 2xx. Instances built without an executor share one static pool.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class TokenAuthenticationMetadataClient implements MetadataClient {

    /**
     * Static, so thread numbers keep rising across all instances that use the default pool.
     */
    private static final AtomicLong THREAD_COUNT = new AtomicLong();
    /**
     * Cached pool of daemon threads, so idle worker threads do not keep the JVM alive on exit.
     */
    private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.setName("statement-runner-" + THREAD_COUNT.incrementAndGet());
        return thread;
    });

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final QueryClientConfiguration config;
    private final TokenAuthenticatingClient client;
    private final Executor executor;

    /**
     * Falls back to a default configuration and the shared default executor.
     */
    public TokenAuthenticationMetadataClient(TokenAuthenticatingClient client) {
        this(new QueryClientConfiguration(), client);
    }

    public TokenAuthenticationMetadataClient(QueryClientConfiguration config, TokenAuthenticatingClient client) {
        this(config, client, DEFAULT_EXECUTOR);
    }

    /**
     * Null arguments fail here with NullPointerException instead of later on a worker thread.
     */
    public TokenAuthenticationMetadataClient(QueryClientConfiguration config, TokenAuthenticatingClient client, Executor executor) {
        this.config = Objects.requireNonNull(config);
        this.client = Objects.requireNonNull(client);
        this.executor = Objects.requireNonNull(executor);
    }

    @Override
    public CompletionStage<JdbcVersion> getJDBCVersion(Marker marker, CredentialsContext credentialsContext) {
        // Any exception thrown by the worker completes the returned stage exceptionally instead of
        // reaching the caller directly.
        return CompletableFuture.supplyAsync(() -> getJDBCVersionInternal(marker, credentialsContext), executor);
    }

    @Override
    public CompletionStage<String> getInternalErrorDefinitions(Marker marker, CredentialsContext credentialsContext) {
        return CompletableFuture.supplyAsync(() -> getInternalErrorDefinitionsInternal(marker, credentialsContext), executor);
    }

    private JdbcVersion getJDBCVersionInternal(Marker marker, CredentialsContext credentialsContext) {
        try {
            try (final Response response = client.makeRequestAndWaitForResponse(
                    marker,
                    Utilities.prefix(URI.create("metadata/jdbcVersion"), config.getPathPrefix()),
                    "GET",
                    null,
                    null,
                    null,
                    credentialsContext)) {
                // The body is read before the status check so that failed responses are also
                // logged.
                final String versionResponse = response.readEntity(String.class);
                log.info(marker, "jdbcVersion response {}", StringTool.escapeForLogging(response));
                log.debug(marker, "jdbcVersion response body {}", StringTool.escapeForLogging(versionResponse));
                // Non-2xx responses give null rather than an exception, so callers must handle a
                // null result.
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL){
                    return null;
                }
                // A body that cannot be mapped to JdbcVersion also gives null, which looks the
                // same as a failed status.
                try {
                    return new ObjectMapper()
                            .readValue(versionResponse, JdbcVersion.class);
                } catch (IOException ignored) {
                    return null;
                }
            }
        } catch (URISyntaxException e) {
            log.error("", e);
            // The checked exception is rethrown unchecked because the supplier lambda cannot throw
            // it, and it fails the returned stage.
            throw new RuntimeException(e);
        }

    }

    private String getInternalErrorDefinitionsInternal(Marker marker, CredentialsContext credentialsContext) {
        try {
            try (final Response response = client.makeRequestAndWaitForResponse(
                    marker,
                    Utilities.prefix(URI.create("metadata/internalErrorDefinitions"), config.getPathPrefix()),
                    "GET",
                    null,
                    null,
                    null,
                    credentialsContext)) {
                final String errorDefinitions = response.readEntity(String.class);
                log.debug(marker, "internalErrorDefinition response {}", StringTool.escapeForLogging(response));
                log.trace(marker, "internalErrorDefinition response body {}", StringTool.escapeForLogging(errorDefinitions));
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    return null;
                }

                // The text is returned as it came, with no parsing or validation.
                return errorDefinitions;
            }
        } catch (URISyntaxException e) {
            log.error("", e);
            throw new RuntimeException(e);
        }


    }
}
