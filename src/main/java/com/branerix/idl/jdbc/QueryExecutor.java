package com.branerix.idl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Executes a query, attaching the resulting {@code ResultSet} to it.
 */
@FunctionalInterface
public interface QueryExecutor {

	/**
	 * Wraps the SQL in a new Query, lets the implementation attach a result set, and returns it.
	 * Returns null if nothing was attached.
	 */
	public default ResultSet execute(AbstractStatement statement, String sql,
			List<QueryParameter> parameters) throws SQLException {
		Query query = new Query(statement, sql, parameters);
		query = execute(query);
		return query.getResultSet();
	}

	public Query execute(Query query) throws SQLException;

}
