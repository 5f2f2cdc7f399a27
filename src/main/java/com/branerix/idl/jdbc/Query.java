package com.branerix.idl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents a single query which is submitted to the services with a result set of some
 * type (usually a paginated result set).
 */
class Query {

	private final AbstractStatement owner;

	private final String id;

	private final Instant created;

	private final Optional<Duration> timeout;

	private final Thread creationThread;

	private final String query;

	private final List<QueryParameter> parameters;

	/**
	 * The result set dynamically created when the query was executed.
	 */
	private volatile ResultSet resultSet;

	/**
	 * Set true when the query is cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Records that cancelFunction has run, so repeated cancel calls invoke it at most once.
	 */
	private volatile boolean cancelInvoked;

	/**
	 * Called to cancel a running query immediately if no {@code ResultSet} has been
	 * created. If the {@code resultSet} is present this is completely inert.
	 */
	private volatile Runnable cancelFunction;

	public Query(AbstractStatement statement, String query,
			List<QueryParameter> parameters) {
		owner = Objects.requireNonNull(statement);
		this.query = query;

		// Parameters are copied into an unmodifiable list. Later changes to the caller's list are
		// not seen, and null becomes empty.
		List<QueryParameter> mutableParameters = new ArrayList<>();

		if (parameters != null) {
			mutableParameters.addAll(parameters);
		}

		this.parameters = Collections.unmodifiableList(mutableParameters);

		created = Instant.now();

		// Reuse the ResultSet id since they should be unique.
		this.id = TranspilerResultSet.ID_GENERATOR.get();

		Optional<Duration> timeout = Optional.empty();

		try {
			// Zero or negative seconds mean no timeout and leave the Optional empty. A
			// SQLException from the statement is treated the same way.
			int seconds = statement.getQueryTimeout();

			if (seconds > 0) {
				timeout = Optional.of(Duration.ofSeconds(seconds));
			}
		} catch (SQLException e) {
			// Don't care about it, not going to replace the timeout value (empty).
		}

		this.timeout = timeout;
		this.creationThread = Thread.currentThread();
	}

	public AbstractStatement getOwner() {
		return owner;
	}

	public String getId() {
		return id;
	}

	public Instant getCreated() {
		return created;
	}

	public Optional<Duration> getTimeout() {
		return timeout;
	}

	public Thread getCreationThread() {
		return creationThread;
	}

	public String getQuery() {
		return query;
	}

	public List<QueryParameter> getParameters() {
		return parameters;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public Query withResultSet(ResultSet resultSet) {
		setResultSet(resultSet);
		return this;
	}

	/**
	 * Synchronized so that concurrent cancels cannot both run the cancel function. cancelled is
	 * set first, so isCancelled reports true even when a result set exists.
	 */
	public synchronized void cancel() {
		cancelled = true;

		// Once a result set is attached, the cancel function is never run.
		if (resultSet != null) {
			return;
		}

		// We make sure the cancel function is ready to run and hasn't already been run.
		Runnable function = getCancelFunction();

		if (function != null && !cancelInvoked) {
			function.run();
			// Set only after run returns; if the function throws, a later cancel tries it again.
			cancelInvoked = true;
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public Runnable getCancelFunction() {
		return cancelFunction;
	}

	public void setCancelFunction(Runnable cancelFunction) {
		this.cancelFunction = cancelFunction;
	}

	@Override
	public String toString() {
		return String.format("%s [id=%s, created=%s, resultSet=%s, cancelled=%s]",
				getClass().getSimpleName(), getId(), getCreated(), getResultSet(),
				isCancelled());
	}

}
