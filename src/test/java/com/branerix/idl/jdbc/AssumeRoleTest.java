/*
 * Connects through DriverManager with an assumeRole URL, signing in by STS assume-role and a token
 * route started once for the class with tenant "T". connect passes tenant and user as connection
 * properties. The tests check a working query and the token the route records, the error for an
 * empty tenant and user, and the route's refusal for another tenant. That refusal must surface as
 * a QueryClientAuthenticationException in the cause chain.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.query.client.QueryClientAuthenticationException;
import com.branerix.stubs.query.QueryServiceStandIn;
import com.branerix.stubs.sts.StsStandIn;
import com.branerix.stubs.sts.TokenRouteStandIn;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in by STS assume-role as DriverManager joins it: STS and the token route are stand-ins the SDK finds through
 * its own settings (regions file, credentials and region as system properties, the stand-ins' trust store).
 */
public class AssumeRoleTest {

    private static TokenRouteStandIn routes;
    private static String url;

    @BeforeClass
    public static void startStandIns() throws Exception {
        QueryServiceStandIn query = QueryServiceStandIn.start(0, true, null, null);
        StsStandIn sts = StsStandIn.start(0, "us-east-1");
        routes = TokenRouteStandIn.start(query, sts, "T");
        // These system properties are shared by the whole JVM and stay set for the rest of the
        // run.
        sts.clientProperties(Files.createTempDirectory("sts").toFile()).forEach(System::setProperty);
        // Only the query service's port goes into the URL; the role ARN rides in the assumeRole
        // parameter.
        url = "jdbc:infordatalake://localhost:" + query.getBaseUri().getPort() + "?assumeRole=arn:aws:iam::000000000000:role/reader";
    }

    private static Connection connect(String tenant, String user) throws SQLException {
        Properties info = new Properties();
        info.setProperty("tenant", tenant);
        info.setProperty("user", user);
        return DriverManager.getConnection(url, info);
    }

    @Test
    public void connectsWithTheAssumedRoleAndQueries() throws Exception {
        try (Connection connection = connect("T", "U");
             ResultSet rs = connection.createStatement().executeQuery("select 42")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        // The route issued exactly one token, for tenant T and user U, under the assumed role's
        // session.
        assertEquals(Arrays.asList("T/U by arn:aws:sts::000000000000:assumed-role/reader/dmp-common-query-client"), routes.getIssued());
    }

    @Test
    public void namesTheMissingTenantAndUser() {
        try {
            connect("", "").close();
            fail();
        } catch (SQLException e) {
            // Either order of the two missing names is accepted.
            assertTrue(e.toString(), e.getMessage().matches(".*required with assumeRole: (tenant, user|user, tenant)"));
        }
    }

    @Test
    public void failsWithTheErrorTheTokenRouteReports() {
        try {
            connect("OTHER", "U").close();
            fail();
        } catch (SQLException e) {
            Throwable cause = e;
            // Walks the causes until the authentication exception or the end of the chain. If none
            // is found, the last cause's message is compared and the assertion fails.
            while (!(cause instanceof QueryClientAuthenticationException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("Authentication failed with {Message: No query access for OTHER/U}", cause.getMessage());
        }
    }
}
