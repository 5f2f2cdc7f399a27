package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.ResultSetColumn;
import com.branerix.idc.sdk.model.transformer.DatatypeEnum;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Fixed column layouts for driver-built result sets, each bound to a table name under its schema;
 * every column is typed as a string, so values are supplied as text.
 */
enum CannedResultSet
{
    /**
     * Uses its own schema rather than the data lake schema, so these rows are reported under a
     * separate namespace.
     */
    CONNECTION_PROPERTIES                   (table(SpecialQueries.JDBC_DRIVER_SCHEMA_NAME, "CONNECTION_PROPERTY")
        .addColumn("NAME")
        .addColumn("VALUE")
    ),
    BEAN_USAGE                              (table(SpecialQueries.JDBC_DRIVER_SCHEMA_NAME, "BEAN_USAGE")
        .addColumn("CLASS")
        .addColumn("NUMBER_REQUESTED")
    ),
    /**
     * Column order matters: rows passed to withData are read positionally against this list, so
     * inserting or reordering a column shifts every value.
     */
    CROSS_REFERENCES 						(table("CROSS_REFERENCES")
        .addColumn("PKTABLE_CAT")			//	catalog of the primary key table
        .addColumn("PKTABLE_SCHEM")			//	schema of the primary key table
        .addColumn("PKTABLE_NAME")			//	name of the primary key table
        .addColumn("PKCOLUMN_NAME")			//	primary key column name
        .addColumn("FKTABLE_CAT")			//	catalog of the foreign key table
        .addColumn("FKTABLE_SCHEM")			//	schema of the foreign key table
        .addColumn("FKTABLE_NAME")			//	name of the foreign key table
        .addColumn("FKCOLUMN_NAME")			//	foreign key column name
        .addColumn("KEY_SEQ")				//	sequence number (starting at 1) within FK
        .addColumn("UPDATE_RULE")			//	what to do when PK is updated
        .addColumn("DELETE_RULE")			//	what to do when PK is deleted
        .addColumn("FK_NAME")				//	foreign key name
        .addColumn("PK_NAME")				//	primary key name
        .addColumn("DEFERRABILITY")			//	can FK evaluation be deferred?
    ),
    IMPORTED_KEYS 							(table("IMPORTED_KEYS")
        .addColumn("PKTABLE_CAT")
        .addColumn("PKTABLE_SCHEM")
        .addColumn("PKTABLE_NAME")
        .addColumn("PKCOLUMN_NAME")
        .addColumn("FKTABLE_CAT")
        .addColumn("FKTABLE_SCHEM")
        .addColumn("FKTABLE_NAME")
        .addColumn("FKCOLUMN_NAME")
        .addColumn("KEY_SEQ")
        .addColumn("UPDATE_RULE")
        .addColumn("DELETE_RULE")
        .addColumn("FK_NAME")
        .addColumn("PK_NAME")
        .addColumn("DEFERRABILITY")
    ),
    EXPORTED_KEYS 			                (table("EXPORTED_KEYS")
        .addColumn("PKTABLE_CAT")
        .addColumn("PKTABLE_SCHEM")
        .addColumn("PKTABLE_NAME")
        .addColumn("PKCOLUMN_NAME")
        .addColumn("FKTABLE_CAT")
        .addColumn("FKTABLE_SCHEM")
        .addColumn("FKTABLE_NAME")
        .addColumn("FKCOLUMN_NAME")
        .addColumn("KEY_SEQ")
        .addColumn("UPDATE_RULE")
        .addColumn("DELETE_RULE")
        .addColumn("FK_NAME")
        .addColumn("PK_NAME")
        .addColumn("DEFERRABILITY")
    ),
    PRIMARY_KEYS 			                (table("PRIMARY_KEYS")
        .addColumn("TABLE_CAT")			    //	table catalog (may be null)
        .addColumn("TABLE_SCHEM")			//	table schema (may be null)
        .addColumn("TABLE_NAME")			//	table name
        .addColumn("COLUMN_NAME")			//	column name
        .addColumn("KEY_SEQ")				//	sequence number within primary key( a value of 1 represents the first column of the primary key, a value of 2 would represent the second column within the primary key).
        .addColumn("PK_NAME")				//	primary key name (may be null)
    ),
	CATALOGS 								(table("CATALOGS")
        .addColumn("TABLE_CAT")
    ),
    SCHEMAS 								(table("SCHEMAS")
        .addColumn("TABLE_SCHEM")
        .addColumn("TABLE_CATALOG")
    ),
    TABLES 									(table("TABLES")
        .addColumn("TABLE_CAT")				//	may be null
        .addColumn("TABLE_SCHEM")			//	may be null
        .addColumn("TABLE_NAME")
        .addColumn("TABLE_TYPE")
        .addColumn("REMARKS")
        .addColumn("TYPE_CAT")				//	may be null
        .addColumn("TYPE_SCHEM")			//	may be null
        .addColumn("TYPE_NAME")				//	may be null
        .addColumn("SELF_REFERENCING_COL_NAME")	//	may be null
        .addColumn("REF_GENERATION")		//	may be null
    ),
    TABLE_TYPES 							(table("TABLE_TYPES")
        .addColumn("TABLE_TYPE")
    ),
    /**
     * Twenty-four columns; each row supplied for this set must carry its values in this exact
     * order.
     */
    COLUMNS 								(table("COLUMNS")
		.addColumn("TABLE_CAT") 			//	may be null
		.addColumn("TABLE_SCHEM") 			//	may be null
		.addColumn("TABLE_NAME")
		.addColumn("COLUMN_NAME")
		.addColumn("DATA_TYPE")
		.addColumn("TYPE_NAME")
		.addColumn("COLUMN_SIZE")
		.addColumn("BUFFER_LENGTH")
		.addColumn("DECIMAL_DIGITS")
		.addColumn("NUM_PREC_RADIX")
		.addColumn("NULLABLE")
		.addColumn("REMARKS") 				//	may be null
		.addColumn("COLUMN_DEF") 			//	may be null
		.addColumn("SQL_DATA_TYPE") 		//	unused according to javadoc
		.addColumn("SQL_DATETIME_SUB") 		//	unused according to javadoc
		.addColumn("CHAR_OCTET_LENGTH")
		.addColumn("ORDINAL_POSITION")
		.addColumn("IS_NULLABLE")
		.addColumn("SCOPE_CATALOG") 		//	may be null
		.addColumn("SCOPE_SCHEMA") 			//	may be null
		.addColumn("SCOPE_TABLE") 			//	may be null
		.addColumn("SOURCE_DATA_TYPE") 		//	may be null
		.addColumn("IS_AUTOINCREMENT")
		.addColumn("IS_GENERATEDCOLUMN")
	),
    CLIENT_INFO_PROPERTIES                  (table("CLIENT_INFO_PROPERTIES")
        .addColumn("NAME")
        .addColumn("MAX_LEN")
        .addColumn("DEFAULT_VALUE")
        .addColumn("DESCRIPTION")
    );

