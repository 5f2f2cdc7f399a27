/*
 * Answers JDBC metadata questions for a result set whose columns arrive as ResultSetColumn objects
 * that carry their type names as text. The constructor copies the columns and resolves each type
 * name once into a parallel list of internal types, so every later per-column call is a lookup by
 * index. A null entry in that list marks an unknown type: most type-dependent methods then answer
 * as for a string column (VARCHAR, String class, precision 0), while getColumnTypeName reports the
 * raw name. Every per-column method checks the 1-based index first, directly or through column or
 * getColumnTypeEnum, so a bad index raises SQLException rather than an index error.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.ResultSetColumn;
import com.branerix.idc.sdk.model.transformer.DatatypeEnum;
import com.branerix.idc.sdk.model.transformer.FullyQualifiedType;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata of a result set whose values arrive as strings. Column types arrive as names: the names
 * of {@link DatatypeEnum} (in any case, such as "String" or "bigint") or of JDBC types (such as
 * "smallint"); a name that is neither leaves the column untyped, and it is read as a string.
 */
public class StringBasedResultSetMetaData implements ResultSetMetaData {
	private static final Logger log = LoggerFactory.getLogger(StringBasedResultSetMetaData.class);

	/**
	 * Shared by all instances and used only in toDatatype, to turn a JDBC type into an internal
	 * one.
	 */
	private static final TypeMapper TYPE_MAPPER = new TypeMapper();
	/**
	 * Java class that getColumnClassName reports for each internal type; filled once by the static
	 * block below and only read afterwards.
	 */
	private static final Map<DatatypeEnum, String> CLASS_NAMES = new EnumMap<>(DatatypeEnum.class);

	static {
		CLASS_NAMES.put(DatatypeEnum.String, String.class.getName());
		CLASS_NAMES.put(DatatypeEnum.Integer, Integer.class.getName());
		CLASS_NAMES.put(DatatypeEnum.BigInt, Long.class.getName());
		CLASS_NAMES.put(DatatypeEnum.Decimal, BigDecimal.class.getName());
		CLASS_NAMES.put(DatatypeEnum.Timestamp, Timestamp.class.getName());
		CLASS_NAMES.put(DatatypeEnum.Date, Date.class.getName());
		CLASS_NAMES.put(DatatypeEnum.Boolean, Boolean.class.getName());
	}

	private final List<ResultSetColumn> columns;
	/**
	 * types.get(i) is the resolved type of columns.get(i), or null when the name was not
	 * recognised; the constructor fills it from the copied list, so both lists have the same
	 * length and order.
	 */
	private final List<DatatypeEnum> types = new ArrayList<>();

	public StringBasedResultSetMetaData(List<ResultSetColumn> columns) {
		// Copying first means later changes to the caller's list cannot shift the columns out of
		// step with types, and the unmodifiable wrapper keeps getColumns read-only.
		this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
		for (ResultSetColumn column : this.columns) {
			types.add(toDatatype(column.getType()));
		}
	}

