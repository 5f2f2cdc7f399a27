/*
 * Runs queries through DriverManager against one QueryServiceStandIn for the whole class, reached
 * over plain HTTP with token T. The settings set a 512-byte range size. connect adds the token and
 * an info.Origin client property to the shared URL, and each test opens its own connection. The
 * tests cover type mapping and nulls, a result spread over many ranges, maxRows, parameter
 * binding, warnings, cancellation, errors from the server and from transport, client info sent
 * with each statement, the driver's own tables answered without a request, and the refusal of a
 * wrong token.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.stubs.query.QueryServiceStandIn;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries through DriverManager against the query service stand-in, which runs them on its H2
 * database seeded from stubs/sample.sql.
 */
public class QueryServiceTest {

    private static QueryServiceStandIn service;
    /**
     * Holds no token, so that refusesAWrongToken can append a different one.
     */
    private static String url;

    @BeforeClass
    public static void startService() {
        // Small byte ranges, so that a result takes many of them.
        TestResources.use("InforCompass.yaml", "transpiler:\n  rangeSize: 512\n");
        // The stubs.dir system property must be set; Paths.get throws NullPointerException on a
        // null first argument.
        service = QueryServiceStandIn.start(0, false, "T", Paths.get(System.getProperty("stubs.dir"), "sample.sql"));
        // tls=none matches the plain HTTP service; tenant=X is what
        // answersTheDriversOwnTablesLocally later finds in CONNECTION_PROPERTY.
        url = "jdbc:infordatalake://localhost:" + service.getBaseUri().getPort() + "?auth=none&tls=none&tenant=X&user=Y";
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    private static Connection connect() throws SQLException {
        // info.Origin becomes the client info entry Origin, which
        // sendsTheClientInfoWithEachStatement expects to be test.
        return DriverManager.getConnection(url + "&token=T&info.Origin=test");
    }

    @Test
    public void connects() throws Exception {
        try (Connection connection = connect()) {
            assertTrue(connection.isValid(5));
        }
    }

    @Test
    public void readsEveryMappedTypeAndNulls() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM SALES.ORDERS ORDER BY ID")) {
            ResultSetMetaData metadata = rs.getMetaData();
            assertEquals(9, metadata.getColumnCount());
            // The columns are checked by position here: the fifth must be DECIMAL with scale 2,
            // and the sixth must map to java.sql.Timestamp.
            assertEquals(Types.DECIMAL, metadata.getColumnType(5));
            assertEquals(2, metadata.getScale(5));
            assertEquals("java.sql.Timestamp", metadata.getColumnClassName(6));

            assertTrue(rs.next());
            assertEquals(1, rs.getInt("ID"));
            assertEquals("Acme Corp", rs.getString("CUSTOMER"));
            // getObject must give the Integer 3, not a Long or a BigDecimal.
            assertEquals(3, rs.getObject("QUANTITY"));
            assertEquals(1234567890123L, rs.getLong("TOTAL_CENTS"));
            // BigDecimal.equals also compares scale, so the value must come back as 12345.67 with
            // a scale of exactly 2.
            assertEquals(new BigDecimal("12345.67"), rs.getObject("AMOUNT"));
            // The milliseconds (.123) and the UTC instant must both survive the trip.
            assertEquals(Timestamp.from(Instant.parse("2020-01-02T03:04:05.123Z")), rs.getTimestamp("ORDERED_AT"));
            assertEquals(Date.valueOf("2020-01-05"), rs.getObject("SHIP_DATE"));
            assertTrue(rs.getBoolean("PAID"));

            // Starts on row 1 and advances until ID is 5; asserting each next stops the loop with
            // a failure if the end is reached first.
            while (rs.getInt("ID") != 5) {
                assertTrue(rs.next());
            }
            assertEquals(0, rs.getInt("QUANTITY"));
            // getInt returns 0 for SQL NULL, so wasNull is the only way to tell it from a stored
            // 0.
            assertTrue(rs.wasNull());
            // Every column but the first is null in row 5.
            for (int column = 2; column <= 9; column++) {
                assertNull(rs.getObject(column));
            }
        }
    }

    @Test
    public void readsAResultOfManyRangesThroughExecute() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertTrue(statement.execute("SELECT ID, PRODUCT, PRICE FROM SALES.ORDER_LINES ORDER BY ID"));
            ResultSet rs = statement.getResultSet();
            int rows = 0;
            while (rs.next()) {
                // IDs must run from 1 upward in order with no gap or repeat, including where one
                // 512-byte range ends and the next begins.
                assertEquals(++rows, rs.getLong(1));
            }
            assertEquals(1000, rows);
        }
    }

    @Test
    public void maxRowsLimitsTheRecords() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // The table has 1000 rows, as the previous test shows, so only maxRows can stop the
            // result at 3.
            statement.setMaxRows(3);
            ResultSet rs = statement.executeQuery("SELECT ID FROM SALES.ORDER_LINES");
            int rows = 0;
            while (rs.next()) {
                rows++;
            }
            assertEquals(3, rows);
        }
    }

    @Test
    public void bindsEachSettableTypeAndNull() throws Exception {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(
                "SELECT ID FROM SALES.ORDERS WHERE CUSTOMER = ? AND QUANTITY = ? AND TOTAL_CENTS = ? AND AMOUNT = ?"
                        + " AND ORDERED_AT = ? AND SHIP_DATE = ? AND PAID = ? AND COALESCE(?, NOTE) = NOTE")) {
            statement.setString(1, "Acme Corp");
            statement.setInt(2, 3);
            statement.setLong(3, 1234567890123L);
            statement.setBigDecimal(4, new BigDecimal("12345.67"));
            statement.setTimestamp(5, Timestamp.from(Instant.parse("2020-01-02T03:04:05.123Z")));
            statement.setDate(6, Date.valueOf("2020-01-05"));
            statement.setBoolean(7, true);
            statement.setNull(8, Types.VARCHAR);
            ResultSet rs = statement.executeQuery();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // Only row 1 must match.
            assertFalse(rs.next());
        }
    }

    @Test
    public void bindsFloatAndDoubleByTheirDecimalText() throws Exception {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement("SELECT ID FROM SALES.ORDERS WHERE AMOUNT = ?")) {
            // The Double -0.42 must be sent as the text -0.42 so that it equals row 3's DECIMAL
            // AMOUNT.
            statement.setObject(1, -0.42);
            ResultSet rs = statement.executeQuery();
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            // The float must also be sent as -0.42, not as the longer digits it shows once widened
            // to double; the statement is then executed again with the new value.
            statement.setFloat(1, -0.42f);
            rs = statement.executeQuery();
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    public void warnsOfATimestampWithoutAnOffset() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT '2020-01-02T03:04:05'")) {
            assertTrue(rs.next());
            // The text has no offset, so it cannot be read as a timestamp. getTimestamp returns
            // null and sets wasNull, and the reason is left as a warning on the result set rather
            // than thrown.
            assertNull(rs.getTimestamp(1));
            assertTrue(rs.wasNull());
            assertTrue(rs.getWarnings().getMessage(), rs.getWarnings().getMessage().contains("to a timestamp"));
        }
    }

    @Test
    public void cancelStopsARunningStatement() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Cancels from another thread 1.5 seconds in, while executeQuery below is blocked;
            // checked exceptions are wrapped because runAsync takes a Runnable.
            CompletableFuture<Void> cancel = CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(1500);
                    statement.cancel();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            long started = System.nanoTime();
            try {
                // The query is made to run long, so only the cancel can end it within the bound
                // checked below.
                statement.executeQuery("SELECT SLEEP(1) FROM SYSTEM_RANGE(1, 60000)");
                fail("the cancelled statement returned a result");
            } catch (SQLException expected) {
                // the driver's own "Query has been cancelled." or the service's report of it
                assertTrue(expected.getMessage(), expected.getMessage().toLowerCase().contains("cancel"));
            }
            // get rethrows, wrapped, any failure of the cancelling thread; the 5-second limit
            // bounds the wait for it.
            cancel.get(5, TimeUnit.SECONDS);
            // Finishing well inside 30 seconds shows that the cancel actually stopped the query
            // rather than it running on.
            assertTrue("the statement ran on", System.nanoTime() - started < TimeUnit.SECONDS.toNanos(30));
        }
    }

    @Test
    public void reportsTheServersError() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeQuery("SELECT * FROM NO_SUCH_TABLE");
            fail("bad SQL returned a result");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_TABLE"));
            // The service's own error code must reach the caller through getErrorCode.
            assertEquals(42102, e.getErrorCode());
        }
    }

    @Test
    public void reportsTheCauseOfAFailureThatIsNoServerError() throws Exception {
        // This second service has no seed and is stopped after the connection is made, so the
        // query meets a closed port. requestRetries=0 lets the first refused request fail at once,
        // and its cause must show in the message.
        QueryServiceStandIn gone = QueryServiceStandIn.start(0, false, "T", null);
        try (Connection connection = DriverManager.getConnection("jdbc:infordatalake://localhost:"
                + gone.getBaseUri().getPort() + "?auth=none&tls=none&token=T&requestRetries=0");
             Statement statement = connection.createStatement()) {
            gone.stop();
            statement.executeQuery("SELECT 1");
            fail("a stopped service returned a result");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
        }
    }

    @Test
    public void sendsTheClientInfoWithEachStatement() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            connection.setClientInfo("ApplicationName", "QueryServiceTest");
            assertEquals("QueryServiceTest", connection.getClientInfo("ApplicationName"));
            statement.executeQuery("SELECT 1").close();
            // The last entry recorded by the service belongs to the request this statement just
            // made.
            Map<String, String> received = service.getReceivedClientInfo().get(service.getReceivedClientInfo().size() - 1);
            assertEquals("QueryServiceTest", received.get("ApplicationName"));
            // Origin comes from info.Origin in the URL and is sent along with the ApplicationName
            // set at runtime.
            assertEquals("test", received.get("Origin"));
        }
    }

    @Test
    public void answersTheDriversOwnTablesLocally() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Requests seen so far; the unchanged count at the end shows that both queries on the
            // driver's own tables were answered without a request.
            int sent = service.getReceivedClientInfo().size();
            ResultSet properties = statement.executeQuery("select * from datalake_jdbc_driver.CONNECTION_PROPERTY");
            boolean tenant = false;
            while (properties.next()) {
                // |= keeps the flag true once any row has NAME tenant with VALUE X.
                tenant |= properties.getString("NAME").equals("tenant") && properties.getString("VALUE").equals("X");
            }
            assertTrue(tenant);
            ResultSet beans = statement.executeQuery("select * from datalake_jdbc_driver.BEAN_USAGE");
            assertTrue(beans.next());
            assertEquals(sent, service.getReceivedClientInfo().size());
        }
    }

    @Test
    public void refusesAWrongToken() {
        try {
            // close runs only if the connection unexpectedly succeeds, and fail then ends the
            // test.
            DriverManager.getConnection(url + "&token=wrong").close();
            fail("connected with a wrong token");
        } catch (SQLException expected) {
            // the stand-in answers 403 to every token but its own
        }
    }
}
