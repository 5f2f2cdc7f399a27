/*
 * Presents rows of strings, pulled one at a time from a Supplier<String[]>, as a forward-only,
 * read-only JDBC ResultSet, where the supplier returning null marks the end of the data. next()
 * fetches into the shared row field, and the typed getters read one cell from it, parse the text
 * on each call and record in wasNull whether the result stands for SQL NULL. Text that will not
 * parse yields zero or null together with an SQLWarning, kept until the next successful next().
 * Column metadata drives label lookup, BigDecimal scale and the Java type getObject returns.
 * Getters need a current row, and once closed, most methods throw SQLException.
 */
package com.branerix.idl.jdbc;

import static com.branerix.dmp.common.query.client.StringTool.escapeForLogging;

import com.branerix.dmp.common.query.client.ResultSetColumn;
import com.branerix.dmp.common.query.client.StringTool;
import com.branerix.idc.sdk.model.transformer.DatatypeEnum;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements QueryInformation as well as ResultSet, so the query id can be read from the result
 * set directly or after unwrap() to that interface.
 */
class StringBasedResultSet implements ResultSet, QueryInformation {

    private static final Logger log = LoggerFactory.getLogger(StringBasedResultSet.class);

    /**
     * Logged at trace level by the no-op update and fetch-size methods, next to the SQLWarning
     * each of them adds for the caller.
     */
    private static final String NOP_WARNING = "This is implemented as a no operation method, this call has no effect.";
    private static final String RESULT_SET_IS_FORWARD_ONLY = "Method is not supported because result set type is TYPE_FORWARD_ONLY";
    /**
     * Used by cursor movements such as previous(), absolute(), first() and refreshRow(), which a
     * forward-only set cannot perform; they fail with a plain SQLException.
     */
    private static final Supplier<SQLException> UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY = () -> new SQLException(RESULT_SET_IS_FORWARD_ONLY);
    /**
     * Used by the position queries isBeforeFirst, isFirst, isLast and getRow, which report an
     * unsupported feature instead of a general error; the message is shared with the supplier
     * above.
     */
    private static final Supplier<SQLFeatureNotSupportedException> OPTIONAL_WITH_FORWARD_ONLY_RESULT_SET = () -> new SQLFeatureNotSupportedException(RESULT_SET_IS_FORWARD_ONLY);

    /**
     * Counter shared by every instance in the JVM; getAndIncrement on an AtomicLong hands each
     * call a distinct value, even when several threads build result sets at once.
     */
    private static final AtomicLong ID_PREFIX_GENERATOR = new AtomicLong();
    /**
     * Builds an id as counter, dash, random UUID, so the first call yields "0-" followed by a UUID
     * and the next "1-" followed by another. The prefix orders ids by creation within one JVM, and
     * the UUID makes a clash between separate JVMs, whose counters both start at 0, very unlikely.
     */
    static final Supplier<String> ID_GENERATOR = () -> ID_PREFIX_GENERATOR.getAndIncrement() + "-" + UUID.randomUUID().toString();

    private static final StringBasedResultSetOptions DEFAULT_OPTIONS = StringBasedResultSetOptions.DEFAULT_OPTIONS;
    /**
     * Returns null at once, so a set built without a supplier reports no rows: its first next()
     * returns false.
     */
    private static final Supplier<String[]> DEFAULT_ROW_SUPPLIER = () -> null;
    /**
     * Holds no columns, so with this metadata findColumn matches no label and throws.
     */
    private static final StringBasedResultSetMetaData DEFAULT_METADATA = new StringBasedResultSetMetaData(Collections.emptyList());
    /**
     * First formatter getTimestamp tries; addDateTimeFormat can only append further formatters
     * after it, never replace or remove it.
     */
    private static final DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_DATE_TIME;
    /**
     * Fallback for getObject when the column's datatype has no entry in GET_OBJECT, so the cell
     * comes back as its raw String.
     */
    private static final TypeHandler GET_OBJECT_DEFAULT = StringBasedResultSet::getString;
    /**
     * Maps each column datatype to the getter whose result getObject returns; it is filled once in
     * the static block below and only read afterwards.
     */
    private static final Map<DatatypeEnum, TypeHandler> GET_OBJECT = new EnumMap<>(DatatypeEnum.class);

    static {
        GET_OBJECT.put(DatatypeEnum.String, StringBasedResultSet::getString);
        // The primitive getInt returns 0 both for SQL NULL and for text that fails to parse, so
        // the wasNull flag it leaves behind decides between null and a boxed Integer; "42" gives
        // 42, while "4.5" gives null with a warning.
        GET_OBJECT.put(DatatypeEnum.Integer, (rs, ci) -> {
            int value = rs.getInt(ci);
            return rs.wasNull() ? null :
                    value;
        });
        GET_OBJECT.put(DatatypeEnum.BigInt, (rs, ci) -> {
            // Reads through getBigDecimal(int), so the value is first set to the scale the
            // metadata gives for the column; a value that would need rounding to reach that scale
            // comes back null, with a warning, before the conversion below.
            BigDecimal decimalValue = rs.getBigDecimal(ci);
            if (decimalValue == null) {
                return null;
            }
            // toBigInteger drops any fractional part without rounding, so 12.9 becomes 12 and
            // -12.9 becomes -12.
            BigInteger value = decimalValue.toBigInteger();
            try {
                // Returns a Long when the value fits in 64 bits; 9223372036854775808, one above
                // Long.MAX_VALUE, makes longValueExact throw, and the BigInteger itself is
                // returned instead, so callers must handle both types.
                return value.longValueExact();
            } catch (ArithmeticException e) {
                return value;
            }
        });
        // Unlike the BigInt entry, the BigDecimal is returned as is, at the metadata scale, and is
        // already null for NULL or failed cells.
        GET_OBJECT.put(DatatypeEnum.Decimal, (rs, ci) -> rs.getBigDecimal(ci));
        // Same null test as the Integer entry, since getBoolean returns false for NULL; any text
        // other than "true" in any letter case gives Boolean.FALSE, not null.
        GET_OBJECT.put(DatatypeEnum.Boolean, (rs, ci) -> {
            boolean value = rs.getBoolean(ci);
            return rs.wasNull() ? null :
                    value;
        });
        // Both date-like entries need no wasNull check, because their getters already return null
        // for NULL cells and for text that will not parse.
        GET_OBJECT.put(DatatypeEnum.Date, (rs, ci) -> rs.getDate(ci));
        GET_OBJECT.put(DatatypeEnum.Timestamp, (rs, ci) -> rs.getTimestamp(ci));
    }

