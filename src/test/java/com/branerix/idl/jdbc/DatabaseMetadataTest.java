/*
 * Opens one connection for the class to QueryServiceStandIn loaded from sample.sql and checks the
 * DatabaseMetaData answers. Schemas, tables and columns come from that database and are filtered
 * by LIKE patterns. The driver answers itself for table types, catalogs, client info properties,
 * keys, and its own name and version. column reads one column from every row of a result set.
 * disconnect closes the connection before stopping the service.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.stubs.query.QueryServiceStandIn;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatabaseMetaData through DriverManager: schemas, tables and columns from the query service
 * stand-in's database, and what the driver answers itself.
 */
public class DatabaseMetadataTest {

    private static QueryServiceStandIn service;
    private static Connection connection;
    private static DatabaseMetaData metadata;

    @BeforeClass
    public static void connect() throws SQLException {
        service = QueryServiceStandIn.start(0, false, "T", Paths.get(System.getProperty("stubs.dir"), "sample.sql"));
        // The token given here matches the "T" the service was started with, and auth and TLS are
        // turned off for the local server.
        connection = DriverManager.getConnection("jdbc:infordatalake://localhost:" + service.getBaseUri().getPort()
                + "?auth=none&tls=none&token=T");
        metadata = connection.getMetaData();
    }

    @AfterClass
    public static void disconnect() throws SQLException {
        connection.close();
        service.stop();
    }

    /**
     * Reads rows until next returns false, so the result set is used up afterwards.
     */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    @Test
    public void listsSchemasWithAndWithoutAPattern() throws Exception {
        List<String> all = column(metadata.getSchemas(), "TABLE_SCHEM");
        assertTrue(all.toString(), all.contains("SALES") && all.contains("HR"));
        // "SAL%" matches SALES but not HR.
        assertEquals(Collections.singletonList("SALES"), column(metadata.getSchemas(null, "SAL%"), "TABLE_SCHEM"));
        // a pattern holding "--" is a value, not the start of a comment
        assertFalse(metadata.getSchemas(null, "SALES--OLD").next());
    }

    @Test
    public void listsTablesByPatternAndType() throws Exception {
        // The lists are compared in order, so ORDERS must come before ORDER_LINES.
        assertEquals(Arrays.asList("ORDERS", "ORDER_LINES"),
                column(metadata.getTables(null, "SALES", "ORDER%", null), "TABLE_NAME"));
        assertEquals(Collections.singletonList("TABLE"),
                column(metadata.getTables(null, "HR", "%", new String[] { "TABLE" }), "TABLE_TYPE"));
        // HR has tables but no views, so the VIEW filter gives no rows.
        assertFalse(metadata.getTables(null, "HR", "%", new String[] { "VIEW" }).next());
    }

    @Test
    public void describesTheColumnsOfATable() throws Exception {
        ResultSet rs = metadata.getColumns(null, "SALES", "ORDERS", "%");
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString("COLUMN_NAME"));
            // ORDINAL_POSITION counts from 1, so the n-th row read must report n.
            assertEquals(names.size(), rs.getInt("ORDINAL_POSITION"));
            if (rs.getString("COLUMN_NAME").equals("AMOUNT")) {
                assertEquals(Types.NUMERIC, rs.getInt("DATA_TYPE"));
                // DECIMAL_DIGITS is the column's scale, 2 for AMOUNT.
                assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
            } else if (rs.getString("COLUMN_NAME").equals("SHIP_DATE")) {
                assertEquals(Types.DATE, rs.getInt("DATA_TYPE"));
            }
        }
        // ORDERS has nine columns, and ID comes first.
        assertEquals(9, names.size());
        assertEquals("ID", names.get(0));
    }

    @Test
    public void answersTheLocalParts() throws Exception {
        assertEquals(Arrays.asList("TABLE", "VIEW"), column(metadata.getTableTypes(), "TABLE_TYPE"));
        assertFalse(metadata.getCatalogs().next());
        assertTrue(column(metadata.getClientInfoProperties(), "NAME").contains("ApplicationName"));
        // Primary and imported keys come back as empty results rather than errors.
        assertFalse(metadata.getPrimaryKeys(null, "SALES", "ORDERS").next());
        assertFalse(metadata.getImportedKeys(null, "SALES", "ORDERS").next());
        ResultSetMetaData crossReference = metadata.getCrossReference(null, "SALES", "ORDERS", null, "SALES", "ORDER_LINES").getMetaData();
        // The cross reference has no rows but still has 14 columns, with PKCOLUMN_NAME fourth.
        assertEquals(14, crossReference.getColumnCount());
        assertEquals("PKCOLUMN_NAME", crossReference.getColumnName(4));
        // The version string must begin with the major and minor numbers joined by a dot.
        assertTrue(metadata.getDriverVersion().startsWith(metadata.getDriverMajorVersion() + "." + metadata.getDriverMinorVersion()));
        assertFalse(metadata.getDriverName().isEmpty() || metadata.getDatabaseProductName().isEmpty());
    }
}
