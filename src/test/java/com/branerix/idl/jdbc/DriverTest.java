/*
 * Checks the driver through the standard JDBC entry points with the settings set to the dummy
 * transpiler implementation, so no service is started. One test reads the dummy rows and the Java
 * types of their values. One checks that getPropertyInfo describes every property it lists and
 * leaves out hidden ones unless development is set. One matches the reported driver version
 * against the driver's major and minor numbers.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver as a JDBC host joins it, in dummy mode: found by DriverManager, connecting, reading the
 * dummy client's rows, describing its properties and reporting its version.
 */
public class DriverTest {

    /**
     * auth=none keeps any sign-in out of these tests.
     */
    private static final String URL = "jdbc:infordatalake://localhost?auth=none";

    @BeforeClass
    public static void useDummyImplementation() {
        // This must be in place before the first DriverManager call, because the driver reads its
        // settings when it first initializes in this JVM.
        TestResources.use("InforCompass.yaml", "transpiler:\n  implementation: dummy\n");
    }

    @Test
    public void connectsAndReadsTheDummyRows() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, new Properties());
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select * from anything")) {
            assertEquals(10, rs.getMetaData().getColumnCount());
            // Labels are 1-based, so the sixth of the ten columns is bigint_field.
            assertEquals("bigint_field", rs.getMetaData().getColumnLabel(6));
            assertTrue(rs.next());
            assertEquals("value1", rs.getString("field1"));
            assertEquals(1234567, rs.getObject("integer_field"));
            // getObject must give an Integer and a Long respectively, since assertEquals compares
            // the boxed values including their types.
            assertEquals(9876543210L, rs.getObject("bigint_field"));
            assertEquals(Boolean.TRUE, rs.getObject("boolean_field"));
            assertEquals(java.sql.Date.valueOf("2018-07-14"), rs.getObject("date_field"));
            // compareTo is used rather than equals, so a different scale such as 123456.7890 still
            // passes.
            assertEquals(0, new java.math.BigDecimal("123456.789").compareTo(rs.getBigDecimal("decimal_field")));
            assertTrue(rs.next());
            // The dummy result has exactly two rows.
            assertFalse(rs.next());
        }
    }

    @Test
    public void describesEachPropertyAndHidesHiddenOnes() throws Exception {
        java.sql.Driver driver = DriverManager.getDriver(URL);
        DriverPropertyInfo[] infos = driver.getPropertyInfo(URL, new Properties());
        assertTrue(Arrays.stream(infos).anyMatch(info -> info.name.equals("tenant")));
        // development is a hidden property, so it is absent when it is not set.
        assertFalse(Arrays.stream(infos).anyMatch(info -> info.name.equals("development")));
        for (DriverPropertyInfo info : infos) {
            // Each entry must have a description; its name serves as the assertion message.
            assertNotNull(info.name, info.description);
        }
        Properties development = new Properties();
        development.setProperty("development", "true");
        // With development=true every ConnectionProperty is described, hidden ones included, so
        // the count equals the enum's size.
        assertEquals(ConnectionProperty.values().length, driver.getPropertyInfo(URL, development).length);
    }

    @Test
    public void reportsTheBuiltVersion() throws Exception {
        java.sql.Driver driver = DriverManager.getDriver(URL);
        try (Connection connection = DriverManager.getConnection(URL, new Properties())) {
            String version = connection.getMetaData().getDriverVersion();
            // "0.0" would mean the version resource was not found.
            assertFalse(version.equals("0.0"));
            // A version such as 1.2.x must start with the driver's major and minor numbers
            // followed by a dot.
            assertTrue(version, version.startsWith(driver.getMajorVersion() + "." + driver.getMinorVersion() + "."));
        }
    }
}