    /**
     * Fixed at construction; returned by getLocalQueryIdentifier and included in the next() and
     * close() trace lines so log output can be tied to one query.
     */
    private final String id;
    /**
     * Only the row limit is read from it here, through isLimited and getMaxRows in next() and
     * isAfterLast; the setters replace null with the defaults, so this field and the two below are
     * never null.
     */
    private StringBasedResultSetOptions options = DEFAULT_OPTIONS;
    private StringBasedResultSetMetaData metadata = DEFAULT_METADATA;
    private Supplier<String[]> rowSupplier = DEFAULT_ROW_SUPPLIER;
    /**
     * The current row, written only by next(); null before the first next(), after the supplier
     * signals the end, and once the row limit is reached. Index i holds JDBC column i + 1.
     */
    private String[] row;
    /**
     * Counts supplier calls that returned, including the final call that returned null, so reading
     * three rows and then hitting the end leaves it at 4; the row limit and isAfterLast both
     * depend on this count.
     */
    private long rowsFetched = 0;
    /**
     * Copied into an ArrayList because Collections.singletonList is immutable, while
     * addDateTimeFormat must be able to append to it.
     */
    private final List<DateTimeFormatter> dateTimeFormats =
            new ArrayList<>(Collections.singletonList(DEFAULT_DATE_TIME_FORMATTER));
    /**
     * Result of the most recent column read; each getter sets it before returning, so wasNull()
     * answers only for the last value read, and it is false before any read.
     */
    private boolean wasNull = false;
    /**
     * Holds conversion failures and notes from no-op calls; clearWarnings() empties it, and next()
     * calls that after each successful fetch.
     */
    private final Warnings warnings = new Warnings();
    /**
     * Set once by close() and never reset; closeCheck reads it at the start of most public
     * methods.
     */
    private boolean closed = false;
    /**
     * Set only in the catch of next(); from then on next() wraps this first exception in a fresh
     * SQLException on each call and does not call the supplier again.
     */
    private Exception rowSupplierException; /* Once an exception is thrown, keep throwing just in case something cares
                                            about that.*/

    protected StringBasedResultSet() {
        // Draws a new id from ID_GENERATOR; options, supplier and metadata keep their defaults
        // until a subclass calls the setters below.
        this(ID_GENERATOR.get());
    }

    protected StringBasedResultSet(String id) {
        // A null id fails fast here with NullPointerException, so getLocalQueryIdentifier and the
        // log lines always have an id to show.
        this.id = Objects.requireNonNull(id);
    }

    StringBasedResultSet(StringBasedResultSetOptions options, Supplier<String[]> rowSupplier,
                         StringBasedResultSetMetaData metadata) {
        // Generates the id and otherwise behaves exactly like the four-argument constructor.
        this(ID_GENERATOR.get(), options, rowSupplier, metadata);
    }

    StringBasedResultSet(String id, StringBasedResultSetOptions options, Supplier<String[]> rowSupplier,
                         StringBasedResultSetMetaData metadata) {
        this.id = Objects.requireNonNull(id);
        // Going through the setters means null options, supplier or metadata are replaced with
        // defaults instead of being stored as null.
        setOptions(options);
        setRowSupplier(rowSupplier);
        setMetadata(metadata);
    }

    protected void setOptions(StringBasedResultSetOptions options) {
        // Null restores the default options; a later call changes the row limit that following
        // next() and isAfterLast calls apply.
        this.options = Optional.ofNullable(options).orElse(StringBasedResultSetOptions.DEFAULT_OPTIONS);
    }

    protected void setRowSupplier(Supplier<String[]> rowSupplier) {
        // A null supplier becomes one that always returns null, so next() simply reports that no
        // more rows exist.
        this.rowSupplier = Optional.ofNullable(rowSupplier).orElse(() -> null);
    }

    protected void setMetadata(StringBasedResultSetMetaData metadata) {
        // A fresh empty metadata stands in for null, which leaves findColumn throwing for any
        // label.
        this.metadata = Optional.ofNullable(metadata).orElse(new StringBasedResultSetMetaData(Collections.emptyList()));
    }

    /**
     * Appends after the existing formats, so getTimestamp tries ISO_DATE_TIME first and then the
     * added formats in the order they were added; null is ignored, and a duplicate is kept and
     * tried again.
     */
    protected void addDateTimeFormat(DateTimeFormatter format) {
        if (format != null) {
            dateTimeFormats.add(format);
        }
    }

    @Override
    public String getLocalQueryIdentifier() {
        return id;
    }

    @Override
    public Optional<String> getServiceQueryIdentifier() {
        // Always empty in this class; only the locally generated id is available.
        return Optional.empty();
    }


