/*
 * Supplies JDBC metadata answers for a transpiler-backed connection. Client info properties, table
 * types and catalogs come from fixed in-memory data wrapped in canned result sets. Schema, table
 * and column lookups instead load a stored SQL template, fill in the caller's filter arguments as
 * named variables, and run the resulting text on the owning connection through executeStoredQuery.
 * Only those three lookups issue a statement.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.datalake.client.ResourceFinder;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a {@code DatabaseMetadata} implementation which answers schema, table and column lookups by running
 * stored SQL query templates over the connection.
 */
public class TranspilerDatabaseMetadata extends AbstractDatabaseMetadata {

    /**
     * Turns the Driver package into a resource path by replacing dots with slashes. For a package
     * a.b this gives "a/b/query", so the schemas template is read from "a/b/query/schemas.sql".
     */
    private static final String QUERY_RESOURCE_PREFIX = Driver.class.getPackage().getName().replace(".", "/") + "/query";


    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ResourceFinder resourceFinder = new ResourceFinder();


    public TranspilerDatabaseMetadata(Driver driver, AbstractConnection connection) {
        super(driver, connection);
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        log.info("getClientInfoProperties() called...");
        // Rows are sorted by property name, so their order does not follow the enum's declaration
        // order. Each row holds the name, the maximum length as text, the default value and the
        // description.
        List<String[]> rows = Arrays.asList(ClientInfoName.values()).stream()
                .sorted(Comparator.comparing(ClientInfoName::getPropertyName))
                .map(name -> new String[] { name.getPropertyName(), String.valueOf(name.getMaximumValueLength()),
                        name.getDefaultValue(), name.getDescription() })
                .collect(Collectors.toList());
        return CannedResultSet.CLIENT_INFO_PROPERTIES.withData(rows);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        log.info("getTableTypes() called...");
        // Only TABLE and VIEW are reported, one row each.
        String[][] results = new String[][] { new String[] { "TABLE" }, new String[] { "VIEW" } };
        return CannedResultSet.TABLE_TYPES.withData(results);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        log.info("getCatalogs() called...");
        // Catalogs come back as an empty result set, yet the catalog argument is still passed as a
        // variable to the stored queries below.
        return CannedResultSet.CATALOGS.emptyResultSet();
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        log.info("getSchemas({}, {}) called...", catalog, schemaPattern);
        // Null arguments become null map entries, which HashMap accepts; QueryTemplate decides how
        // they render.
        Map<String,String> variables = new HashMap<>();
        variables.put("catalog", catalog);
        variables.put("schemaPattern",schemaPattern);
        return executeStoredQuery("schemas", variables);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        log.info("getTables({}, {}, {}, {}) called...", catalog, schemaPattern, tableNamePattern, types);
        Map<String,String> variables = new HashMap<>();
        variables.put("catalog",catalog);
        variables.put("schemaPattern", schemaPattern);
        variables.put("tableNamePattern", tableNamePattern);
        // A null or empty types array leaves "type" out of the map entirely. With several types
        // only the first is kept, so {"TABLE","VIEW"} filters on TABLE alone.
        if (types != null && types.length > 0) {
            variables.put("type",types[0]);
            if (types.length > 1) {
                log.warn("Multiple types is not supported by getTables, only the first provided type will be used.  types={}",
                    Arrays.asList(types));
            }
        }
        return executeStoredQuery("tables", variables);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
                throws SQLException {
        log.info("getColumns({}, {}, {}, {}) called...", catalog, schemaPattern, tableNamePattern, columnNamePattern);
        Map<String,String> variables = new HashMap<>();
        variables.put("catalog", catalog);
        variables.put("schemaPattern", schemaPattern);
        variables.put("tableNamePattern", tableNamePattern);
        variables.put("columnNamePattern", columnNamePattern);
        return executeStoredQuery("columns", variables);
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        log.info("supportsSchemasInDataManipulation() called...");
        return true;
    }

    private ResultSet executeStoredQuery(String name, Map<String, String> variables) throws SQLException {
        // The query name selects the template file under the prefix, and try-with-resources closes
        // the stream on every path. Read or close failures surface as SQLException carrying the
        // query name.
        try (InputStream queryStream = resourceFinder.apply(QUERY_RESOURCE_PREFIX + "/" + name + ".sql")) {
            List<String> sqlLines = IOUtils.readLines(queryStream, StandardCharsets.UTF_8);
            QueryTemplate template = new QueryTemplate(sqlLines);

            // Joining the template's output lines with newlines keeps the template's line
            // structure in the final SQL.
            String sql = String.join("\n", template.apply(variables));
            // A new Statement is created per lookup and left open here, because closing it would
            // also close the ResultSet handed back to the caller.
            return getConnection().createStatement().executeQuery(sql);
        } catch (IOException e) {
            throw new SQLException("Unable to locate SQL for query " + name, e);
        }
    }

}