    public static final String DATA_LAKE_SCHEMA = "INFOR_DATA_LAKE";
	private NamespacedTableName namespacedTableName; 
	private List<ResultSetColumn> columns;

	CannedResultSet(Builder builder)
	{
		this.namespacedTableName = builder.namespacedTableName;
		// The builder's list is wrapped, not copied, but the builder is discarded after
		// construction, so the column list cannot change later.
		this.columns = Collections.unmodifiableList(builder.columns);
	}
	
	public NamespacedTableName getNamespacedTableName() {
		return namespacedTableName;
	}
	
	public List<ResultSetColumn> getColumns() 
	{
		return columns;
	}
	
	/**
	 * A zero-row array still yields full column metadata, so callers can inspect columns of an
	 * empty answer.
	 */
	public ResultSet emptyResultSet() {
        return withData(new String[0][]);
	}

    public ResultSet withData(String[][] data) 
    {
        return withData(new ArrayRowSupplier(data));
    }
	
	public ResultSet withData(List<String[]> data) 
    {
        return withData(new ListRowSupplier(data));
	}
	
	/**
	 * Metadata is rebuilt on every call; the column list itself is shared across all result sets
	 * of this constant.
	 */
	ResultSet withData(Supplier<String[]> rowSupplier)
    {
		StringBasedResultSetMetaData metadata = new StringBasedResultSetMetaData(getColumns());
        return new StringBasedResultSet(StringBasedResultSetOptions.DEFAULT_OPTIONS, rowSupplier, metadata);
	}

    /**
     * Unqualified names default to the data lake schema.
     */
    private static Builder table(String name) 
    {
        return table(DATA_LAKE_SCHEMA, name);
    }
	
	private static Builder table(String schema, String name) 
    {
		return new Builder().withName(schema, name);
	}
	
	/**
	 * Not used by any constant here.
	 */
	private static Builder table(NamespacedTableName name) 
    {
		return new Builder().withName(name);
	}

	private static class Builder {
		private NamespacedTableName namespacedTableName;
		private List<ResultSetColumn> columns = new ArrayList<>();

		/**
		 * Leaves the schema null; addColumn would then need a namespace from NamespacedTableName
		 * even without a schema.
		 */
		Builder withName(String tableName)
        {
			this.namespacedTableName = new NamespacedTableName(null, null, null, tableName);
			return this;
		}
		
		Builder withName(String schemaId, String tableName)
        {
			this.namespacedTableName = new NamespacedTableName(null, null, schemaId, tableName);
			return this;
		}

	    Builder withName(NamespacedTableName name)
        {
			this.namespacedTableName = name;
			return this;
		}

		/**
		 * withName must be called before this, since the column captures the schema and table name
		 * at the moment it is added; renaming afterwards does not update earlier columns.
		 */
		Builder addColumn(String name) 
        {
			// Name and label are both set to the same value.
			columns.add(new ResultSetColumn(namespacedTableName.getNamespace().getSchemaName(), namespacedTableName.getTableName(), name, name, DatatypeEnum.String.name()));
			return this;
		}
	}
}
