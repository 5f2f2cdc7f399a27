/*
 * Wraps a statement client and a metadata client as a JDBC connection to the transpiler service.
 * The constructor builds one CredentialsContext and one TranspilerQueryExecutor, and every
 * statement, prepared statement, ping and metadata call made through this connection uses that
 * same context. connectionTest pings the service and logs the round-trip time. fetchMetadata
 * checks for a newer driver version and refreshes the global error definitions, but it is
 * rate-limited by a static timestamp, so a refresh on one connection suppresses refreshes on every
 * other connection in the same class loader until the interval has passed.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.CredentialsContext;
import com.branerix.dmp.common.query.client.JdbcVersion;
import com.branerix.dmp.common.query.client.MetadataClient;
import com.branerix.dmp.common.query.client.StatementClient;
import com.branerix.dmp.common.query.client.internal.errors.InternalSystemErrors;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranspilerConnection extends AbstractConnection {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final StatementClient queryClient;
    private final MetadataClient metadataClient;
    private final CredentialsContext credentialsContext;
    private final TranspilerQueryExecutor queryExecutor;

    /**
     * Static, so one timestamp covers every connection in the class loader; it stays null until
     * the first fetchMetadata call, which makes that first call always proceed.
     */
    static final AtomicReference<Instant> lastMetadataUpdateCallTime = new AtomicReference<>();

    /** This duration is intended to aide in limiting the metadata calls. */
    final Duration metadataUpdateInterval;

    public TranspilerConnection(
            Driver driver,
            ConnectionProperties connectionProperties,
            StatementClient queryClient,
            MetadataClient metadataClient) {
        super(driver, connectionProperties);
        // Falls back to the property's default when the connection does not set it.
        final String metadataInterval = connectionProperties.getOptionalProperty(
                ConnectionProperty.METADATA_REFRESH_INTERVAL)
                .orElse(ConnectionProperty.METADATA_REFRESH_INTERVAL.getDefaultValue());
        // Expects ISO-8601 duration text such as "PT10M"; malformed text throws
        // DateTimeParseException out of the constructor, so the connection is never built.
        this.metadataUpdateInterval = Duration.parse(metadataInterval);
        this.queryClient = Objects.requireNonNull(queryClient);
        this.metadataClient = Objects.requireNonNull(metadataClient);
        this.credentialsContext = new CredentialsContext();
        // The executor gets the same context instance held in credentialsContext, so statements
        // and this connection's own ping and metadata calls share credential state.
        this.queryExecutor = new TranspilerQueryExecutor(queryClient, this.credentialsContext);
    }

    CredentialsContext getAuthenticationContext() {
        return credentialsContext;
    }

    @Override
    protected AbstractStatement internalCreateStatement() {
        return new TranspilerStatement(this, queryExecutor);
    }

    @Override
    protected void fetchMetadata() {

        // Example with a 5-minute interval: last call at 10:00 and now 10:03 gives a cutoff of
        // 09:58, which is not before 10:00, so the method skips; at 10:06 the cutoff is 10:01,
        // 10:00 is before it, and the fetch runs.
        final Instant lastCallTime = lastMetadataUpdateCallTime.get();

        // check if the metadata calls are under the min interval
        if (lastCallTime == null
                || lastCallTime.isBefore(Instant.now().minus(this.metadataUpdateInterval))) {
            // The timestamp is stored before the remote calls, so a call that then fails still
            // counts and blocks retries until the interval passes.
            lastMetadataUpdateCallTime.set(Instant.now());
        } else {
            log.debug("It has been less than {} since the last metadata calls, skipping",
                    this.metadataUpdateInterval);
            return;
        }

        // fetch down-level Version information
        JdbcVersion jdbcVersion = metadataClient
                .getJDBCVersion(null, credentialsContext)
                .toCompletableFuture()
                .join();
        // A null result only means the latest version is unknown; only an available update adds an
        // SQLWarning to this connection's warnings.
        if (jdbcVersion != null) {
            if (jdbcVersion.isUpdateAvailable()) {
                log.debug("This JDBC Version: {}, latest GA JDBC Version: {}",
                        getDriver().getVersionInfo().getDriverVersion(), jdbcVersion.getVersion());
                warnings.add(new SQLWarning(
                        String.format("A newer Compass JDBC Driver version (%s) is available.",
                                jdbcVersion.getVersion())));
            }
        } else {
            log.debug("Latest GA JDBC version could not be determined.");
        }

        // join blocks until the service answers; a failed future surfaces as an unchecked
        // CompletionException rather than an SQLException.
        String errs = metadataClient
                .getInternalErrorDefinitions(null, credentialsContext)
                .toCompletableFuture()
                .join();
        if (errs != null) {
            log.trace("Error definitions: {}", errs);
            // Replaces definitions held statically by InternalSystemErrors, so the update affects
            // all connections, not just this one.
            InternalSystemErrors.updateErrorDefinitions(errs);
        } else {
            log.debug("Could not update the DLS error definitions, continuing with the current definitions");
        }
    }

    @Override
    protected void connectionTest() {
        // Blocks on the ping; a failure propagates as an unchecked exception from join, so the
        // success log below is reached only after a reply.
        final Duration time = queryClient.ping(null, credentialsContext)
                .toCompletableFuture()
                .join();
        log.info("Connection test passed, took {} {}", time, getUuidForLogging());
        logBaseUrlAddress(credentialsContext.getBaseUrl());
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        log.debug("getMetaData() called (connection {})...", getUuidForLogging());
        // Rejects a closed connection before any metadata object is built.
        closeCheck();

        try {
            return new TranspilerDatabaseMetadata(getDriver(), this);
        } catch (Exception ne) {
            // Wraps any construction failure, checked or not, so callers see only SQLException.
            throw new SQLException(ne);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
                                              int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Builds the statement from the SQL text alone, sharing this connection's executor and
        // credential context.
        return new TranspilerPreparedStatement(this, this.queryExecutor, sql);
    }
}
