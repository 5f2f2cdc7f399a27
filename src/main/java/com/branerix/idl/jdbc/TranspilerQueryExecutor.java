/*
 * Runs one query through a StatementClient and attaches the outcome to the Query as a
 * TranspilerResultSet. It builds a StatementSubmission from the query text, the statement's row
 * limit, the parameters and the connection's client info. It then submits the request, waits for
 * completion, and fetches the result structure and the result data, blocking on each step in turn.
 * Once submission returns, the Query gets a cancel function that asks the service to cancel and
 * falls back to interrupting the executing thread. Interrupts and cancellations become
 * StatementCancelledException, and service errors become SQLException.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.CredentialsContext;
import com.branerix.dmp.common.query.client.QueryExecutionException;
import com.branerix.dmp.common.query.client.QueryInterruptedException;
import com.branerix.dmp.common.query.client.ResultSetData;
import com.branerix.dmp.common.query.client.ResultSetStructure;
import com.branerix.dmp.common.query.client.StatementClient;
import com.branerix.dmp.common.query.client.StatementStatus;
import com.branerix.dmp.common.query.client.StatementSubmission;
import com.branerix.dmp.common.query.client.StringTool;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TranspilerQueryExecutor implements QueryExecutor {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * The same client and credentials are passed to every submit, wait, fetch and cancel call this
	 * class makes.
	 */
	private final StatementClient transpiler;

	private final CredentialsContext authenticationContext;

	public TranspilerQueryExecutor(StatementClient transpiler, CredentialsContext authenticationContext) {
		this.transpiler = Objects.requireNonNull(transpiler);
		this.authenticationContext = Objects.requireNonNull(authenticationContext);
	}

	@Override
	public Query execute(final Query queryToExecute) throws SQLException {

		final String queryIdentifier = queryToExecute.getId();
		final AbstractStatement statement = queryToExecute.getOwner();
		final String query = queryToExecute.getQuery();
		final List<QueryParameter> parameters = queryToExecute.getParameters();
		log.info("Using {} with query_id {} to execute {} with parameters {}", transpiler, queryIdentifier, query,
				parameters);

		// use the transpiler to run the query
		StatementSubmission request = new StatementSubmission();
		request.setStatement(query);
		// A limit of zero or less leaves records empty, meaning no cap: getLargeMaxRows 500 sends
		// Optional.of(500L), while 0 sends Optional.empty().
		request.setRecords(Optional.of(statement.getLargeMaxRows()).filter(maxRows -> maxRows > 0));
		if (parameters != null) {
			// Parameters are added in list order, keyed by their type byte; a null list adds none.
			parameters.forEach(p -> request.getParameters().add(p.getType().byteVal(), p.getValue()));
		}

		// extract any client info to add to the request
		if (statement.getConnection() != null && statement.getConnection().getClientInfo() != null) {
			Properties clientInfo = statement.getConnection().getClientInfo();
			clientInfo.stringPropertyNames()
					.forEach(key -> request.getClientInfo().put(key, clientInfo.getProperty(key)));
			// The query id is put after the connection's properties are copied, so it replaces any
			// same-named property; nothing is sent when the connection or its client info is null.
			request.getClientInfo().put(ClientInfoName.QUERY_ID.getPropertyName(), queryIdentifier);
			log.debug("Client info for {}: {}", queryIdentifier, request.getClientInfo());
		}

		StatementStatus statementStatus = null;
		// Holds the status as soon as submission returns, so a cancel after an interrupt during
		// waitForCompletion can still target the service statement while statementStatus is null.
		AtomicReference<StatementStatus> initialStatus = new AtomicReference<>();

		// Captured here because the cancel function may run on another thread and needs this one
		// to interrupt its blocking get().
		final Thread executionThread = Thread.currentThread();
		try {
			try {
				statementStatus = transpiler.submit(null, request, authenticationContext).thenApply((status) -> {
					initialStatus.set(status);
					if (status != null) {
						log.info("Statement with local query ID \"{}\" received service query ID: \"{}\"", queryIdentifier,
								status.getId());
					} else {
						log.info("Statement status is null");
					}

					// The cancel function is installed only after the service has returned a
					// status for the submission.
					queryToExecute.setCancelFunction(() -> this.cancel(status, executionThread));
					return status;
				}).thenCompose((StatementStatus status) -> {
					return transpiler.waitForCompletion(null, status, authenticationContext);
				}).toCompletableFuture().get();

				// Checked between blocking steps; checkCancelled throws QueryInterruptedException,
				// which the outer handler turns into a cancel request plus
				// StatementCancelledException.
				checkCancelled(queryToExecute);

				final ResultSetStructure structure = transpiler
						.getResultSetStructure(null, statementStatus, authenticationContext).toCompletableFuture().get();
				checkCancelled(queryToExecute);

				final ResultSetData queryResult = transpiler
						.getResultSetData(null, statementStatus, authenticationContext).toCompletableFuture().get();

				checkCancelled(queryToExecute);
				final StringBasedResultSetOptions options = new StringBasedResultSetOptions()
						.withMaxRows(statement.getLargeMaxRows());

				// statementStatus is null when the wait stage yields null, so the service id is
				// left null instead of dereferencing it.
				String serviceQueryIdentifier = Optional.ofNullable(statementStatus).map(StatementStatus::getId)
						.orElse(null);
				queryToExecute.setResultSet(
						new TranspilerResultSet(queryIdentifier, serviceQueryIdentifier, options, structure, queryResult));
				return queryToExecute;

			} catch (ExecutionException e) {
				// unwrap so that the handlers below see the original failure
				if (e.getCause() instanceof QueryInterruptedException) {
					throw (QueryInterruptedException) e.getCause();
				} else if (e.getCause() instanceof QueryExecutionException) {
					throw (QueryExecutionException) e.getCause();
				} else {
					// Any other cause is wrapped with its own message, so the message fallback
					// below picks the cause's text, or "Unknown error" if it has none.
					throw new QueryExecutionException(Objects.toString(e.getCause().getMessage(), ""), e.getCause());
				}
			}
		} catch (QueryInterruptedException | InterruptedException e) {
			// If the interrupt came during the first get(), statementStatus is still null, so the
			// status captured in the submit callback is used; it can still be null if submission
			// never returned.
			cancel(Optional.ofNullable(statementStatus).orElse(initialStatus.get()), executionThread);
			throw new StatementCancelledException("Query has been cancelled.", e);
		} catch (QueryExecutionException e) {

			// Vendor code stays 0 when the message code is null or not an integer: "42" gives 42,
			// while "E42" logs a warning and keeps 0.
			int code = 0;
			try {
				if (e.getMessageCode() != null)
					code = Integer.parseInt(e.getMessageCode());
			} catch (NumberFormatException badCode) {
				log.warn("Unparsable message code: {}", e.getMessageCode(), e);
			}

			// Takes the first non-null, non-blank text among the suggested localized text, the
			// localized message and the message; e.g. a blank suggestion and "Table not found"
			// yield "Table not found".
			String message = Arrays
					.asList(e.getResponse().getSuggestedLocalizedText(), e.getLocalizedMessage(), e.getMessage())
					.stream().filter(Objects::nonNull).filter((String s) -> !s.trim().isEmpty()).findFirst()
					.orElse("Unknown error");

			throw new SQLException(message, null, code, e);
		}
	}

	/**
	 * Unchecked, so it can be thrown between steps; execute's outer handler treats it like a
	 * thread interrupt.
	 */
	private void checkCancelled(Query query) {
		if (query.isCancelled()) {
			throw new QueryInterruptedException("Query has been cancelled.");
		}
	}

	/**
	 * Used by both the Query's cancel function and execute's own handler; a failed cancel request
	 * interrupts the thread so that its pending get() throws InterruptedException.
	 */
	private void cancel(StatementStatus statement, Thread executingThread) {
		log.info("Requesting cancel of {} running on {}", StringTool.escapeForLogging(statement),
				StringTool.escapeForLogging(executingThread));
		try {
			transpiler.cancel(null, statement, authenticationContext);
		} catch (QueryExecutionException e) {
			log.warn("Request to cancel running query failed, attempting to interrupt statement.", e);
			executingThread.interrupt();
		}
	}
}
