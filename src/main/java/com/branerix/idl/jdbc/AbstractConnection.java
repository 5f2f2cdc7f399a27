/*
 * Implements the shared part of a JDBC Connection that concrete subclasses build on by supplying
 * internalCreateStatement, fetchMetadata and connectionTest. Each instance carries a random UUID
 * that is appended to its log lines and exception messages, and it holds the driver, the
 * connection properties, the statements it created, a set of enabled features, client info and a
 * chain of SQLWarnings. Most public methods call closeCheck first, which throws once close has run
 * unless the VIOLATE_JDBC_CONNECTION_CLOSE property says otherwise. Statements made by
 * createStatement are registered so that close() can close them all. isValid reaches the endpoint
 * through isAvailable and connectionTest, and unsupported operations either throw or add a warning
 * that getWarnings returns until clearWarnings.
 */
package com.branerix.idl.jdbc;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnection implements Connection {
    @Deprecated
    public static final String DEFAULT_SCHEMA_NAME = "default";

    /**
     * The logger is named after the runtime class, so entries from a subclass carry the subclass
     * name rather than AbstractConnection.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final UUID uuid;
    /**
     * Formatted once in the constructor as "(uuid=...)" and reused as a suffix in every log line
     * and exception message, so all output from one connection can be matched up.
     */
    private final String uuidForLogging;
    private final Driver driver;
    private final ConnectionProperties connectionProperties;
    // Statements created by this connection; they are closed together with it and can be removed through removeStatement.
    private final Set<AbstractStatement> statements = new HashSet<>();
    /**
     * Set to true only by close() and never reset; closeCheck reads it on every guarded call.
     */
    private boolean closed = false;
    /**
     * Starts empty, so every feature is disabled until enableFeature is called; being a set,
     * enabling the same feature twice has no extra effect.
     */
    private final Set<Feature> features = new HashSet<>();
    private final ClientInfo clientInfo = new ClientInfo();
    /**
     * Protected so subclasses can append their own warnings to the same chain that getWarnings
     * exposes.
     */
    protected final Warnings warnings = new Warnings();
    /**
     * Logged at info level by each no-op method, just before that method records its own
     * SQLWarning.
     */
    private static final String NOP_WARNING = "This is implemented as a no operation method, this call has no effect.";

    /**
     * The UUID is generated before the null checks, so the "instantiated" log line is written even
     * when a null driver or null properties then makes requireNonNull throw NullPointerException.
     */
    public AbstractConnection(Driver driver, ConnectionProperties connectionProperties) {
        uuid = UUID.randomUUID();
        uuidForLogging = String.format("(uuid=%s)", uuid);
        log.info("instantiated connection {}...", uuidForLogging);
        this.driver = Objects.requireNonNull(driver);
        this.connectionProperties = Objects.requireNonNull(connectionProperties);
        // Client info is seeded from the connection properties, and the warnings chain is handed
        // over so ClientInfo can record entries in it.
        clientInfo.setFrom(connectionProperties, warnings);
    }

    protected Driver getDriver() {
        return driver;
    }


    protected UUID getUuid() {
        return uuid;
    }

    protected String getUuidForLogging() {
        return uuidForLogging;
    }

    Driver.Beans getBeans() {
        return driver.getBeans();
    }

    Map<String, Map<String, String>> getProperties() {
        return driver.getProperties();
    }

    ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    String getTenantId() {
        return connectionProperties.getTenantId();
    }

    /**
     * Returns true only between an enableFeature call and a later disableFeature call for that
     * feature.
     */
    boolean isEnabled(Feature feature) {
        return features.contains(feature);
    }


    void enableFeature(Feature feature) {
        features.add(feature);
    }

    void disableFeature(Feature feature) {
        features.remove(feature);
    }

    /**
     * Only creates the statement; the public createStatement variants are the ones that register
     * it in the statements set.
     */
    protected abstract AbstractStatement internalCreateStatement();

    /**
     * Checks if the connection is closed before performing an action
     * @throws SQLException if the connection is closed
     */
    protected void closeCheck() throws SQLException{
        // The escape property is read again on every call rather than cached, so changing it
        // affects later checks.
        if (closed) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" lets the
            // call through while "yes", "1" or an absent key (default "false") leads to the
            // exception.
            boolean violateJdbcConnectionClose = Boolean.parseBoolean(
                    connectionProperties.getProperty(ConnectionProperty.VIOLATE_JDBC_CONNECTION_CLOSE, "false")
            );
            if(!violateJdbcConnectionClose){
                log.info("Operation called on a closed connection {}.", getUuidForLogging());
                throw new SQLException("This connection has been closed " + getUuidForLogging() + ".");
            }
            else{
                // In the permissive case this only logs and returns, so the caller goes on to run
                // its operation on the closed connection.
                log.warn(
                        "Allowing operation on a closed connection because {} is {} {}",
                        ConnectionProperty.VIOLATE_JDBC_CONNECTION_CLOSE.getKey(),
                        violateJdbcConnectionClose,
                        getUuidForLogging()
                );
            }
        }
    }

    /**
     * This method is meant to fetch any relevant metadata that might be needed when making calls to the data lake.
     */
    protected abstract void fetchMetadata();


    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        log.debug("unwrap({}) called... {}", iface, getUuidForLogging());
        // isWrapperFor checks assignability from the runtime class, so the cast below cannot fail;
        // for example unwrap(Connection.class) returns this connection.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap this instance to " + iface + ".  isWrapperFor is false for this interface " + getUuidForLogging() + ".");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        log.debug("isWrapperFor({}) called... {}", iface, getUuidForLogging());
        // Uses the runtime class, so the concrete subclass and any of its supertypes or interfaces
        // count as wrapped types.
        return iface.isAssignableFrom(getClass());
    }

    @Override
    public AbstractStatement createStatement() throws SQLException {
        log.debug("createStatement() called (connection {})...", getUuidForLogging());
        // Checking first means a closed connection never creates or registers a new statement.
        closeCheck();
        AbstractStatement stmt = internalCreateStatement();
        // The statement stays in the set until close() closes it or removeStatement takes it out.
        statements.add(stmt);
        return stmt;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException	{
        log.debug("prepareStatement({}) called... {}", sql, getUuidForLogging());
        closeCheck();
        // Delegates to the four-argument overload, which in this class throws
        // SQLFeatureNotSupportedException; getHoldability runs closeCheck again along the way.
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.getHoldability());
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException	{
        log.debug("prepareCall({}) called... {}", sql, getUuidForLogging());
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        log.debug("nativeSQL({}) called... {}", sql, getUuidForLogging());
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        log.debug("setAutoCommit() called... {}", getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        // The call returns normally; the added SQLWarning stays visible through getWarnings until
        // clearWarnings empties the chain.
        warnings.add(new SQLWarning("unsupported method \"setAutoCommit\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        log.debug("getAutoCommit() called... {}", getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"getAutoCommit\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
        // Always false, because setAutoCommit stores nothing.
        return false;
    }

    @Override
    public  void commit() throws SQLException {
        log.debug("commit() called... {}", getUuidForLogging());
        closeCheck();
        // Unlike the no-op setters, commit records no SQLWarning and only logs, while rollback()
        // below throws instead.
        log.warn("Commit is not implemented and exists only as a stub.");
    }

    @Override
    public void rollback() throws SQLException {
        log.debug("rollback() called... {}", getUuidForLogging());
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    /**
     * Removing a statement that is not registered leaves the set unchanged.
     */
    void removeStatement(AbstractStatement stmt) {
        statements.remove(stmt);
    }

    @Override
    public void close() throws SQLException {
        log.debug("close() called (connection {})...", getUuidForLogging());
        // A second close returns at once: no statements are touched and nothing is thrown.
        if (closed) {
            log.debug("already closed (connection {}).", getUuidForLogging());
            return;
        }
        SQLException oneExc = null;
        // Iterating a snapshot keeps the loop valid even if a statement's close removes it from
        // the set through removeStatement.
        for (AbstractStatement stmt : new ArrayList<>(statements)) {
            try {
                stmt.close();
            } catch(SQLException exc) {
                // put exception in the log, and throw exception at end
                log.error(String.format("could not close statement (connection %s)", getUuidForLogging()), exc);
                // Every statement is still attempted; only the last failure is kept for
                // rethrowing, and earlier ones appear only in the error log.
                oneExc = exc;
            }
        }
        // Clearing and marking closed happen even when some statement failed, so a later close()
        // returns early instead of retrying the failed one.
        statements.clear();
        closed = true;
        if (oneExc != null) {
            // Thrown after closed is set, so the caller receives the exception while the
            // connection already counts as closed.
            throw oneExc;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        log.debug("isClosed() called (connection {})...", getUuidForLogging());
        // No closeCheck here, so the state can still be queried after close().
        return closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        log.debug("isValid({}) called (connection {})...", timeout, getUuidForLogging());
        // A nonzero timeout is only logged; connectionTest runs without any time limit.
        if (timeout != 0) {
            log.warn("timeout is not supported for isValid {}", getUuidForLogging());
        }
        try {
            // Short-circuits: when the connection is closed, isAvailable is not called and no
            // endpoint call is made.
            return !isClosed() && isAvailable();
        } catch (Exception e) {
            throw new SQLException("Unable to determine if the connection is available " + getUuidForLogging() + ".", e);
        }
    }

    /**
     * This is a utility so that the connection implementors can log the IP for the given base URL
     * @param baseUrl the URL whose host is resolved
     * @return true if it able to retrieve an IP, false otherwise
     */
    protected boolean logBaseUrlAddress(String baseUrl) {
        // A diagnostic helper: it returns true only when DNS resolution of the URL's host yields
        // at least one address, and every other outcome gives false.
        URI dataLake;
        try {
            // A string such as "example" parses as a relative URI with no host, so it passes this
            // step and fails at the null-host check below.
            dataLake = new URI(baseUrl);
        } catch (URISyntaxException ex){
            log.debug("Unable to convert baseURl: {} to a URI.", baseUrl, ex);
            return false;
        } catch (NullPointerException ex) {
            log.debug("The provided baseUrl was null.", ex);
            return false;
        } catch (Exception ex) {
            log.debug("There was an unexpected exception when parsing the baseUrl", ex);
            return false;
        }
        if (dataLake.getHost() == null){
            log.debug("Invalid baseUrl {} has a null host.", baseUrl);
            return false;
        }

        // Collects either the resolved addresses or an explanatory message; the finally block logs
        // whichever it holds.
        ArrayList<String> dataLakeIPs = new ArrayList<>();
        boolean retrievedIP = false;
        try {
            InetAddress[] dnsResults = InetAddress.getAllByName(dataLake.getHost());
            for (InetAddress address:dnsResults) {
                dataLakeIPs.add(address.getHostAddress());
            }
            // An empty result adds the explanation and leaves retrievedIP false.
            if (dataLakeIPs.size() == 0) {
                dataLakeIPs.add("Unable to retrieve an IP for the host. This may be due to a complex network setup such as making calls behind a proxy or using split-horizon DNS.");
            } else {
                retrievedIP = true;
            }
        } catch (UnknownHostException ex) {
            dataLakeIPs.add("Unable to retrieve an IP, could not resolve the host. This may be due to a complex network setup such as making calls behind a proxy or using split-horizon DNS.");
            log.debug("Unable to retrieve IP for host {}.", dataLake.getHost(), ex);
            // retrievedIP is still false here, and the finally block runs before this return.
            return retrievedIP;
        } catch (Exception ex) {
            dataLakeIPs.add("Unable to retrieve an IP, we ran into an unexpected exception");
            log.debug("Something went wrong while retrieving the host IP for {}", dataLake.getHost(), ex);
            return retrievedIP;
        } finally {
            // Runs on the normal path and on both early returns, so the lookup outcome is logged
            // once in every case.
            log.debug("The IP address(es) for {} is/are: {}", dataLake.getHost(), dataLakeIPs);
        }
        return retrievedIP;
    }

    /**
     * A test on the connection to the endpoint. Implementors should make a call to the endpoint and throw
     * an exception if the connection is bad.
     */
    protected abstract void connectionTest();

    /**
     * Utilizes a connection test to check whether the endpoint can be reached.
     * @return true if connection was successful and false otherwise.
     */
    protected boolean isAvailable() {
        // Any exception from connectionTest, including a runtime one, becomes false with an error
        // log, so nothing from the test reaches isValid.
        try {
            connectionTest();
        } catch (Exception e) {
            // If this gets thrown we know the connection isn't available
            log.error(String.format("Connection is not available %s.", getUuidForLogging()), e);
            return false;
        }
        return true;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        log.debug("setReadOnly({}) called... {}", readOnly, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"setReadOnly\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        log.debug("isReadOnly() called... {}", getUuidForLogging());
        closeCheck();
        // Always true, independent of setReadOnly, which stores nothing.
        return true;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        log.debug("setCatalog({}) called... {}", catalog, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"setCatalog\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public String getCatalog() throws SQLException {
        log.debug("getCatalog() called... {}", getUuidForLogging());
        closeCheck();
        // Always null because setCatalog stores nothing.
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        log.debug("setTransactionIsolation({}) called... {}", level, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"setTransactionIsolation\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        log.debug("getTransactionIsolation() called... {}", getUuidForLogging());
        closeCheck();
        // Always TRANSACTION_NONE, whatever level was passed to setTransactionIsolation.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        log.debug("getWarnings() called... {}", getUuidForLogging());
        closeCheck();
        return warnings.getTop();
    }

    @Override
    public void clearWarnings() throws SQLException {
        log.debug("clearWarnings() called... {}", getUuidForLogging());
        closeCheck();
        warnings.clear();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        log.debug("createStatement({}, {}) called... {}", resultSetType, resultSetConcurrency, getUuidForLogging());
        closeCheck();
        try {
            // Only the pair (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) passes; for example
            // (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) is rejected.
            if (!((resultSetType == ResultSet.TYPE_FORWARD_ONLY) && (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY))) {
                throw new SQLException("The only supported combination of parameters is (ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY) " + getUuidForLogging() + ".");
            }
            AbstractStatement stmt = internalCreateStatement();
            statements.add(stmt);
            return stmt;
        } catch (final Exception ne) {
            // Also catches the rejection above and wraps it, so the caller gets an SQLException
            // whose cause holds the message; runtime exceptions from internalCreateStatement are
            // wrapped the same way, unlike in the no-argument createStatement.
            throw new SQLException(ne);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        log.debug("prepareStatement({}, {}, {}) called... {}", sql, resultSetType, resultSetConcurrency, getUuidForLogging());
        closeCheck();
        // Like the one-argument form, this ends in the four-argument overload.
        return prepareStatement(sql, resultSetType, resultSetConcurrency, this.getHoldability());
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        log.debug("prepareCall({}, {}, {}) called... {}", sql, resultSetType, resultSetConcurrency, getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Map<String,Class<?>> getTypeMap() throws SQLException {
        log.debug("getTypeMap() called... {}", getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTypeMap(Map<String,Class<?>> map) throws SQLException {
        log.debug("setTypeMap({}) called... {}", map, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"setTypeMap\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        log.debug("setHoldability({}) called... {}", holdability, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"setHoldability\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public int getHoldability() throws SQLException {
        log.debug("getHoldability() called... {}", getUuidForLogging());
        closeCheck();
        // Always HOLD_CURSORS_OVER_COMMIT; the prepareStatement overloads pass this value along as
        // their holdability.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        log.debug("setSavepoint() called... {}", getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        log.debug("setSavepoint({}) called... {}", name, getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        log.debug("rollback({}) called... {}", savepoint, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        // This Savepoint variant only records a warning, whereas rollback() throws; setSavepoint
        // also throws, so no Savepoint ever comes from this class.
        warnings.add(new SQLWarning("unsupported method \"rollback\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        log.debug("releaseSavepoint({}) called... {}", savepoint, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        warnings.add(new SQLWarning("unsupported method \"releaseSavepoint\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public AbstractStatement createStatement(int resultSetType, int resultSetConcurrency,
                                     int resultSetHoldability) throws SQLException {
        log.debug("createStatement({}, {}, {}) called... {}", resultSetType, resultSetConcurrency, resultSetHoldability, getUuidForLogging());
        closeCheck();
        // Throws for every argument combination, including the forward-only, read-only one that
        // the two-argument createStatement accepts.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                     int resultSetHoldability) throws SQLException {
        log.debug("prepareStatement({}, {}, {}) called... {}", sql, resultSetType, resultSetConcurrency, getUuidForLogging());
        closeCheck();
        // The one-, two- and three-argument prepareStatement overloads all end here.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                int resultSetHoldability) throws SQLException	{
        log.debug("prepareCall({}, {}, {}, {}) called... {}", sql, resultSetType, resultSetConcurrency, resultSetHoldability, getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        log.debug("prepareStatement({}, {}) called... {}", sql, autoGeneratedKeys, getUuidForLogging());
        closeCheck();
        // no return keys
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        log.debug("prepareStatement({}, {}) called... {}", sql, columnIndexes, getUuidForLogging());
        closeCheck();
        // no return keys
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        log.debug("prepareStatement({}, {}) called... {}", sql, columnNames, getUuidForLogging());
        closeCheck();
        // no return keys
        return prepareStatement(sql);
    }

    @Override
    public Clob createClob() throws SQLException {
        log.debug("createClob() called... {}", getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        log.debug("createBlob() called... {}", getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob createNClob() throws SQLException {
        log.debug("createNClob() called... {}", getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        log.debug("createSQLXML() called... {}", getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        log.debug("setClientInfo({}, {}) called... {}", name, value, getUuidForLogging());
        try {
            // setClientInfo may throw only SQLClientInfoException, so a closeCheck failure is
            // converted into one that marks the given name as REASON_UNKNOWN.
            closeCheck();
        } catch (final SQLException e) {
            final Map<String, ClientInfoStatus> failedProperties = new HashMap<>();
            failedProperties.put(name, ClientInfoStatus.REASON_UNKNOWN);
            throw new SQLClientInfoException(failedProperties, e);
        }
        // Passes the warnings chain along with the name and value, so ClientInfo can add entries
        // to it.
        clientInfo.set(name, value, warnings);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        log.debug("setClientInfo({}) called... {}", properties, getUuidForLogging());
        try {
            closeCheck();
        } catch (final SQLException e) {
            final Map<String, ClientInfoStatus> failedProperties = new HashMap<>();
            // A null Properties gives an empty failure map instead of a NullPointerException while
            // building the error.
            if (properties != null) {
                // stringPropertyNames includes keys from the default properties, so those are
                // reported as failed too.
                properties.stringPropertyNames().forEach(name -> failedProperties.put(name, ClientInfoStatus.REASON_UNKNOWN));
            }
            throw new SQLClientInfoException(failedProperties, e);
        }
        // The whole Properties object is handed to ClientInfo together with the warnings chain.
        clientInfo.set(properties, warnings);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        log.debug("getClientInfo({}) called... {}", name, getUuidForLogging());
        closeCheck();
        // The lookup is done entirely by ClientInfo, which was first filled in the constructor.
        return clientInfo.get(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        log.debug("getClientInfo() called... {}", getUuidForLogging());
        closeCheck();
        // The returned Properties object comes from ClientInfo.asProperties.
        return clientInfo.asProperties();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        log.debug("createArrayOf({}, {}) called... {}", typeName, elements, getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        log.debug("createStruct({}, {}) called... {}", typeName, attributes, getUuidForLogging());
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        log.debug("setSchema({}) called... {}", schema, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        // No schema is stored, so getSchema keeps returning null after this call.
        warnings.add(new SQLWarning("unsupported method \"setSchema\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public String getSchema() throws SQLException {
        log.debug("getSchema() called... {}", getUuidForLogging());
        closeCheck();
        // Always null because setSchema stores nothing.
        return null;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        log.debug("abort({}) called... {}", executor, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        // closed is not changed, so the connection stays usable after abort.
        warnings.add(new SQLWarning("unsupported method \"abort\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        log.debug("setNetworkTimeout({}, {}) called... {}", executor, milliseconds, getUuidForLogging());
        closeCheck();
        log.info(NOP_WARNING);
        // The timeout is not stored, and getNetworkTimeout below throws regardless of what was set
        // here.
        warnings.add(new SQLWarning("unsupported method \"setNetworkTimeout\" called," + " this is a no operation method and does nothing.", SqlState.WARNING.getState()));
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        log.debug("getNetworkTimeout() called... {}", getUuidForLogging());
        closeCheck();
        // Throws even after setNetworkTimeout was accepted without error.
        throw new SQLFeatureNotSupportedException();
    }
}
