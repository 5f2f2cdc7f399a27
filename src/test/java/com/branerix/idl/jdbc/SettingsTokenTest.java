/*
 * Starts a plain HTTP QueryServiceStandIn that accepts the token settings-token. It then writes
 * settings giving that token and the service's base URI, so that a connection to a bare tenant URL
 * must reach this service with no sign-in service running. The settings are written after the
 * service starts because they need its URI.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.stubs.query.QueryServiceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in with the settings file's fixed token: {@code transpiler.token} and {@code transpiler.baseUrl} send the
 * queries to that base URL with that token, with no other sign-in.
 */
public class SettingsTokenTest {

    private static QueryServiceStandIn query;

    @BeforeClass
    public static void startQueryService() {
        query = QueryServiceStandIn.start(0, false, "settings-token", null);
        // This must come before the first connection, as the driver reads its settings when it
        // first initializes in this JVM.
        TestResources.use("InforCompass.yaml",
                "transpiler:\n  token: settings-token\n  baseUrl: " + query.getBaseUri() + "\n");
    }

    @AfterClass
    public static void stopQueryService() {
        query.stop();
    }

    @Test
    public void queriesWithTheSettingsToken() throws Exception {
        // The URL holds only a tenant and no properties are passed, so the settings alone lead the
        // driver to this service.
        try (Connection connection = DriverManager.getConnection("jdbc:infordatalake://ACME_TST", new Properties());
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select 42 as answer")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt("answer"));
        }
    }
}
