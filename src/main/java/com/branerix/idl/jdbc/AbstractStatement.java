/*
 * A base JDBC Statement that runs read queries only: executeQuery first offers the SQL to
 * SpecialQueries and falls back to the subclass's QueryExecutor when no result set came back. The
 * current Query lives in an AtomicReference, and setCurrentQuery swaps it, cancelling and closing
 * the result set of a replaced query whose id differs. Most public methods begin with closeCheck,
 * so they fail after close. close clears the current query, deregisters the statement from its
 * connection and sets the closed flag. Unsupported setters record an SQLWarning instead of
 * failing, while update, batch and generated-key calls throw.
 */
package com.branerix.idl.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStatement implements Statement {

	/**
	 * Created per instance with getClass(), so log lines carry the concrete subclass's name.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Logged at info by every no-op setter, alongside that setter's own SQLWarning.
	 */
	private static final String NOP_WARNING = "This is implemented as a no operation method, this call has no effect.";

	/**
	 * A random id per statement, written into log lines so calls on one statement can be matched
	 * up.
	 */
	private final UUID guid;
	private final AbstractConnection connection;
	/**
	 * Held as a long so setMaxRows and setLargeMaxRows share one value; it starts at 0.
	 */
	private long maxRows;
	private boolean isCloseOnCompletion = false;
	/**
	 * Collects warnings for getWarnings; it is emptied at the start of each executeQuery.
	 */
	private final Warnings warnings = new Warnings();
	/**
	 * Set once by close and never reset; closeCheck reads it.
	 */
	private boolean closed = false;
	private final SpecialQueries specialQueries;
	/**
	 * Holds the query whose result set getResultSet returns; cancel reads it with get while
	 * executeQuery or close may be swapping it.
	 */
	private AtomicReference<Query> currentQuery = new AtomicReference<>();

	public AbstractStatement(AbstractConnection connection) {
		guid = UUID.randomUUID();
		log.info("instantiated statement (guid={})...", guid);
		this.connection = Objects.requireNonNull(connection);
		// Each statement gets its own SpecialQueries over the same connection.
		this.specialQueries = new SpecialQueries(connection);
	}

	AbstractConnection getInternalConnection() {
		return connection;
	}

	UUID getGuid() {
		return guid;
	}

	Driver.Beans getBeans() {
		return connection.getBeans();
	}

	Map<String, Map<String, String>> getProperties() {
		return connection.getProperties();
	}

	ConnectionProperties getConnectionProperties() {
		return connection.getConnectionProperties();
	}

	String getTenantId() {
		return connection.getTenantId();
	}

	Map<String, String> getFeatureFlagMap() {
		// Returns the "feature.flag" section of the connection's property map, or null when that
		// section is absent.
		return getProperties().get("feature.flag");
	}

	/**
	 * getAndSet swaps atomically, and the old query is cleaned up only when it is non-null and its
	 * id differs from the new one's. For example, replacing id "a" with another query of id "a"
	 * keeps it running, while replacing it with null cancels it and closes its result set.
	 */
	void setCurrentQuery(Query query) throws SQLException {
		Query oldQuery = currentQuery.getAndSet(query);

		String oldId = Optional.ofNullable(oldQuery).map(Query::getId).orElse(null);
		String newId = Optional.ofNullable(query).map(Query::getId).orElse(null);
		if (oldQuery != null && !Objects.equals(oldId, newId)) {
			log.debug("Cleaning up {} due to its replacement by {}", oldQuery, query);
			// The old query is cancelled before its result set is closed.
			oldQuery.cancel();
			ResultSet oldResultSet = oldQuery.getResultSet();
			if (oldResultSet != null) {
				log.debug("Closing previous ResultSet {}", oldResultSet);
				oldResultSet.close();
			}
		}
	}

	/**
	 * Subclasses supply the executor used when SpecialQueries leaves the query without a result
	 * set.
	 */
	protected abstract QueryExecutor getQueryExecutor();

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		log.trace("unwrap({}) called...", iface);
		closeCheck();
		// Unwrapping succeeds only for a type this object's runtime class is assignable to.
		if (isWrapperFor(iface)) {
			return iface.cast(this);
		} else {
			throw new SQLException("Cannot unwrap this instance to " + iface + ".  isWrapperFor is false for this interface.");
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		log.trace("isWrapperFor({}) called...", iface);
		closeCheck();
		return iface.isAssignableFrom(getClass());
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		log.debug("executeQuery({}) called (statement guid={})...", sql, guid);
		closeCheck();
		clearWarnings();
		try {
			Query query = new Query(this, sql, null);

			// clean up any existing result set from an unclosed open result
			setCurrentQuery(query);
			// SpecialQueries gets the first chance; if it leaves a result set on the query, the
			// executor is skipped.
			query = specialQueries.execute(query);
			if (query.getResultSet() == null) {
				QueryExecutor executor = getQueryExecutor();
				query = executor.execute(query);
			}


			// Stores the executed query. If it keeps the id of the one stored above, nothing is
			// cancelled; if its id differs, the earlier one is cancelled and its result set
			// closed.
			setCurrentQuery(query);

			// The SQLException that closeCheck throws here is caught by the Exception handler
			// below, logged at error level and rethrown unchanged.
			if (isClosed()) {
				setCurrentQuery(null); // if someone closed our statement, clear the cached Query, then fail the closed check
				closeCheck();
			}

			return getResultSet();
		} catch (StatementCancelledException e) {
			log.info("Statement has been cancelled.", e);
			throw e;
		} catch (Exception exc) {
			log.error("Exception occurred while executing user-defined SQL query", exc);
			if (exc instanceof SQLException) {
				throw (SQLException)exc;
			} else {
				throw new SQLException(exc);
			}
		} catch (Throwable t) {
			log.error("Throwable occurred while executing user-defined SQL query", t);
			throw new SQLException(t);
		} finally {
			// Because this runs in finally, every exit path, whether success, cancellation or
			// failure, returns with the thread's interrupt flag cleared.
			Thread.interrupted(); // clear the interrupted flag of this thread
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		log.debug("executeUpdate({}) called...", sql);
		closeCheck();
		throw new SqlUnsupportedOperationException();
	}

	/**
	 * The guard used by most public methods; it throws once close has set the flag.
	 */
	void closeCheck() throws SQLException {
		if (closed) {
			log.info("Operation called on a closed statement");
			throw new SQLException("This statement has been closed.");
		}
	}

	@Override
	public void close() throws SQLException {
		log.debug("close() called (statement guid={})...", guid);
		// A repeated close is a no-op and does not throw.
		if (closed) {
			log.debug("already closed (statement guid={}).", guid);
			return;
		}
		// The finally block deregisters the statement and marks it closed even when closing the
		// old result set fails; that failure is logged and rethrown.
		try {
			setCurrentQuery(null);
		} catch (Exception exc) {
			log.error("error closing result set", exc);
			throw exc;
		} finally {
			connection.removeStatement(this);
			closed = true;
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		log.debug("getMaxFieldSize() called...");
		closeCheck();
		// "0 means no limit"
		return 0;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		log.debug("setMaxFieldSize({}) called...", max);
		closeCheck();
		log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"setMaxFieldSize\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public int getMaxRows() throws SQLException {
		log.debug("getMaxRows() called...");
		closeCheck();
		// The value is clamped to fit an int. For example, a stored 3000000000 comes back here as
		// 2147483647, while getLargeMaxRows returns it in full.
		return maxRows > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)maxRows;
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		log.debug("getLargeMaxRows() called...");
		closeCheck();
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		log.debug("setMaxRows({}) called...", max);
		closeCheck();
		// Negative limits are rejected, and zero is accepted and stored.
		if (max < 0) {
			throw new SQLException("maxRows cannot be less than zero");
		}
		this.maxRows = max;
	}

	@Override
	public void setLargeMaxRows(long max) throws SQLException {
		log.debug("setLargeMaxRows({}) called...", max);
		closeCheck();
		if (max < 0) {
			throw new SQLException("maxRows cannot be less than zero");
		}
		this.maxRows = max;
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		log.debug("setEscapeProcessing({}) called...", enable);
		closeCheck();
		log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"setEscapeProcessing\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		log.trace("getQueryTimeout() called...");
		closeCheck();
		// 0 means no limit
		return 0;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		log.debug("setQueryTimeout({}) called...", seconds);
		closeCheck();
        log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"setQueryTimeout\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public void cancel() throws SQLException {
		log.debug("cancel() called...");
		closeCheck();
		// Cancels without clearing the reference, so getResultSet still returns the cancelled
		// query's result set.
		Query query = currentQuery.get();
		if (query != null) {
			log.info("Cancelling {}", query);
			query.cancel();
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		log.debug("getWarnings() called...");
		closeCheck();
		return warnings.getTop();
	}

	@Override
	public void clearWarnings() throws SQLException {
		log.debug("clearWarnings() called... {}", guid);
		closeCheck();
		this.warnings.clear();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
        log.debug("setCursorName({}) called...", name);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Always returns true, because executeQuery either yields a result set or throws.
	 */
	@Override
	public boolean execute(String sql) throws SQLException {
		log.debug("execute({}) called...", sql);
		executeQuery(sql);
		return true;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		log.debug("getResultSet() called...");
		return Optional.ofNullable(currentQuery.get())
			.map(Query::getResultSet)
			.orElse(null);
	}

	@Override
	public int getUpdateCount() throws SQLException {
		log.debug("getUpdateCount() called...");
		closeCheck();
		// -1 tells JDBC callers the current result is a result set or there are no more results,
		// not an update count.
		return -1;
	}

	/**
	 * Closes the current result set and reports that no further results follow. The query stays
	 * stored in currentQuery.
	 */
	@Override
	public boolean getMoreResults() throws SQLException {
		log.debug("getMoreResults() called...");
		closeCheck();
		ResultSet resultSet = getResultSet();
		if (resultSet != null) {
			resultSet.close();
		}
		return false;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		log.debug("setFetchDirection({}) called...", direction);
		closeCheck();
		log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"setFetchDirection\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public int getFetchDirection() throws SQLException {
		log.debug("getFetchDirection() called...");
		closeCheck();
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		log.debug("setFetchSize({}) called...", rows);
		closeCheck();
		log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"setFetchSize\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public int getFetchSize() throws SQLException {
		log.debug("getFetchSize() called...");
		closeCheck();
		return 0;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
        log.info("getResultSetConcurrency() called...");
		closeCheck();
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getResultSetType() throws SQLException {
        log.info("getResultSetType() called...");
		closeCheck();
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		closeCheck();
		throw new SqlUnsupportedOperationException();
	}

	@Override
	public void clearBatch() throws SQLException {
		closeCheck();
		log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"clearBatch\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public int[] executeBatch() throws SQLException, SQLTimeoutException {
		closeCheck();
		throw new SqlUnsupportedOperationException();
	}

	@Override
	public Connection getConnection() throws SQLException {
		log.debug("getConnection() called...");
		closeCheck();
		return this.connection;
	}

	/**
	 * Unlike getMoreResults(), this ignores the current flag and closes nothing.
	 */
	@Override
	public boolean getMoreResults(int current) throws SQLException {
		closeCheck();
		return false;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		closeCheck();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		closeCheck();
		// Holdability is taken from the owning connection.
		return this.connection.getHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		log.debug("isClosed() called (statement guid={})...", guid);
		// Callable after close without throwing.
		return closed;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		log.debug("setPoolable({}) called...", poolable);
		closeCheck();
		log.info(NOP_WARNING);
		warnings.add(new SQLWarning(
				"unsupported method \"setPoolable\" called, this is a no operation method and does nothing.",
				SqlState.WARNING.getState()));
	}

	@Override
	public boolean isPoolable() throws SQLException {
		log.debug("isPoolable() called...");
		closeCheck();
		return false;
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		log.debug("closeOnCompletion() called...");
		closeCheck();
		this.isCloseOnCompletion = true;
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		log.debug("isCloseOnCompletion() called...");
		closeCheck();
		return this.isCloseOnCompletion;
	}
}
