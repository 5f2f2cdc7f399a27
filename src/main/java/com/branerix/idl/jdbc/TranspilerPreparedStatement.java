/*
 * Implements a JDBC PreparedStatement on top of TranspilerStatement, where each parameter is
 * stored as a pair of DatatypeEnum type and string text in a positional list. Typed setters turn
 * Java values into that text: numbers in plain decimal form, dates and instants in ISO-8601, and
 * streams and readers read fully into strings. executeQuery wraps the fixed SQL and the list into
 * a Query, passes it to the statement's query executor, and returns the result set. Parameters
 * stay set across executions until they are overwritten or cleared. Updates, batches, binary data,
 * LOBs, refs, arrays, row ids, XML and metadata all throw.
 */
package com.branerix.idl.jdbc;

import com.branerix.idc.sdk.model.transformer.DatatypeEnum;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranspilerPreparedStatement extends TranspilerStatement implements PreparedStatement {
    private static final Logger log = LoggerFactory.getLogger(TranspilerPreparedStatement.class);

    /**
     * Each call builds a new exception, so every throw carries its own stack trace. The SQL-string
     * overloads at the end of the class throw it without calling closeCheck, so they fail the same
     * way on an open or a closed statement.
     */
    private static final Supplier<SQLException> CANNOT_PROVIDE_SQL_STATEMENT = () -> new SQLException(
            "Per JDBC 4.2 section 13.2.4: If any of the PreparedStatement execute methods is called with an SQL string as a parameter, a SQLException is thrown.");


    /**
     * Fixed at construction. Every execution reuses this text; only the parameters change between
     * runs.
     */
    private final String sql;
    /**
     * Holds 1-based JDBC parameter N at list index N-1. Gaps are filled with String-typed nulls by
     * setParameter.
     */
    private final List<QueryParameter> parameters = new ArrayList<>();
    /**
     * Taken from the connection's beans through getOrAdd, with TypeMapper::new supplied as the
     * factory. setNull and the setObject overloads use it to map JDBC types and pick converters.
     */
    private final TypeMapper typeMapper;

    public TranspilerPreparedStatement(TranspilerConnection connection, TranspilerQueryExecutor executor, String sql) {
        super(connection, executor);

        this.sql = sql;
        this.typeMapper = connection.getBeans().getOrAdd(TypeMapper.class, TypeMapper::new);
    }

    /**
     * Converts the 1-based JDBC index to a list slot and pads the list so the slot exists. For
     * example, on an empty list, setParameter(3, ...) adds three String-typed null placeholders at
     * indexes 0 to 2, then replaces index 2. Indexes 1 and 2 stay as untyped nulls unless they are
     * set later. An index of 0 or less gives listIndex -1, which skips the loop and makes List.set
     * throw IndexOutOfBoundsException.
     */
    private void setParameter(int parameterIndex, DatatypeEnum type, String value) {
        final int listIndex = parameterIndex - 1;

        while (parameters.size() <= listIndex) {
            parameters.add(new QueryParameter(DatatypeEnum.String, null));
        }
        parameters.set(listIndex, new QueryParameter(type, value));
    }

    /**
     * Returns a read-only view over the live list, so later setter calls show through it. Callers
     * cannot change parameters through it.
     */
    List<QueryParameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    TypeMapper getTypeMapper() {
        return typeMapper;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        log.debug("executeQuery()");
        closeCheck();
        clearWarnings();

        // The Query receives the live parameters list, and the SQL is never rewritten here, so
        // placeholder handling happens inside Query or the executor.
        final Query query = new Query(this, sql, parameters);
        // The new query is made current before execution, then replaced by whatever the executor
        // returns. getResultSet is read only after that second call.
        setCurrentQuery(query);
        setCurrentQuery(getQueryExecutor().execute(query));
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException {
        log.debug("executeUpdate()");
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        log.debug("setNull({}, {})", parameterIndex, sqlType);
        closeCheck();
        // The int code is mapped by the TypeMapper, so a typed null keeps the internal type for
        // that JDBC type rather than defaulting to String.
        setParameter(parameterIndex, typeMapper.toInternalType(sqlType), null);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        log.debug("setBoolean({}, {})", parameterIndex, x);
        closeCheck();
        setParameter(parameterIndex, DatatypeEnum.Boolean, String.valueOf(x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        log.debug("setByte({}, {})", parameterIndex, x);
        closeCheck();
        // byte and short widen to int and share the Integer type. Only setLong uses BigInt.
        setParameter(parameterIndex, DatatypeEnum.Integer, String.valueOf(x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        log.debug("setShort({}, {})", parameterIndex, x);
        closeCheck();
        setParameter(parameterIndex, DatatypeEnum.Integer, String.valueOf(x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        log.debug("setInt({}, {})", parameterIndex, x);
        closeCheck();
        setParameter(parameterIndex, DatatypeEnum.Integer, String.valueOf(x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        log.debug("setLong({}, {})", parameterIndex, x);
        closeCheck();
        setParameter(parameterIndex, DatatypeEnum.BigInt, String.valueOf(x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        log.debug("setFloat({}, {})", parameterIndex, x);
        closeCheck();
        // The float's own decimal text is used, so 0.1f is sent as "0.1". NaN or infinity throws
        // NumberFormatException.
        setParameter(parameterIndex, DatatypeEnum.Decimal, new BigDecimal(Float.toString(x)).toPlainString());
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        log.debug("setDouble({}, {})", parameterIndex, x);
        closeCheck();
        // BigDecimal.valueOf takes the double's shortest decimal text, so 0.1 becomes "0.1" and
        // not its binary expansion. toPlainString removes exponents, so 1e20 is sent as
        // "100000000000000000000". NaN and infinity throw NumberFormatException.
        setParameter(parameterIndex, DatatypeEnum.Decimal, BigDecimal.valueOf(x).toPlainString());
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        log.debug("setBigDecimal({}, {})", parameterIndex, x);
        closeCheck();
        // Plain form keeps trailing scale but drops exponent notation. new BigDecimal("1E+3") is
        // sent as "1000", and 1.50 stays "1.50".
        setParameter(parameterIndex, DatatypeEnum.Decimal, x == null ? null : x.toPlainString());
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        log.debug("setString({}, {})", parameterIndex, x);
        closeCheck();
        setParameter(parameterIndex, DatatypeEnum.String, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        log.debug("setBytes({}, {})", parameterIndex, x);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        log.debug("setDate({}, {})", parameterIndex, x);
        closeCheck();
        // toLocalDate reads the year, month and day in the JVM default time zone, and
        // LocalDate.toString gives year-month-day with zero-padded fields.
        setParameter(parameterIndex, DatatypeEnum.Date, x == null ? null : x.toLocalDate().toString());
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        log.debug("setTime({}, {})", parameterIndex, x);
        closeCheck();
        // Sent as String, not as a time type. Time.toString gives hh:mm:ss with 24-hour fields in
        // the default zone, so any milliseconds are dropped.
        setParameter(parameterIndex, DatatypeEnum.String, x == null ? null : x.toString());
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        log.debug("setTimestamp({}, {})", parameterIndex, x);
        closeCheck();
        // toInstant keeps nanoseconds and Instant.toString prints UTC with a trailing Z. The text
        // therefore does not depend on the JVM default zone.
        setParameter(parameterIndex, DatatypeEnum.Timestamp, x == null ? null : x.toInstant().toString());
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        log.debug("setAsciiStream({}, {}, {})", parameterIndex, x, length);
        closeCheck();
        // The length is ignored and the whole stream is read as US-ASCII by the one-argument
        // overload.
        setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        log.debug("setUnicodeStream({}, {}, {})", parameterIndex, x, length);
        closeCheck();
        try {
            // The length is ignored. The stream is read to its end and decoded as UTF-8, then
            // stored as a String parameter. An IOException while reading is wrapped in a
            // SQLException.
            setString(parameterIndex, x == null ? null : IOUtils.toString(x, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        log.debug("setBinaryStream({}, {}, {})", parameterIndex, x, length);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void clearParameters() throws SQLException {
        log.debug("clearParameters()");
        closeCheck();
        // Empties the list entirely. The next setter pads again from index 1, so setting only
        // parameter 2 afterward leaves parameter 1 as a String-typed null.
        parameters.clear();
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
        log.debug( "setObject({}, {}, {})", parameterIndex, x, targetSqlType);
        closeCheck();
        try {
            // The target JDBC type is first mapped to an internal type, which is used as-is for a
            // null value.
            final DatatypeEnum type = typeMapper.toInternalType(targetSqlType);

            if (x == null) {
                setParameter(parameterIndex, type, null);
            } else {
                // For a non-null value, the converter is chosen by both the mapped type and the
                // value's runtime class. The stored type is the converter's type, which may differ
                // from the mapped one.
                final TypeMapper.Converter<?> converter = typeMapper.getConverter(type, x.getClass());
                setParameter(parameterIndex, converter.getType(), converter.toString(x));
            }
        } catch (UnsupportedOperationException e) {
            throw new SQLException(
                    "Unable to convert from " + (x == null ? null : x.getClass()) + " to " + targetSqlType);
        } catch (Exception e) {
            throw new SQLException("Unable to convert " + x + " to " + targetSqlType, e);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        log.debug( "setObject({}, {}, {})", parameterIndex, x, targetSqlType);
        closeCheck();
        // JDBCType.valueOf throws IllegalArgumentException for an unknown int code. The call sits
        // outside the try of the SQLType overload, so that error reaches the caller unwrapped.
        setObject(parameterIndex, x, JDBCType.valueOf(targetSqlType));
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        log.debug( "setObject({}, {})", parameterIndex, x);
        closeCheck();
        if (x == null) {
            // With no value and no type there is nothing to infer from, so String is assumed and a
            // warning is logged.
            log.warn("Assuming type of String for setObject({}, {})", parameterIndex, x);
            setParameter(parameterIndex, DatatypeEnum.String, null);
        } else {
            // The converter is picked by runtime class alone. Unlike the typed overload,
            // exceptions from lookup or conversion are not wrapped here.
            final TypeMapper.Converter<?> converter = typeMapper.getConverter(x.getClass());
            setParameter(parameterIndex, converter.getType(), converter.toString(x));
        }
    }

    @Override
    public boolean execute() throws SQLException {
        log.debug("execute()");
        closeCheck();
        // Every execution is run as a query, so true is returned whenever executeQuery succeeds,
        // meaning a result set is available.
        executeQuery();
        return true;
    }

    @Override
    public void addBatch() throws SQLException {
        log.debug("addBatch()");
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        log.debug("setCharacterStream({}, {}, {})", parameterIndex, reader, length);
        closeCheck();
        // The length is ignored and the reader is consumed to its end by the two-argument
        // overload.
        setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        log.debug("setRef({}, {})", parameterIndex, x);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        log.debug("setBlob({}, {})", parameterIndex, x);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        log.debug("setClob({}, {})", parameterIndex, x);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        log.debug("setArray({}, {})", parameterIndex, x);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        log.debug("getMetaData()");
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        log.debug("setDate({}, {}, {})", parameterIndex, x, cal);
        closeCheck();
        if (x != null) {
            // clear resets the caller's calendar, and setTime then recomputes its fields from the
            // date's instant in the calendar's own zone. The caller's Calendar object is changed
            // by this call.
            cal.clear();
            cal.setTime(x);
            // Calendar.MONTH counts from zero, hence the +1. A MONTH field of 0 becomes month 1.
            // Date.valueOf then builds a local-midnight date whose toLocalDate in setDate returns
            // the same year, month and day.
            final LocalDate localDate = LocalDate.of(cal.get(Calendar.YEAR), 1 + cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            x = Date.valueOf(localDate);
        }
        setDate(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        log.debug("setTime({}, {}, {})", parameterIndex, x, cal);
        closeCheck();
        if (x != null) {
            cal.clear();
            cal.setTime(x);
            // Hour, minute and second are read in the calendar's zone. Milliseconds are dropped,
            // matching the whole-second text setTime produces.
            final LocalTime localTime = LocalTime.of(
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            x = Time.valueOf(localTime);
        }
        setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        log.debug("setTimestamp({}, {}, {})", parameterIndex, x, cal);
        closeCheck();
        // The calendar is not used. The timestamp is sent as a UTC instant, which does not depend
        // on any zone.
        setTimestamp(parameterIndex, x);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        log.debug("setNull({}, {}, {})", parameterIndex, sqlType, typeName);
        closeCheck();
        // typeName is ignored, and the type comes only from the int code.
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        log.debug("setURL({}, {})", parameterIndex, x);
        closeCheck();
        // A URL is sent as its string form, typed String, and a null URL gives a String-typed
        // null.
        setString(parameterIndex, x == null ? null : x.toString());
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        log.debug("getParameterMetaData()");
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        log.debug("setRowId({}, {})", parameterIndex, x);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        log.debug("setNString({}, {})", parameterIndex, value);
        closeCheck();
        // Stored exactly like setString. National character variants get no separate type.
        setParameter(parameterIndex, DatatypeEnum.String, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        log.debug("setNCharacterStream({}, {}, {})", parameterIndex, value, length);
        closeCheck();
        // Goes through the long-length setCharacterStream, which ignores the length and reads the
        // reader fully.
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        log.debug("setNClob({}, {})", parameterIndex, value);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        log.debug("setClob({}, {}, {})", parameterIndex, reader, length);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        log.debug("setBlob({}, {}, {})", parameterIndex, inputStream, length);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        log.debug("setNClob({}, {}, {})", parameterIndex, reader, length);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        log.debug("setSQLXML({}, {})", parameterIndex, xmlObject);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength)
            throws SQLException {
        log.debug( "setObject({}, {}, {}, {})", parameterIndex, x, targetSqlType, scaleOrLength);
        closeCheck();
        // scaleOrLength is ignored. Decimals keep the scale they already have as text.
        setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        log.debug("setObject({}, {}, {}, {})", parameterIndex, x, targetSqlType, scaleOrLength);
        closeCheck();
        // Maps the int code through JDBCType.valueOf, which throws IllegalArgumentException for
        // unknown codes, then drops scaleOrLength through the SQLType overload.
        setObject(parameterIndex, x, JDBCType.valueOf(targetSqlType), scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        log.debug("setAsciiStream({}, {}, {})", parameterIndex, x, length);
        closeCheck();
        // The length is ignored, as in the int-length overload.
        setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        log.debug("setBinaryStream({}, {}, {})", parameterIndex, x, length);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        log.debug("setCharacterStream({}, {}, {})", parameterIndex, reader, length);
        closeCheck();
        setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        log.debug("setAsciiStream({}, {})", parameterIndex, x);
        closeCheck();
        try {
            // The bytes are decoded as US-ASCII and the stream is read to its end. An IOException
            // is wrapped in a SQLException. A null stream stores a String-typed null.
            setString(parameterIndex, x == null ? null : IOUtils.toString(x, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        log.debug("setBinaryStream({}, {})", parameterIndex, x);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        log.debug("setCharacterStream({}, {})", parameterIndex, reader);
        closeCheck();
        try {
            // IOUtils.toString reads the reader until it is exhausted, so very long input is held
            // in memory as a single string.
            setString(parameterIndex, reader == null ? null : IOUtils.toString(reader));
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        log.debug("setNCharacterStream({}, {})", parameterIndex, value);
        closeCheck();
        // Same handling as setCharacterStream: the reader is read fully and stored typed String.
        setCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        log.debug("setCharacterStream({}, {})", parameterIndex, reader);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        log.debug("setBlob({}, {})", parameterIndex, inputStream);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        log.debug("setNClob({}, {})", parameterIndex, reader);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // The SQL text is fixed at construction, so every overload that takes a new SQL string
        // rejects it with the shared exception, without checking whether the statement is closed.
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }

    @Override
    public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        throw CANNOT_PROVIDE_SQL_STATEMENT.get();
    }
}
