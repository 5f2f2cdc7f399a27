package com.branerix.idl.jdbc;

import java.sql.SQLException;

/**
 * Thrown when a function is not supported by the driver. This extends the default
 * {@code SqlException} but beyond that it does nothing extra.
 */
public class SqlUnsupportedOperationException extends SQLException {

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1L;

}