    /*---------------------------------
     * Implementations begin here.
     *--------------------------------*/

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        log.trace("unwrap({}) called...", iface);
        closeCheck();
        // Succeeds for any class or interface the runtime class can be assigned to, such as
        // ResultSet, QueryInformation or Object, so the cast below cannot fail once the test
        // passes.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap this instance to " + iface + ".  isWrapperFor is false for this " +
                "interface.");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        log.trace("isWrapperFor({}) called...", iface);
        closeCheck();
        // Tests against the runtime class, so an instance of a subclass also unwraps to that
        // subclass type.
        return iface.isAssignableFrom(getClass());
    }

    @Override
    public boolean next() throws SQLException {
        log.trace("next() called (query_id {})...", id);
        closeCheck();
        // After one supplier failure the set stays failed: each further next() rethrows that first
        // exception, wrapped anew, and the supplier is not consulted again.
        if (rowSupplierException != null) {
            throw new SQLException(rowSupplierException);
        }

        // With a limit, once maxRows supplier results have been counted the supplier is not called
        // again; with maxRows 2, the third next() returns false here and rowsFetched stays at 2.
        if (options.isLimited() && rowsFetched >= options.getMaxRows()) {
            row = null; // clear row in case rows are fetched out of order (not supported).
            return false;
        }

        try {
            // The supplier signals the end by returning null; the count below is incremented even
            // for that call, so rowsFetched can exceed the rows actually read by one.
            row = rowSupplier.get();
            ++rowsFetched;
            if (log.isTraceEnabled()) {
                log.trace("row is {}", row != null ?
                        Arrays.asList(row) :
                        null);
            }

            // Runs only after a successful fetch, so warnings from conversions on the previous row
            // are dropped here, while a failing supplier leaves them in place for getWarnings().
            this.clearWarnings(); // Warnings are cleared at the start of each next().
        } catch (Exception e) {
            // Stored before throwing so the test at the top of next() can replay it; any exception
            // from the supplier, checked or unchecked, is wrapped as SQLException.
            rowSupplierException = e;
            throw new SQLException(e);
        }

        // Any non-null array counts as a row, even an empty one, whose getters would then fail on
        // the index.
        boolean result = row != null;
        log.trace("next() is {}, outputRows={} (query_id {})", result, rowsFetched, id);
        return result;
    }

    @Override
    public void close() throws SQLException {
        log.trace("close() called, outputRows={} (query_id {})...", rowsFetched, id);
        // Closing twice is allowed and only logs; isClosed itself skips closeCheck, which keeps
        // this test usable on a closed set.
        if (isClosed()) {
            log.info("close() called on a closed result set, doing nothing (query_id {})", id);
            return;
        }
        // Only the flag changes; row, supplier and warnings are left as they are, but the methods
        // that call closeCheck now throw.
        closed = true;
    }

    @Override
    public boolean wasNull() throws SQLException {
        log.trace("wasNull() called...");
        closeCheck();
        // Answers for the last getter called on this set, not for any particular column.
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        log.trace("getString({}) called...", columnIndex);
        closeCheck();
        // wasNull(...) records whether the raw cell is null and passes the String through
        // unchanged.
        return wasNull(getRawValue(columnIndex));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        log.trace("getBoolean({}) called...", columnIndex);
        closeCheck();
        // Boolean.parseBoolean is true only for "true" in any letter case, so "1", "yes" or "t"
        // become false without any warning; a NULL cell gives false with wasNull set to true.
        return Boolean.parseBoolean(wasNull(getRawValue(columnIndex)));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        log.trace("getByte({}) called...", columnIndex);
        closeCheck();
        // The primitive getters share one pattern: NULL returns 0 with wasNull true, and text that
        // fails to parse adds a warning and returns 0 through forcedNull, which also sets wasNull
        // true so a caller can tell both cases from a real 0.
        setWasNull(columnIndex);
        if (wasNull) {
            return 0;
        }
        String value = getRawValue(columnIndex);
        try {
            // Byte.parseByte accepts only a plain integer from -128 to 127, so "1.0" and "200"
            // both take the warning path, unlike getInt, which accepts "1.0".
            return Byte.parseByte(value);
        } catch (NumberFormatException e) {
            log.trace("Unable to convert value of column {} to a byte.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a byte.  Value was " +
                    value, SqlState.WARNING.getState(), e));
            // forcedNull returns a byte 0, widened to the return type; the same helper serves the
            // short, int, long, float and double getters below.
            return forcedNull();
        }
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        log.trace("getShort({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return 0;
        }
        String value = getRawValue(columnIndex);
        try {
            // Same rules as getByte, with the range -32768 to 32767; decimal forms such as "5.0"
            // are rejected.
            return Short.parseShort(value);
        } catch (NumberFormatException e) {
            log.trace("Unable to convert value of column {} to a short.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a short.  Value was " +
                    value, SqlState.WARNING.getState(), e));
            return forcedNull();
        }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        log.trace("getInt({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return 0;
        }
        // The cell is read again after setWasNull; it is non-null here because the NULL case has
        // already returned.
        String value = getRawValue(columnIndex);
        try {
            // BigDecimal accepts decimal and exponent forms, so "1e3" becomes 1000 and "42.00"
            // becomes 42 after the scale step, whereas leading or trailing spaces make it throw
            // NumberFormatException.
            BigDecimal flexValue = new BigDecimal(value);
            flexValue = flexValue.setScale(0);  // No rounding: a fractional part (34.567) fails the conversion.
            // intValueExact throws ArithmeticException for values outside the int range, so
            // "3000000000" lands in the catch and yields 0 with a warning.
            return flexValue.intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            log.trace("Unable to convert value of column {} to an integer.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to an integer.  Value " +
                    "was " + value, SqlState.WARNING.getState(), e));
            return forcedNull();
        }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        log.trace("getLong({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return 0;
        }
        String value = getRawValue(columnIndex);
        try {
            // Same conversion as getInt but bounded by the long range; "9223372036854775808", one
            // past Long.MAX_VALUE, fails in longValueExact.
            BigDecimal flexValue = new BigDecimal(value);
            //No rounding: a fractional part (3.56) fails the conversion.
            flexValue = flexValue.setScale(0);
            return flexValue.longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            log.trace("Unable to convert value of column {} to a long.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a long.  Value was " +
                    value, SqlState.WARNING.getState(), e));
            return forcedNull();
        }
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        log.trace("getFloat({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return 0;
        }
        String value = getRawValue(columnIndex);
        try {
            // Float.parseFloat trims surrounding whitespace and accepts "NaN", "Infinity" and
            // exponent forms; a value beyond the float range, such as "1e40", becomes infinity
            // rather than failing.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            log.trace("Unable to convert value of column {} to a float.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a float.  Value was " +
                    value, SqlState.WARNING.getState(), e));
            return forcedNull();
        }
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        log.trace("getDouble({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return 0;
        }
        String value = getRawValue(columnIndex);
        try {
            // Same acceptance as getFloat at double precision; unlike getInt and getLong no
            // exactness check applies, so "0.1" is returned as the nearest double.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            log.trace("Unable to convert value of column {} to a double.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a double.  Value " +
                    "was " + value, SqlState.WARNING.getState(), e));
            return forcedNull();
        }
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        log.trace("getBigDecimal({}, {}) called...", columnIndex, scale);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return null; /* Usually wasNull return a 0 default value other than null (0 or false), so we
                                    can't use wasNull() above.*/
        }
        String value = getRawValue(columnIndex);
        BigDecimal result = null;
        try {
            // setScale without a rounding mode succeeds only by adding or dropping zeros: "1.2" at
            // scale 3 gives 1.200 and "1.20" at scale 1 gives 1.2, while "1.25" at scale 1 throws
            // ArithmeticException.
            result = new BigDecimal(value);
            result = result.setScale(scale);
            return result;
        } catch (NumberFormatException e) {
            log.trace("Unable to convert value of column {} to a BigDecimal.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a BigDecimal.  " +
                    "Value was " + value, SqlState.WARNING.getState(), e));
            // A parse failure returns null and sets wasNull true, unlike the primitive getters,
            // which return 0.
            return wasNull(null);
        } catch (ArithmeticException e) {
            // result still holds the parsed value at its original scale here, because the failed
            // setScale never reassigned it, so the message shows the number that could not be
            // rescaled.
            log.trace("Setting scale of {} to BigDecimal {} from column {} would require rounding, returning null.",
                    scale, result, columnIndex);
            warnings.add(new SQLWarning("Setting scale of " + scale + " to BigDecimal " + result + " from column " +
                    columnIndex + " would require rounding", SqlState.WARNING.getState(), e));
            return wasNull(null);
        }
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        log.trace("getBytes({}) called...", columnIndex);
        closeCheck();
        // The closed check comes first, so a closed set reports closure rather than
        // SqlUnsupportedOperationException; the other unsupported getters follow the same order.
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        log.trace("getDate({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return null; // Usually wasNull return a 0 default value other than null (0 or false).
        }
        String value = getRawValue(columnIndex);
        try {
            // LocalDate.parse takes only the ISO form yyyy-MM-dd, so a value with a time part or
            // in another layout takes the warning path and yields null.
            LocalDate date = LocalDate.parse(value);
            // Date.valueOf builds the date at midnight in the JVM default time zone.
            return Date.valueOf(date);
        } catch (DateTimeParseException e) {
            log.trace("Unable to convert value of column {} to a date.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a date.  Value was " +
                    value, SqlState.WARNING.getState(), e));
            // wasNull(null) sets the flag, so a caller checking wasNull() after a bad date sees
            // true even though the cell held text.
            return wasNull(null);
        }
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        log.trace("getTime({}) called...", columnIndex);
        closeCheck();
        // Time values are not supported in either overload; this one throws
        // SqlUnsupportedOperationException, while the Calendar overload throws
        // SQLFeatureNotSupportedException.
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        log.trace("getTimestamp({}) called...", columnIndex);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return null; // Usually wasNull return a 0 default value other than null (0 or false).
        }
        String raw = getRawValue(columnIndex);
        // Stays null until a formatter rejects the text; the list always holds ISO_DATE_TIME, so
        // after the loop ends without a return it is set.
        DateTimeException failed = null;
        // Tries the formatters in list order and returns the first success; with only the default,
        // a value must carry a date, a time and an offset or zone, as in a value ending in Z or
        // +02:00.
        for (DateTimeFormatter formatter : dateTimeFormats) {
            try {
                // Instant.from needs an offset or zone in the parsed fields; a local date-time
                // parses but fails here with DateTimeException, which the catch covers along with
                // parse errors, since DateTimeParseException is its subclass.
                Instant time = Instant.from(formatter.parse(raw));
                log.trace("parsed timestamp {} to {}", raw, time);
                // Timestamp.from keeps the nanoseconds of the instant.
                return Timestamp.from(time);
            } catch (DateTimeException e) {
                log.trace("Unable to convert value of column {} to a timestamp using {}.  Value was {}", columnIndex,
                        formatter, raw);
                if (failed == null) {
                    // Only the first failure becomes the warning's cause; failures from later
                    // formatters appear only in the trace log.
                    failed = e;
                }
            }
        }
        // One warning is added for the cell, and only after each formatter in the list has
        // rejected it.
        warnings.add(
                new SQLWarning("Unable to convert value of column " + columnIndex + " to a timestamp.  Value was " + raw,
                        SqlState.WARNING.getState(), failed));
        return wasNull(null);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        log.trace("getAsciiStream({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @SuppressWarnings("deprecation")
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        log.trace("getUnicodeStream({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        log.trace("getBinaryStream({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Label overloads escape the label only inside the isTraceEnabled test, so escaping costs
        // nothing when tracing is off; findColumn then maps the label to a 1-based index for the
        // index overload.
        if (log.isTraceEnabled()) {
            log.trace("getString({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getBoolean({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getByte({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getShort({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getInt({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getLong({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getFloat({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getDouble({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getDouble(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getBigDecimal({}, {}) called...", escapeForLogging(columnLabel), scale);
        }
        closeCheck();
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getBytes({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        // The label is resolved before the index overload fails, so an unknown label reports the
        // missing column rather than the unsupported operation.
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getDate({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getTime({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getTimestamp({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getAsciiStream({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getAsciiStream(findColumn(columnLabel));
    }

    @SuppressWarnings("deprecation")
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getUnicodeStream({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getBinaryStream({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        log.trace("getWarnings() called...");
        closeCheck();
        // Since next() clears the warnings after each successful fetch, what this reports concerns
        // reads on the current row plus any no-op calls made since that fetch.
        return warnings.getTop();
    }

    @Override
    public void clearWarnings() throws SQLException {
        log.trace("clearWarnings() called...");
        closeCheck();
        warnings.clear();
    }

    @Override
    public String getCursorName() throws SQLException {
        log.trace("getCursorName() called...");
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        log.trace("getMetaData() called...");
        closeCheck();
        // Returns the same metadata object that drives findColumn, getObject types and the
        // BigDecimal scale.
        return metadata;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        log.trace("getObject({}) called...", columnIndex);
        closeCheck();
        // Datatypes without an entry in GET_OBJECT fall back to getString, so their values come
        // back as raw text.
        TypeHandler handler =
                GET_OBJECT.getOrDefault(metadata.getColumnTypeEnum(columnIndex), GET_OBJECT_DEFAULT);
        // Each handler calls back into the typed getters of this set, so wasNull and the warnings
        // change just as for a direct getter call.
        return handler.apply(this, columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getObject({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getObject(findColumn(columnLabel));
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("findColumn({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        // Scans columns in order and returns the first match; within one column the alias is
        // compared before the name, both ignoring case. With column 1 named id aliased user_id and
        // column 2 named user_id, "USER_ID" returns 1.
        for (int i = 0; i < metadata.getColumns().size(); i++) {
            ResultSetColumn column = metadata.getColumns().get(i);
            if (column.getAlias() != null && column.getAlias().equalsIgnoreCase(columnLabel)) {
                // Converts the 0-based list position to the 1-based JDBC index.
                return i + 1;
            } else if (column.getName() != null && column.getName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        // A null label never matches, since equalsIgnoreCase(null) is false, so it ends here as
        // well.
        log.error("No column found with alias or name of {}.  Available columns: {}", escapeForLogging(columnLabel),
                metadata.getColumns());
        throw new SQLException("No column found with alias or name of " + columnLabel);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        log.trace("getCharacterStream({}) called...", columnIndex);
        closeCheck();
        // The null check comes first so a NULL cell yields a null Reader rather than a reader over
        // nothing.
        setWasNull(columnIndex);
        if (wasNull) {
            return null;
        }
        // getString reads the cell again and leaves wasNull false.
        return new StringReader(getString(columnIndex));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getCharacterStream({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        log.trace("getBigDecimal({}) called...", columnIndex);
        // Uses the column's scale from metadata, so the text must fit that scale exactly: with
        // scale 2, "3.5" gives 3.50 and "3.456" gives null with a warning. The closed check
        // happens in the two-argument overload.
        return getBigDecimal(columnIndex, metadata.getScale(columnIndex));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getBigDecimal({}) called...", escapeForLogging(columnLabel));
        }
        closeCheck();
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        log.trace("isBeforeFirst() called...");
        closeCheck();
        throw OPTIONAL_WITH_FORWARD_ONLY_RESULT_SET.get();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        log.trace("isAfterLast() called...");
        closeCheck();

        // With the limit reached and no current row, the set counts as past the end even though
        // the supplier never returned null.
        if (options.isLimited() && rowsFetched >= options.getMaxRows() && row == null) {
            log.trace("The max number of rows we are going to fetch has been passed.");
            return true;
        }

        // A null row after at least one supplier call means the supplier returned null; before any
        // next() both tests fail. An empty result therefore reports true here once its first
        // next() has returned false.
        if (rowsFetched > 0 && row == null) {
            log.trace("We have fetched at least one row and the row is null, we have hit the end.");
            return true;
        }

        return false;
    }

    @Override
    public boolean isFirst() throws SQLException {
        log.trace("isFirst() called...");
        closeCheck();
        throw OPTIONAL_WITH_FORWARD_ONLY_RESULT_SET.get();
    }

    @Override
    public boolean isLast() throws SQLException {
        log.trace("isLast() called...");
        closeCheck();
        throw OPTIONAL_WITH_FORWARD_ONLY_RESULT_SET.get();
    }

    @Override
    public void beforeFirst() throws SQLException {
        log.trace("beforeFirst() called...");
        closeCheck();
        // Positioning calls fail with a plain SQLException, while position queries such as isFirst
        // raise SQLFeatureNotSupportedException.
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public void afterLast() throws SQLException {
        log.trace("afterLast() called...");
        closeCheck();
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public boolean first() throws SQLException {
        log.trace("first() called...");
        closeCheck();
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public boolean last() throws SQLException {
        log.trace("last() called...");
        closeCheck();
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public int getRow() throws SQLException {
        log.trace("getRow() called...");
        closeCheck();
        throw OPTIONAL_WITH_FORWARD_ONLY_RESULT_SET.get();
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        log.trace("absolute({}) called...", row);
        closeCheck();
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        log.trace("relative({}) called...", rows);
        closeCheck();
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public boolean previous() throws SQLException {
        log.trace("previous() called...");
        closeCheck();
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        log.trace("setFetchDirection({}) called...", direction);
        closeCheck();
        // getType here returns TYPE_FORWARD_ONLY, so the outcome turns on direction alone:
        // FETCH_FORWARD is accepted with no effect, and FETCH_REVERSE or FETCH_UNKNOWN throw.
        if (getType() != TYPE_FORWARD_ONLY || direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("Only FETCH_FORWARD direction is supported because result set type is " +
                    "TYPE_FORWARD_ONLY.");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        log.trace("getFetchDirection() called...");
        closeCheck();
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        log.trace("setFetchSize({}) called...", rows);
        closeCheck();
        // The hint is dropped and rows still come one per supplier call; the warning lets a caller
        // see through getWarnings that the size was ignored.
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"setFetchSize\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public int getFetchSize() throws SQLException {
        log.trace("getFetchSize() called...");
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public int getType() throws SQLException {
        log.trace("getType() called...");
        closeCheck();
        return ResultSet.TYPE_FORWARD_ONLY; // TODO need a type (are they useful?)
    }

    @Override
    public int getConcurrency() throws SQLException {
        log.trace("getConcurrency() called...");
        closeCheck();
        // readOnlyCheck compares against this value, so returning CONCUR_READ_ONLY makes the
        // update and row-change methods throw.
        return ResultSet.CONCUR_READ_ONLY; // TODO need updatable
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        log.trace("rowUpdated() called...");
        closeCheck();
        // Rows cannot be changed through this set while it is read only, so the three row-state
        // queries return false.
        return false; // TODO Implement
    }

    @Override
    public boolean rowInserted() throws SQLException {
        log.trace("rowInserted() called...");
        closeCheck();
        return false; // TODO Implement
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        log.trace("rowDeleted() called...");
        closeCheck();
        return false; // TODO Implement
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        log.trace("updateNull({}) called...", columnIndex);
        closeCheck();
        // The closed check runs before the read-only check, so a closed set reports closure rather
        // than read-only; the other update methods keep the same order.
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateNull\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        log.trace("updateBoolean({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBoolean\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        log.trace("updateByte({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateByte\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        log.trace("updateShort({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateShort\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        log.trace("updateInt({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateInt\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        log.trace("updateLong({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateLong\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        log.trace("updateFloat({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateFloat\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        log.trace("updateDouble({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateDouble\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        log.trace("updateBigDecimal({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBigDecimal\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        log.trace("updateString({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateString\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        log.trace("updateBytes({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBytes\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        log.trace("updateDate({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateDate\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        log.trace("updateTime({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateTime\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        log.trace("updateTimestamp({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateTimestamp\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        log.trace("updateAsciiStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateAsciiStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        log.trace("updateBinaryStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBinaryStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        log.trace("updateCharacterStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateCharacterStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        if (log.isTraceEnabled()) {
            // The escaped text of x is built only when tracing is on; a null x skips escaping and
            // reaches the logger as null.
            String xString = Optional.ofNullable(x).map(String::valueOf).map(StringTool::escapeForLogging).orElse(null);
            log.trace("updateObject({}, {}, {}) called...", columnIndex, xString, scaleOrLength);
        }
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateObject\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        if (log.isTraceEnabled()) {
            String xString = Optional.ofNullable(x).map(String::valueOf).map(StringTool::escapeForLogging).orElse(null);
            log.trace("updateObject({}, {}) called...", columnIndex, xString);
        }
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateObject\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNull({}) called...", escapeForLogging(columnLabel));
        }
        // Label update overloads resolve the column first, so an unknown label fails with the
        // missing-column error before the closed or read-only check in the index overload.
        updateNull(findColumn(columnLabel));
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBoolean({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateBoolean(findColumn(columnLabel), x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateByte({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateByte(findColumn(columnLabel), x);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateShort({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateShort(findColumn(columnLabel), x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateInt({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateInt(findColumn(columnLabel), x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateLong({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateLong(findColumn(columnLabel), x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateFloat({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateFloat(findColumn(columnLabel), x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateDouble({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateDouble(findColumn(columnLabel), x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBigDecimal({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateBigDecimal(findColumn(columnLabel), x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        if (log.isTraceEnabled()) {
            // Both the label and the new value are escaped before tracing, as in updateNString
            // below.
            log.trace("updateString({}, {}) called...", escapeForLogging(columnLabel), escapeForLogging(x));
        }
        updateString(findColumn(columnLabel), x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBytes({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateBytes(findColumn(columnLabel), x);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateDate({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateDate(findColumn(columnLabel), x);
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateTime({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateTime(findColumn(columnLabel), x);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateTimestamp({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateTimestamp(findColumn(columnLabel), x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateAsciiStream({}, {}, {}) called...", escapeForLogging(columnLabel), x, length);
        }
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBinaryStream({}, {}, {}) called...", escapeForLogging(columnLabel), x, length);
        }
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateCharacterStream({}, {}, {}) called...", escapeForLogging(columnLabel), reader, length);
        }
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        if (log.isTraceEnabled()) {
            String xString = Optional.ofNullable(x).map(String::valueOf).map(StringTool::escapeForLogging).orElse(null);
            log.trace("updateObject({}, {}, {}) called...", escapeForLogging(columnLabel), xString, scaleOrLength);
        }
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        if (log.isTraceEnabled()) {
            String xString = Optional.ofNullable(x).map(String::valueOf).map(StringTool::escapeForLogging).orElse(null);
            log.trace("updateObject({}, {}) called...", escapeForLogging(columnLabel), xString);
        }
        updateObject(findColumn(columnLabel), x);
    }

    /**
     * Row-change calls follow the update pattern: closed check, then read-only check, and only
     * then a warning.
     */
    @Override
    public void insertRow() throws SQLException {
        log.trace("insertRow() called...");
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"insertRow\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateRow() throws SQLException {
        log.trace("updateRow() called...");
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateRow\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void deleteRow() throws SQLException {
        log.trace("deleteRow() called...");
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"deleteRow\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void refreshRow() throws SQLException {
        // Javadoc explains that "The method refreshRow is optional". The fact that we are read-only, there is not
        // much sense to an implementation anyway.
        log.trace("refreshRow() called...");
        closeCheck();
        // Throws the forward-only SQLException rather than the read-only one, and adds no warning.
        throw UNSUPPORTED_RESULT_SET_IS_FORWARD_ONLY.get();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        log.trace("cancelRowUpdates() called...");
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"cancelRowUpdates\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        log.trace("moveToInsertRow() called...");
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"moveToInsertRow\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        log.trace("moveToCurrentRow() called...");
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"moveToCurrentRow\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public Statement getStatement() throws SQLException {
        log.trace("getStatement() called...");
        closeCheck();
        // No Statement is held by this class, so the call ends in SqlUnsupportedOperationException
        // after the closed check.
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        log.trace("getObject({}, {}) called...", columnIndex, map);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        log.trace("getRef({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        log.trace("getBlob({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        log.trace("getClob({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        log.trace("getArray({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getObject({}, {}) called...", escapeForLogging(columnLabel), map);
        }
        // Some label overloads skip their own closeCheck; findColumn performs it, so a closed set
        // still fails before the index overload runs.
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getRef({}) called...", escapeForLogging(columnLabel));
        }
        return getRef(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getBlob({}) called...", escapeForLogging(columnLabel));
        }
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getClob({}) called...", escapeForLogging(columnLabel));
        }
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getArray({}) called...", escapeForLogging(columnLabel));
        }
        return getArray(findColumn(columnLabel));
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        log.trace("getDate({}, {}) called...", columnIndex, cal);
        closeCheck();
        setWasNull(columnIndex);
        if (wasNull) {
            return null; // Usually wasNull return a 0 default value other than null (0 or false).
        }
        String value = getRawValue(columnIndex);
        try {
            LocalDate date = LocalDate.parse(value);
            // The caller's Calendar is modified: clear() resets its fields, milliseconds included,
            // before the date is set at 00:00:00 in the Calendar's own time zone.
            cal.clear();
            // Calendar months are 0-based, hence getMonthValue() - 1, so January is stored as 0.
            cal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
            log.trace("cal.getTimeInMillis {} - {}", cal.getTimeInMillis(), cal.toInstant());
            // The millis reflect midnight in the Calendar's zone, so the same text yields
            // different instants for Calendars in different zones.
            return new Date(cal.getTimeInMillis());
        } catch (DateTimeParseException e) {
            log.trace("Unable to convert value of column {} to a date.  Value was {}", columnIndex, value);
            warnings.add(new SQLWarning("Unable to convert value of column " + columnIndex + " to a date.  Value was " +
                    value, SqlState.WARNING.getState(), e));
            return wasNull(null);
        }
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getDate({}, {}) called...", escapeForLogging(columnLabel), cal);
        }
        // The Calendar passes unchanged to the index overload, which modifies it.
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        log.trace("getTime({}, {}) called...", columnIndex, cal);
        closeCheck();
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getTime({}, {}) called...", escapeForLogging(columnLabel), cal);
        }
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        log.trace("getTimestamp({}, {}) called...", columnIndex, cal);
        closeCheck();
        // TODO handle calendar
        return getTimestamp(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getTimestamp({}, {}) called...", escapeForLogging(columnLabel), cal);
        }
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        log.trace("getURL({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getURL({}) called...", escapeForLogging(columnLabel));
        }
        return getURL(findColumn(columnLabel));
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        log.trace("updateRef({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateRef\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateRef({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateRef(findColumn(columnLabel), x);
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        log.trace("updateBlob({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBlob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBlob({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateBlob(findColumn(columnLabel), x);
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        log.trace("updateClob({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateClob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateClob({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        log.trace("updateArray({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateArray\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateArray({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateArray(findColumn(columnLabel), x);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        log.trace("getRowId({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getRowId({}) called...", escapeForLogging(columnLabel));
        }
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        log.trace("updateRowId({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateRowId\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateRowId({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateRowId(findColumn(columnLabel), x);
    }

    @Override
    public int getHoldability() throws SQLException {
        log.trace("getHoldability() called...");
        closeCheck();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT; // TODO need a holdability
    }

    @Override
    public boolean isClosed() throws SQLException {
        log.trace("isClosed() called...");
        // Skips closeCheck, so it answers after close as well; close() relies on that to stay
        // repeatable.
        return closed;
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        log.trace("updateNString({}, {}) called...", columnIndex, nString);
        // Delegates to updateString, so it ends the same way, through the closed and read-only
        // checks.
        updateString(columnIndex, nString); // TODO What is this for?
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNString({}, {}) called...", escapeForLogging(columnLabel), escapeForLogging(nString));
        }
        // The label is resolved first; the call then reaches updateString through the index
        // overload.
        updateNString(findColumn(columnLabel), nString);
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        log.trace("updateNClob({}, {}) called...", columnIndex, nClob);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateNClob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNClob({}, {}) called...", escapeForLogging(columnLabel), nClob);
        }
        updateNClob(findColumn(columnLabel), nClob);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        log.trace("getNClob({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getNClob({}) called...", escapeForLogging(columnLabel));
        }
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        log.trace("getSQLXML({}) called...", columnIndex);
        closeCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getSQLXML({}) called...", escapeForLogging(columnLabel));
        }
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        log.trace("updateSQLXML({}, {}) called...", columnIndex, xmlObject);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateSQLXML\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateSQLXML({}, {}) called...", escapeForLogging(columnLabel), xmlObject);
        }
        updateSQLXML(findColumn(columnLabel), xmlObject);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        log.trace("getNString({}) called...", columnIndex);
        // Same result as getString, including the update of wasNull.
        return getString(columnIndex); // TODO what the difference?
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getNString({}) called...", escapeForLogging(columnLabel));
        }
        return getNString(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        log.trace("getNCharacterStream({}) called...", columnIndex);
        // Same result as getCharacterStream, so a NULL cell gives a null Reader.
        return getCharacterStream(columnIndex);  // TODO what is the difference?
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getNCharacterStream({}) called...", escapeForLogging(columnLabel));
        }
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        log.trace("updateNCharacterStream({}, {}, {}) called...", columnIndex, x, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateNCharacterStream\" called, this is a no operation method and does " +
                        "nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNCharacterStream({}, {}, {}) called...", escapeForLogging(columnLabel), reader, length);
        }
        updateNCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        log.trace("updateAsciiStream({}, {}, {}) called...", columnIndex, x, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateAsciiStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        log.trace("updateBinaryStream({}, {}, {}) called...", columnIndex, x, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBinaryStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        log.trace("updateCharacterStream({}, {}, {}) called...", columnIndex, x, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateCharacterStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateAsciiStream({}, {}, {}) called...", escapeForLogging(columnLabel), x, length);
        }
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBinaryStream({}, {}, {}) called...", escapeForLogging(columnLabel), x, length);
        }
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateCharacterStream({}, {}, {}) called...", escapeForLogging(columnLabel), reader, length);
        }
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        log.trace("updateBlob({}, {}, {}) called...", columnIndex, inputStream, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBlob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBlob({}, {}, {}) called...", escapeForLogging(columnLabel), inputStream, length);
        }
        updateBlob(findColumn(columnLabel), inputStream, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        log.trace("updateClob({}, {}, {}) called...", columnIndex, reader, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateClob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateClob({}, {}, {}) called...", escapeForLogging(columnLabel), reader, length);
        }
        updateClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        log.trace("updateNClob({}, {}, {}) called...", columnIndex, reader, length);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateNClob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNClob({}, {}, {}) called...", escapeForLogging(columnLabel), reader, length);
        }
        updateNClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        log.trace("updateNCharacterStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateNCharacterStream\" called, this is a no operation method and does " +
                        "nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNCharacterStream({}, {}) called...", escapeForLogging(columnLabel), reader);
        }
        updateNCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        log.trace("updateAsciiStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateAsciiStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        log.trace("updateBinaryStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBinaryStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        log.trace("updateCharacterStream({}, {}) called...", columnIndex, x);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateCharacterStream\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateAsciiStream({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateAsciiStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBinaryStream({}, {}) called...", escapeForLogging(columnLabel), x);
        }
        updateBinaryStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateCharacterStream({}, {}) called...", escapeForLogging(columnLabel), reader);
        }
        updateCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        log.trace("updateBlob({}, {}) called...", columnIndex, inputStream);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateBlob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateBlob({}, {}) called...", escapeForLogging(columnLabel), inputStream);
        }
        updateBlob(findColumn(columnLabel), inputStream);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        log.trace("updateClob({}, {}) called...", columnIndex, reader);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateClob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateClob({}, {}) called...", escapeForLogging(columnLabel), reader);
        }
        updateClob(findColumn(columnLabel), reader);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        log.trace("updateNClob({}, {}) called...", columnIndex, reader);
        closeCheck();
        readOnlyCheck();
        log.trace(NOP_WARNING);
        warnings.add(new SQLWarning(
                "unsupported method \"updateNClob\" called, this is a no operation method and does nothing.",
                SqlState.WARNING.getState()));
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("updateNClob({}, {}) called...", escapeForLogging(columnLabel), reader);
        }
        updateNClob(findColumn(columnLabel), reader);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        log.trace("getObject({}, {}) called...", columnIndex, type);
        closeCheck();
        readOnlyCheck();
        throw new SqlUnsupportedOperationException();
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getObject({}, {}) called...", escapeForLogging(columnLabel), type);
        }
        // The label is resolved before the index overload throws, so an unknown label reports the
        // missing column instead.
        return getObject(findColumn(columnLabel), type);
    }

    /**
     * Maps a 1-based JDBC index to the row array, so column 1 reads row[0]; being protected, it
     * can be overridden to change which array slot a column reads.
     */
    protected int jdbcColumnToArrayIndex(int columnIndex) {
        return columnIndex - 1;
    }

    /**
     * Get a string value of the column at the <strong>jdbc (non-0 based)</strong> column index.
     *
     * @param columnIndex jdbc column index.  The first column is 1, the second column is 2, etc.
     * @return value or null.
     * @throws SQLException if the column index is not valid.
     */
    private String getRawValue(int columnIndex) throws SQLException {
        // Index validation is left to the metadata; the row must be non-null as well, which holds
        // only after next() has returned true.
        metadata.validateColumnIndex(columnIndex);
        String s = row[jdbcColumnToArrayIndex(columnIndex)];
        log.trace("row[{}] = {}", columnIndex, escapeForLogging(s));
        return s;
    }

    private void setWasNull(int columnIndex) throws SQLException {
        metadata.validateColumnIndex(columnIndex);
        // Reads the cell only to set the flag; the getters that call this then read it again to
        // parse it.
        wasNull = getRawValue(columnIndex) == null;
    }

    private <T> T wasNull(T value) {
        // Returns its argument unchanged, so a call site can write return wasNull(value) to set
        // the flag and return in one step; wasNull(null) marks a NULL result.
        wasNull = value == null;
        return value;
    }
    private byte forcedNull() {
        // Marks a failed conversion as NULL; the byte 0 widens to 0, 0L, 0.0f or 0.0 in the
        // numeric getters that return it.
        wasNull = true;
        return 0;
    }

    private void readOnlyCheck() throws SQLException {
        // Compares against getConcurrency, so a subclass that returns an updatable concurrency
        // lets the update methods continue past this check to their warnings.
        if (getConcurrency() == ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Result set is read only, update methods cannot be used.");
        }
    }

    private void closeCheck() throws SQLException {
        // Called first in most public methods, so a closed set fails before any other check or
        // side effect.
        if (closed) {
            throw new SQLException("This result set has been closed.");
        }
    }

    /**
     * Produces the getObject() value of a column for one datatype.
     */
    @FunctionalInterface
    private interface TypeHandler {
        /**
         * Declared instead of java.util.function.BiFunction because the handlers call getters that
         * throw the checked SQLException.
         */
        Object apply(StringBasedResultSet rs, int columnIndex) throws SQLException;
    }

}
