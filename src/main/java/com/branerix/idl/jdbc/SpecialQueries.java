/*
 * Answers queries of one exact form, a select of every column from a schema-qualified table, by
 * building the result set inside the driver. The constructor registers one handler per canned
 * result set. Execute parses the schema and table from the text, compares them with each canned
 * table name, and attaches the matching handler's result set to the query. Text that is null or
 * does not match leaves the query unchanged.
 */
package com.branerix.idl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts and executes queries that can be answered by the driver directly. They are
 * returned to callers as if they came from the service.
 * <p>
 * All queries appear as a <code>select * from foo.bar</code> where these exist only in
 * the "driver schema".
 */
class SpecialQueries implements QueryExecutor {

	private static final Logger log = LoggerFactory.getLogger(SpecialQueries.class);

	static final String JDBC_DRIVER_SCHEMA_NAME = "datalake_jdbc_driver";

	/**
	 * Matching is case-sensitive with single spaces and an optional trailing semicolon. For
	 * example, "select * from datalake_jdbc_driver.x;" gives schema and table groups, while
	 * "SELECT * FROM a.b" or any where clause does not match.
	 */
	private static final Pattern SPECIAL_QUERY = Pattern
			.compile("^select \\* from (\\w+)\\.(\\w+);?$");

	private final AbstractConnection connection;

	private final Map<CannedResultSet, Handler> handlers = new HashMap<>();

	public SpecialQueries(AbstractConnection connection) {
		this.connection = Objects.requireNonNull(connection);

		handlers.put(CannedResultSet.CONNECTION_PROPERTIES,
				this::connectionProperties);
		handlers.put(CannedResultSet.BEAN_USAGE, this::beanUsage);

		log.trace("Special queries available for {}", String.join(" ",
				handlers.keySet().stream().map(CannedResultSet::getNamespacedTableName)
						.map(Object::toString).collect(Collectors.toList())));
	}

	@Override
	public Query execute(Query query) throws SQLException {
		String sql = query.getQuery();

		if (sql == null) {
			return query;
		}

		Matcher matcher = SPECIAL_QUERY.matcher(sql);

		if (!matcher.matches()) {
			return query;
		}

		String schema = matcher.group(1);
		String table = matcher.group(2);

		// Company and database stay null, so only canned names whose company and database are also
		// null can be equal to this one.
		NamespacedTableName queryName = new NamespacedTableName(null, null, schema, table);

		log.debug("Possible special query for {}", queryName);

		for (Map.Entry<CannedResultSet, Handler> entry : handlers.entrySet()) {
			CannedResultSet canned = entry.getKey();

			// Every matching handler runs. If several match, the last one in hash-map order
			// replaces the earlier result sets.
			if (canned.getNamespacedTableName().equals(queryName)) {
				Handler handler = entry.getValue();
				ResultSet rs = handler.get();
				log.debug("Created result set {} using {}", rs, handler);
				query.setResultSet(rs);
			}
		}

		return query;
	}

	private ResultSet connectionProperties() throws SQLException {
		Map<String, String> properties = connection.getConnectionProperties()
				.getAllPropertiesForLogging();
		// Rows are sorted by property key, so the output order does not depend on the map's
		// iteration order.
		String[][] values = properties.entrySet().stream()
				.sorted(Comparator.comparing(Map.Entry::getKey))
				.map(entry -> new String[] { entry.getKey(), entry.getValue() })
				.collect(Collectors.toList()).toArray(new String[0][0]);
		return CannedResultSet.CONNECTION_PROPERTIES.withData(values);
	}

	private ResultSet beanUsage() throws SQLException {
		// Rows are sorted by the class simple name after mapping, so two classes that share a
		// simple name keep stream order between them.
		String[][] values = connection.getBeans().getUsage().entrySet().stream()
				.map(entry -> new String[] { entry.getKey().getSimpleName(),
						String.valueOf(entry.getValue()) })
				.sorted(Comparator.comparing(pair -> pair[0]))
				.collect(Collectors.toList()).toArray(new String[0][0]);
		return CannedResultSet.BEAN_USAGE.withData(values);
	}

	/**
	 * Unlike Supplier, this interface lets the method references above throw SQLException.
	 */
	private interface Handler {
		ResultSet get() throws SQLException;
	}

}
