/*
 * Holds a company, database, schema and table name as one value whose equality and hash cover all
 * four fields, while its text form shows only schema and table. The inner namespace object reads
 * the schema of the instance that created it.
 */
package com.branerix.idl.jdbc;

import java.util.Objects;

/**
 * A tableName (schema + tableName) with easy access to the namespace (database + company).
 */
class NamespacedTableName {

	private final String companyId;

	private final String databaseName;

	private final String schema;

	private final String table;

	public NamespacedTableName(String companyId, String databaseName, String schema,
			String table) {
		this.companyId = companyId;
		this.databaseName = databaseName;
		this.schema = schema;
		this.table = table;
	}

	public String getTableName() {
		return table;
	}

	public Namespace getNamespace() {
		return new Namespace();
	}

	@Override
	public int hashCode() {
		return Objects.hash(companyId, databaseName, schema, table);
	}

	@Override
	public boolean equals(Object obj) {
		// A name built with null company and database equals only names whose company and database
		// are also null.
		if (obj == null || !(obj instanceof NamespacedTableName)) {
			return false;
		}
		NamespacedTableName other = (NamespacedTableName) obj;
		return Objects.equals(companyId, other.companyId) && Objects.equals(databaseName, other.databaseName)
				&& Objects.equals(schema, other.schema) && Objects.equals(table, other.table);
	}

	@Override
	public String toString() {
		return schema + "." + table;
	}

	class Namespace {

		public String getSchemaName() {
			return schema;
		}

	}

}
