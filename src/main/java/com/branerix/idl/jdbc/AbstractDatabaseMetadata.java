/*
 * Answers JDBC metadata queries for a driver connection, mostly with fixed values, so tools can
 * learn what the connection supports without contacting a server. It holds the owning driver and
 * connection: driver version information comes from the driver, getConnection returns the stored
 * connection, and package-private accessors pass the driver's beans and properties and the
 * connection's properties and tenant id on to subclasses. Every public method first writes a debug
 * log line naming itself and its arguments, then returns a constant, null, a result set from
 * CannedResultSet, or a value looked up through the driver. Interface methods not implemented
 * here, such as getSchemas(String, String), must come from a concrete subclass.
 */
package com.branerix.idl.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDatabaseMetadata implements DatabaseMetaData {

    /**
     * Built with getClass() rather than a class literal, so the log category is the concrete
     * subclass's name. Every "called..." line in this class goes to that subclass's logger at
     * debug level.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Supplies the version information returned by the getDriver*Version methods, and the beans
     * and properties handed to subclasses. It is final and never reassigned, so each call reads
     * the same driver.
     */
    private final Driver driver;
    /**
     * Kept as the concrete connection type so getConnectionProperties and getTenantId can reach
     * methods that are not on java.sql.Connection. getConnection returns this same object.
     */
    private final AbstractConnection connection;

    /**
     * Both arguments go through Objects.requireNonNull, so a null driver or connection throws
     * NullPointerException here, at construction. Every later delegation can therefore dereference
     * the fields without its own null check.
     */
    public AbstractDatabaseMetadata(final Driver driver,
                                    final AbstractConnection connection) {
        this.driver = Objects.requireNonNull(driver);
        this.connection = Objects.requireNonNull(connection);
    }

    /**
     * Package-private pass-through to the driver. Nothing is cached here, so each call sees
     * whatever the driver returns at that moment.
     */
    Driver.Beans getBeans() {
        return driver.getBeans();
    }

    /**
     * Returns the driver's nested map exactly as the driver returns it. Since nothing is copied,
     * any change a caller makes reaches the driver only if the driver hands out its own map.
     */
    Map<String, Map<String, String>> getProperties() {
        return driver.getProperties();
    }

    /**
     * Reads the properties from the connection on every call instead of keeping a copy taken at
     * construction.
     */
    ConnectionProperties getConnectionProperties() {
        return connection.getConnectionProperties();
    }

    /**
     * Tenant id is fetched from the connection on each call. Subclasses that build tenant-specific
     * metadata should go through this accessor rather than store the value themselves.
     */
    String getTenantId() {
        return connection.getTenantId();
    }

    /**
     * Throws SqlUnsupportedOperationException for every interface, including DatabaseMetaData
     * itself. A caller that checks isWrapperFor first gets false and so never reaches this throw.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        log.debug("unwrap({}) called...", iface);

        throw new SqlUnsupportedOperationException();
    }

    /**
     * Returns false whatever class is passed, so generic code that probes for vendor extensions
     * gives up here instead of calling unwrap.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        log.debug("isWrapperFor({}) called...", iface);

        return false;
    }

    /**
     * Neither procedures nor tables are reported as universally callable or selectable. Tools must
     * check access to each object themselves.
     */
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        log.debug("allProceduresAreCallable() called...");

        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        log.debug("allTablesAreSelectable() called...");

        return false;
    }

    /**
     * Returns null rather than the connection URL, so callers that show or log the URL have to
     * allow for null.
     */
    @Override
    public String getURL() throws SQLException {
        log.debug("getURL() called...");

        return null;
    }

    /**
     * Always null. The user name is not read back from the connection or its properties.
     */
    @Override
    public String getUserName() throws SQLException {
        log.debug("getUserName() called...");

        return null;
    }

    /**
     * Reports every connection as read-only, which fits the false answers for positioned update,
     * positioned delete, SELECT FOR UPDATE and batch updates below.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        log.debug("isReadOnly() called...");

        return true;
    }

    /**
     * All four null-ordering checks (high, low, at start, at end) return false. A client therefore
     * cannot learn from this metadata where NULL values land in sorted results.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        log.debug("nullsAreSortedHigh() called...");

        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        log.debug("nullsAreSortedLow() called...");

        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        log.debug("nullsAreSortedAtStart() called...");

        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        log.debug("nullsAreSortedAtEnd() called...");

        return false;
    }

    /**
     * The product name is a fixed literal. The product version is "unknown", and
     * getDatabaseMajorVersion and getDatabaseMinorVersion return 0, so nothing here depends on a
     * server response.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        log.debug("getDatabaseProductName() called...");

        return "Infor Data Lake";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        log.debug("getDatabaseProductVersion() called...");

        return "unknown";
    }

    @Override
    public String getDriverName() throws SQLException {
        log.debug("getDriverName() called...");

        return "Infor Compass JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // Driver version strings and numbers come from driver.getVersionInfo() on each call, so
        // these three methods always agree with what the driver reports.
        log.debug("getDriverVersion() called...");

        return driver.getVersionInfo().getDriverVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        log.debug("getDriverMajorVersion() called...");

        return driver.getVersionInfo().getDriverMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        log.debug("getDriverMinorVersion() called...");

        return driver.getVersionInfo().getDriverMinorVersion();
    }

    /**
     * Both local-file questions answer false: table data is not reported as kept in files on the
     * client machine.
     */
    @Override
    public boolean usesLocalFiles() throws SQLException {
        log.debug("usesLocalFiles() called...");

        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        log.debug("usesLocalFilePerTable() called...");

        return false;
    }

    /**
     * All eight identifier-case checks, quoted and unquoted, return false. A tool therefore cannot
     * tell from them whether names are stored upper, lower or mixed case, and has to keep names
     * exactly as it received them.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        log.debug("supportsMixedCaseIdentifiers() called...");

        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        log.debug("storesUpperCaseIdentifiers() called...");

        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        log.debug("storesLowerCaseIdentifiers() called...");

        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        log.debug("storesMixedCaseIdentifiers() called...");

        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        log.debug("supportsMixedCaseQuotedIdentifiers() called...");

        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        log.debug("storesUpperCaseQuotedIdentifiers() called...");

        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        log.debug("storesLowerCaseQuotedIdentifiers() called...");

        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        log.debug("storesMixedCaseQuotedIdentifiers() called...");

        return false;
    }

    /**
     * A double quote is the identifier quote. A tool quoting a table called order would emit
     * "order", with the quote character on both sides.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        log.debug("getIdentifierQuoteString() called...");

        return "\"";
    }

    /**
     * The keyword list and the four function lists are all empty strings. JDBC defines these as
     * comma-separated lists, so an empty string advertises zero extra keywords and zero functions,
     * not one blank entry.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        log.debug("getSQLKeywords() called...");

        return "";
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        log.debug("getNumericFunctions() called...");

        return "";
    }

    @Override
    public String getStringFunctions() throws SQLException {
        log.debug("getStringFunctions() called...");

        return "";
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        log.debug("getSystemFunctions() called...");

        return "";
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        log.debug("getTimeDateFunctions() called...");

        return "";
    }

    /**
     * A backslash escapes wildcards in the pattern arguments of metadata calls. For example, the
     * pattern my\_table matches only the literal name my_table, while my_table would also match
     * myXtable, because an unescaped underscore stands for any single character.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        log.debug("getSearchStringEscape() called...");

        return "\\";
    }

    /**
     * Null, not an empty string, so callers that concatenate or split this value must check for
     * null first.
     */
    @Override
    public String getExtraNameCharacters() throws SQLException {
        log.debug("getExtraNameCharacters() called...");

        return null;
    }

    /**
     * ALTER TABLE support for adding and dropping columns is reported false, which fits isReadOnly
     * returning true.
     */
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        log.debug("supportsAlterTableWithAddColumn() called...");

        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        log.debug("supportsAlterTableWithDropColumn() called...");

        return false;
    }

    /**
     * Column aliasing, table correlation names and GROUP BY are the only SQL features in this
     * block reported as supported; every other feature check from here to the transaction methods
     * returns false.
     */
    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        log.debug("supportsColumnAliasing() called...");

        return true;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        log.debug("nullPlusNonNullIsNull() called...");

        return false;
    }

    /**
     * The no-argument form reports no CONVERT support at all, and the two-argument form below
     * agrees for every pair of types.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        log.debug("supportsConvert() called...");

        return false;
    }

    /**
     * The type codes are only logged and never compared, so every pair, including a type converted
     * to itself, gets false.
     */
    @Override
    public boolean supportsConvert(int fromType,
                                   int toType) throws SQLException {
        log.debug("supportsConvert({}, {}) called...", fromType, toType);

        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        log.debug("supportsTableCorrelationNames() called...");

        return true;
    }

    /**
     * Correlation names are supported, but not ones that must differ from the table name; both
     * answers are constants.
     */
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        log.debug("supportsDifferentTableCorrelationNames() called...");

        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        log.debug("supportsExpressionsInOrderBy() called...");

        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        log.debug("supportsOrderByUnrelated() called...");

        return false;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        log.debug("supportsGroupBy() called...");

        return true;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        log.debug("supportsGroupByUnrelated() called...");

        return false;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        log.debug("supportsGroupByBeyondSelect() called...");

        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        log.debug("supportsLikeEscapeClause() called...");

        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        log.debug("supportsMultipleResultSets() called...");

        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        log.debug("supportsMultipleTransactions() called...");

        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        log.debug("supportsNonNullableColumns() called...");

        return false;
    }

    /**
     * No SQL grammar level (minimum, core or extended) and no ANSI-92 level is claimed. A tool
     * that picks a dialect from these flags will fall back to its most basic one.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        log.debug("supportsMinimumSQLGrammar() called...");

        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        log.debug("supportsCoreSQLGrammar() called...");

        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        log.debug("supportsExtendedSQLGrammar() called...");

        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        log.debug("supportsANSI92EntryLevelSQL() called...");

        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        log.debug("supportsANSI92IntermediateSQL() called...");

        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        log.debug("supportsANSI92FullSQL() called...");

        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        log.debug("supportsIntegrityEnhancementFacility() called...");

        return false;
    }

    /**
     * No outer join form is reported: full, limited and plain outer joins all return false.
     */
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        log.debug("supportsOuterJoins() called...");

        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        log.debug("supportsFullOuterJoins() called...");

        return false;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        log.debug("supportsLimitedOuterJoins() called...");

        return false;
    }

    /**
     * Catalogs are named "database" and schemas "schema". The catalog separator is an empty
     * string, and isCatalogAtStart is false, so a tool building qualified names gets no separator
     * to insert between catalog and table.
     */
    @Override
    public String getSchemaTerm() throws SQLException {
        log.debug("getSchemaTerm() called...");

        return "schema";
    }

    /**
     * The procedure term is null, consistent with supportsStoredProcedures and getProcedures
     * reporting nothing.
     */
    @Override
    public String getProcedureTerm() throws SQLException {
        log.debug("getProcedureTerm() called...");

        return null;
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        log.debug("getCatalogTerm() called...");

        return "database";
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        log.debug("isCatalogAtStart() called...");

        return false;
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        log.debug("getCatalogSeparator() called...");

        return "";
    }

    /**
     * All ten schema and catalog placement checks (data manipulation, procedure calls, table,
     * index and privilege definitions) return false, so tools should not qualify names with a
     * schema or catalog in statements.
     */
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        log.debug("supportsSchemasInDataManipulation() called...");

        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        log.debug("supportsSchemasInProcedureCalls() called...");

        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        log.debug("supportsSchemasInTableDefinitions() called...");

        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        log.debug("supportsSchemasInIndexDefinitions() called...");

        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        log.debug("supportsSchemasInPrivilegeDefinitions() called...");

        return false;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        log.debug("supportsCatalogsInDataManipulation() called...");

        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        log.debug("supportsCatalogsInProcedureCalls() called...");

        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        log.debug("supportsCatalogsInTableDefinitions() called...");

        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        log.debug("supportsCatalogsInIndexDefinitions() called...");

        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        log.debug("supportsCatalogsInPrivilegeDefinitions() called...");

        return false;
    }

    /**
     * Positioned update, positioned delete and SELECT FOR UPDATE are all unsupported, which fits
     * the read-only answer.
     */
    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        log.debug("supportsPositionedDelete() called...");

        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        log.debug("supportsPositionedUpdate() called...");

        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        log.debug("supportsSelectForUpdate() called...");

        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        log.debug("supportsStoredProcedures() called...");

        return false;
    }

    /**
     * No subquery form is reported: comparisons, EXISTS, IN, quantified and correlated subqueries
     * all return false.
     */
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        log.debug("supportsSubqueriesInComparisons() called...");

        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        log.debug("supportsSubqueriesInExists() called...");

        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        log.debug("supportsSubqueriesInIns() called...");

        return false;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        log.debug("supportsSubqueriesInQuantifieds() called...");

        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        log.debug("supportsCorrelatedSubqueries() called...");

        return false;
    }

    /**
     * UNION and UNION ALL are both reported unsupported, so tools that check these flags will not
     * generate set operations.
     */
    @Override
    public boolean supportsUnion() throws SQLException {
        log.debug("supportsUnion() called...");

        return false;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        log.debug("supportsUnionAll() called...");

        return false;
    }

    /**
     * Cursors and statements are not reported as staying open across commit or rollback. Since
     * supportsTransactions is false, these cases do not arise through this driver.
     */
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        log.debug("supportsOpenCursorsAcrossCommit() called...");

        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        log.debug("supportsOpenCursorsAcrossRollback() called...");

        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        log.debug("supportsOpenStatementsAcrossCommit() called...");

        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        log.debug("supportsOpenStatementsAcrossRollback() called...");

        return false;
    }

    /**
     * Every getMax* method returns 0. In JDBC metadata, 0 means there is no limit or the limit is
     * not known, so tools should not cap lengths or counts because of these answers.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        log.debug("getMaxBinaryLiteralLength() called...");

        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        log.debug("getMaxCharLiteralLength() called...");

        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        log.debug("getMaxColumnNameLength() called...");

        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        log.debug("getMaxColumnsInGroupBy() called...");

        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        log.debug("getMaxColumnsInIndex() called...");

        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        log.debug("getMaxColumnsInOrderBy() called...");

        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        log.debug("getMaxColumnsInSelect() called...");

        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        log.debug("getMaxColumnsInTable() called...");

        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException {
        log.debug("getMaxConnections() called...");

        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        log.debug("getMaxCursorNameLength() called...");

        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        log.debug("getMaxIndexLength() called...");

        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        log.debug("getMaxSchemaNameLength() called...");

        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        log.debug("getMaxProcedureNameLength() called...");

        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        log.debug("getMaxCatalogNameLength() called...");

        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        log.debug("getMaxRowSize() called...");

        return 0;
    }

    /**
     * Reported false; with getMaxRowSize returning 0, no row size limit is stated either way.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        log.debug("doesMaxRowSizeIncludeBlobs() called...");

        return false;
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        log.debug("getMaxStatementLength() called...");

        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException {
        log.debug("getMaxStatements() called...");

        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        log.debug("getMaxTableNameLength() called...");

        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        log.debug("getMaxTablesInSelect() called...");

        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        log.debug("getMaxUserNameLength() called...");

        return 0;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        log.debug("getDefaultTransactionIsolation() called...");

        // No transactions, matching supportsTransactions returning false.
        return Connection.TRANSACTION_NONE;
    }

    /**
     * No transaction support is reported. This and every transaction method below return false for
     * any argument, and the isolation level passed in is only logged.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        log.debug("supportsTransactions() called...");

        return false;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        log.debug("supportsTransactionIsolationLevel({}) called...", level);

        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        log.debug("supportsDataDefinitionAndDataManipulationTransactions() called...");

        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        log.debug("supportsDataManipulationTransactionsOnly() called...");

        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        log.debug("dataDefinitionCausesTransactionCommit() called...");

        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        log.debug("dataDefinitionIgnoredInTransactions() called...");

        return false;
    }

    /**
     * Returns null instead of a result set, so a caller must test for null before calling next().
     * The same applies to getProcedureColumns, getCatalogs, the privilege, best-row and
     * version-column lookups, getTypeInfo, getIndexInfo, getUDTs, the super-type and attribute
     * lookups, getClientInfoProperties, and the function and pseudo-column lookups.
     */
    @Override
    public ResultSet getProcedures(String catalog,
                                   String schemaPattern,
                                   String procedureNamePattern) throws SQLException {
        log.debug("getProcedures({}, {}, {}) called...", catalog, schemaPattern, procedureNamePattern);

        return null;
    }

    @Override
    public ResultSet getProcedureColumns(String catalog,
                                         String schemaPattern,
                                         String procedureNamePattern,
                                         String columnNamePattern) throws SQLException {
        log.debug("getProcedureColumns({}, {}, {}, {}) called...", catalog, schemaPattern, procedureNamePattern, columnNamePattern);

        return null;
    }

    /**
     * Delegates to getSchemas(catalog, schemaPattern) with both arguments null. In JDBC a null
     * catalog and a null pattern mean no narrowing, so the result is whatever the subclass returns
     * for all schemas.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        log.debug("getSchemas() called...");

        return getSchemas(null, null);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        log.debug("getCatalogs() called...");

        return null;
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog,
                                         String schema,
                                         String table,
                                         String columnNamePattern) throws SQLException {
        log.debug("getColumnPrivileges({}, {}, {}, {}) called...", catalog, schema, table, columnNamePattern);

        return null;
    }

    @Override
    public ResultSet getTablePrivileges(String catalog,
                                        String schemaPattern,
                                        String tableNamePattern) throws SQLException {
        log.debug("getTablePrivileges({}, {}, {}) called...", catalog, schemaPattern, tableNamePattern);

        return null;
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog,
                                          String schema,
                                          String table,
                                          int scope,
                                          boolean nullable) throws SQLException {
        log.debug("getBestRowIdentifier({}, {}, {}, {}, {}) called...", catalog, schema, table, scope, nullable);

        return null;
    }

    @Override
    public ResultSet getVersionColumns(String catalog,
                                       String schema,
                                       String table) throws SQLException {
        log.debug("getVersionColumns({}, {}, {}) called...", catalog, schema, table);

        return null;
    }

    /**
     * The catalog, schema and table are only logged and never used to pick the answer, so every
     * table gets the same result from CannedResultSet.PRIMARY_KEYS. The three other key lookups
     * below work the same way with their own CannedResultSet constants.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog,
                                    String schema,
                                    String table) throws SQLException {
        log.debug("getPrimaryKeys({}, {}, {}) called...", catalog, schema, table);

        return CannedResultSet.PRIMARY_KEYS.emptyResultSet();
    }

    @Override
    public ResultSet getImportedKeys(String catalog,
                                     String schema,
                                     String table) throws SQLException {
        log.debug("getImportedKeys({}, {}, {}) called...", catalog, schema, table);

        return CannedResultSet.IMPORTED_KEYS.emptyResultSet();
    }

    @Override
    public ResultSet getExportedKeys(String catalog,
                                     String schema,
                                     String table) throws SQLException {
        log.debug("getExportedKeys({}, {}, {}) called...", catalog, schema, table);

        return CannedResultSet.EXPORTED_KEYS.emptyResultSet();
    }

    /**
     * All six parent and foreign table arguments are ignored apart from logging. The returned
     * result set does not depend on which pair of tables is asked about.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog,
                                       String parentSchema,
                                       String parentTable,
                                       String foreignCatalog,
                                       String foreignSchema,
                                       String foreignTable) throws SQLException {
        log.debug("getCrossReference({}, {}, {}, {}, {}, {}) called...", parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);

        return CannedResultSet.CROSS_REFERENCES.emptyResultSet();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        log.debug("getTypeInfo() called...");

        return null;
    }

    @Override
    public ResultSet getIndexInfo(String catalog,
                                  String schema,
                                  String table,
                                  boolean unique,
                                  boolean approximate) throws SQLException {
        log.debug("getIndexInfo({}, {}, {}, {}, {}) called...", catalog, schema, table, unique, approximate);

        return null;
    }

    /**
     * Only ResultSet.TYPE_FORWARD_ONLY gives true. For example, TYPE_SCROLL_INSENSITIVE or
     * TYPE_SCROLL_SENSITIVE returns false, so tools should not request scrollable result sets.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        log.debug("supportsResultSetType({}) called...", type);

        return ResultSet.TYPE_FORWARD_ONLY == type;
    }

    /**
     * False for every pair, including TYPE_FORWARD_ONLY with CONCUR_READ_ONLY, because neither
     * argument is examined.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        log.debug("supportsResultSetConcurrency({}, {}) called...", type, concurrency);

        return false;
    }

    /**
     * The six visibility checks and the three detection checks ignore the type argument and all
     * return false, so no update, delete or insert is reported as visible or detectable for any
     * result set type.
     */
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        log.debug("ownUpdatesAreVisible({}) called...", type);

        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        log.debug("ownDeletesAreVisible({}) called...", type);

        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        log.debug("ownInsertsAreVisible({}) called...", type);

        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        log.debug("othersUpdatesAreVisible({}) called...", type);

        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        log.debug("othersDeletesAreVisible({}) called...", type);

        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        log.debug("othersInsertsAreVisible({}) called...", type);

        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        log.debug("updatesAreDetected({}) called...", type);

        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        log.debug("deletesAreDetected({}) called...", type);

        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        log.debug("insertsAreDetected({}) called...", type);

        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        log.debug("supportsBatchUpdates() called...");

        return false;
    }

    @Override
    public ResultSet getUDTs(String catalog,
                             String schemaPattern,
                             String typeNamePattern,
                             int[] types) throws SQLException {
        log.debug("getUDTs({}, {}, {}, {}) called...", catalog, schemaPattern, typeNamePattern, types);

        return null;
    }

    /**
     * Returns the connection passed to the constructor, so comparing it with the caller's
     * connection by identity holds.
     */
    @Override
    public Connection getConnection() throws SQLException {
        log.debug("getConnection() called...");

        return connection;
    }

    /**
     * Savepoints, named parameters, multiple open results and generated keys are all reported
     * unsupported; generatedKeyAlwaysReturned at the end agrees.
     */
    @Override
    public boolean supportsSavepoints() throws SQLException {
        log.debug("supportsSavepoints() called...");

        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        log.debug("supportsNamedParameters() called...");

        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        log.debug("supportsMultipleOpenResults() called...");

        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        log.debug("supportsGetGeneratedKeys() called...");

        return false;
    }

    @Override
    public ResultSet getSuperTypes(String catalog,
                                   String schemaPattern,
                                   String typeNamePattern) throws SQLException {
        log.debug("getSuperTypes({}, {}, {}) called...", catalog, schemaPattern, typeNamePattern);

        return null;
    }

    @Override
    public ResultSet getSuperTables(String catalog,
                                    String schemaPattern,
                                    String tableNamePattern) throws SQLException {
        log.debug("getSuperTables({}, {}, {}) called...", catalog, schemaPattern, tableNamePattern);

        return null;
    }

    @Override
    public ResultSet getAttributes(String catalog,
                                   String schemaPattern,
                                   String typeNamePattern,
                                   String attributeNamePattern) throws SQLException {
        log.debug("getAttributes({}, {}, {}, {}) called...", catalog, schemaPattern, typeNamePattern, attributeNamePattern);

        return null;
    }

    /**
     * The holdability argument is only logged, so every value, including the one
     * getResultSetHoldability reports, gets false.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        log.debug("supportsResultSetHoldability({}) called...", holdability);

        return false;
    }

    /**
     * Reports ResultSet.HOLD_CURSORS_OVER_COMMIT as the default holdability. The value is a
     * constant and does not depend on the connection.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        log.debug("getResultSetHoldability() called...");

        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        log.debug("getDatabaseMajorVersion() called...");

        return 0;
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        log.debug("getDatabaseMinorVersion() called...");

        return 0;
    }

    /**
     * Together with getJDBCMinorVersion, this reports JDBC 4.2: major 4, minor 2.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        log.debug("getJDBCMajorVersion() called...");

        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        log.debug("getJDBCMinorVersion() called...");

        return 2;
    }

    @Override
    public int getSQLStateType() throws SQLException {
        log.debug("getSQLStateType() called...");

        return 0;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        log.debug("locatorsUpdateCopy() called...");

        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        log.debug("supportsStatementPooling() called...");

        return false;
    }

    /**
     * Reports ROWID_UNSUPPORTED, so tools should not ask for RowId values from result sets.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        log.debug("getRowIdLifetime() called...");

        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        log.debug("supportsStoredFunctionsUsingCallSyntax() called...");

        return false;
    }

    /**
     * False: an auto-commit failure is not reported as closing open result sets.
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        log.debug("autoCommitFailureClosesAllResultSets() called...");

        return false;
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        log.debug("getClientInfoProperties() called...");

        return null;
    }

    @Override
    public ResultSet getFunctions(String catalog,
                                  String schemaPattern,
                                  String functionNamePattern) throws SQLException {
        log.debug("getFunctions({}, {}, {}) called...", catalog, schemaPattern, functionNamePattern);

        return null;
    }

    @Override
    public ResultSet getFunctionColumns(String catalog,
                                        String schemaPattern,
                                        String functionNamePattern,
                                        String columnNamePattern) throws SQLException {
        log.debug("getFunctionColumns({}, {}, {}, {}) called...", catalog, schemaPattern, functionNamePattern, columnNamePattern);

        return null;
    }

    @Override
    public ResultSet getPseudoColumns(String catalog,
                                      String schemaPattern,
                                      String tableNamePattern,
                                      String columnNamePattern) throws SQLException {
        log.debug("getPseudoColumns({}, {}, {}, {}) called...", catalog, schemaPattern, tableNamePattern, columnNamePattern);

        return null;
    }

    /**
     * False, in line with supportsGetGeneratedKeys, so callers should not expect generated keys
     * back after any statement.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        log.debug("generatedKeyAlwaysReturned() called...");

        return false;
    }
}