	/**
	 * Tries the internal names first, then the JDBC names. For "smallint", findByName rejects the
	 * name, the JDBC lookup finds SMALLINT and the mapper converts it; a name that neither step
	 * accepts yields null.
	 */
	private static DatatypeEnum toDatatype(String typeName) {
		if (typeName == null) {
			return null;
		}
		try {
			return DatatypeEnum.findByName(typeName);
		} catch (IllegalArgumentException notInternal) {
			try {
				// Only this lookup trims and upper-cases, because JDBCType.valueOf needs the exact
				// constant name; Locale.ROOT keeps the result from depending on the default
				// locale. An IllegalArgumentException from either valueOf or the mapper lands in
				// the catch below.
				return TYPE_MAPPER.toInternalType(JDBCType.valueOf(typeName.trim().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException unknown) {
				log.debug("Column type {} is not known, reading it as a string", typeName);
				// Returning null instead of throwing means an unknown type never stops the
				// metadata from being built.
				return null;
			}
		}
	}

	public List<ResultSetColumn> getColumns() {
		return columns;
	}

	/**
	 * @throws SQLException unless the index is between 1 and the number of columns
	 */
	public void validateColumnIndex(int column) throws SQLException {
		// With three columns, only 1, 2 and 3 pass; 0 and 4 both throw.
		if (column < 1 || column > columns.size()) {
			throw new SQLException("Invalid column index " + column + ", there are " + columns.size() + " columns");
		}
	}

	private ResultSetColumn column(int column) throws SQLException {
		validateColumnIndex(column);
		// JDBC column numbers start at 1, while the list starts at 0.
		return columns.get(column - 1);
	}

	/**
	 * @return the internal type of the column, or null if its type is not known
	 */
	public DatatypeEnum getColumnTypeEnum(int column) throws SQLException {
		validateColumnIndex(column);
		return types.get(column - 1);
	}

	@Override
	public int getColumnCount() throws SQLException {
		return columns.size();
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		validateColumnIndex(column);
		return false;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		// Only String columns report case sensitivity; an unknown type (null) gives false.
		return getColumnTypeEnum(column) == DatatypeEnum.String;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		validateColumnIndex(column);
		return true;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		validateColumnIndex(column);
		return false;
	}

	@Override
	public int isNullable(int column) throws SQLException {
		validateColumnIndex(column);
		// The nullability is reported as unknown for every valid column.
		return columnNullableUnknown;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		DatatypeEnum type = getColumnTypeEnum(column);
		// An unknown type counts as unsigned; otherwise the enum decides.
		return type != null && type.isSigned();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		// Same figure as the precision, so 0 for types without a fixed length.
		return getPrecision(column);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		ResultSetColumn resultSetColumn = column(column);
		// The label prefers the alias and falls back to the column name when no alias was given.
		return resultSetColumn.getAlias() != null ? resultSetColumn.getAlias() : resultSetColumn.getName();
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return column(column).getName();
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return column(column).getSchema();
	}

	/**
	 * @return the fixed length of the column's type, or 0 where it has none
	 */
	@Override
	public int getPrecision(int column) throws SQLException {
		DatatypeEnum type = getColumnTypeEnum(column);
		return type == null ? 0 : type.staticLength();
	}

	/**
	 * @return the scale the column declares; if it declares none, the default decimal scale for a
	 *         decimal column and 0 for any other
	 */
	@Override
	public int getScale(int column) throws SQLException {
		// A declared scale wins, even 0. With none declared, a Decimal column gives
		// DEFAULT_DECIMAL_SCALE and a BigInt or unknown column gives 0.
		Integer scale = column(column).getScale();
		if (scale == null) {
			return getColumnTypeEnum(column) == DatatypeEnum.Decimal ? FullyQualifiedType.DEFAULT_DECIMAL_SCALE : 0;
		}
		return scale;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return column(column).getTable();
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		validateColumnIndex(column);
		// The empty string, not null, for every valid column.
		return "";
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		DatatypeEnum type = getColumnTypeEnum(column);
		// Unknown types are reported as VARCHAR, in line with reading them as strings.
		return type == null ? Types.VARCHAR : type.jdbcVal();
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		DatatypeEnum type = getColumnTypeEnum(column);
		// For an unknown type the name is passed through exactly as the column gave it.
		return type == null ? column(column).getType() : type.sqlName();
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		validateColumnIndex(column);
		return true;
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		validateColumnIndex(column);
		return false;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		validateColumnIndex(column);
		return false;
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		// getOrDefault sends a null type, and any type the static block did not register, to
		// String.
		return CLASS_NAMES.getOrDefault(getColumnTypeEnum(column), String.class.getName());
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this class, its supertypes and its interfaces qualify:
		// unwrap(ResultSetMetaData.class) returns this object, and any other class raises
		// SQLException.
		if (isWrapperFor(iface)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// A null interface gives false rather than a NullPointerException.
		return iface != null && iface.isInstance(this);
	}

	@Override
	public String toString() {
		return "StringBasedResultSetMetaData " + columns;
	}
}
