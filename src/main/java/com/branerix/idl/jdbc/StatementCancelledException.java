/*
 * Signals that a statement was cancelled, as an SQLException subtype that callers can catch apart
 * from other SQL errors. Each constructor passes its arguments unchanged to the matching
 * SQLException constructor and adds no state.
 */
package com.branerix.idl.jdbc;

import java.sql.SQLException;

/**
 * Thrown when a statement has been cancelled. This extends the default {@code SqlException}
 * but otherwise does nothing.
 */
public class StatementCancelledException extends SQLException {

	/** Serial version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the reason, state and cause null and the vendor code zero.
	 */
	public StatementCancelledException() {
		super();
	}

	public StatementCancelledException(String reason) {
		super(reason);
	}

	public StatementCancelledException(Throwable cause) {
		super(cause);
	}

	/**
	 * The state is the five-character SQL state string kept by the base class.
	 */
	public StatementCancelledException(String reason, String SQLState) {
		super(reason, SQLState);
	}

	public StatementCancelledException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public StatementCancelledException(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
	}

	public StatementCancelledException(String reason, String sqlState, Throwable cause) {
		super(reason, sqlState, cause);
	}

	public StatementCancelledException(String reason, String sqlState, int vendorCode,
			Throwable cause) {
		super(reason, sqlState, vendorCode, cause);
	}

}
