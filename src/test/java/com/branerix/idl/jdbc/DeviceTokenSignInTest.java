/*
 * Drives the device-token sign-in through DriverManager and then reads the token files the driver
 * leaves under a fresh temporary user.home. Each test first calls refusal, which must see the
 * connection fail, and only then lists the stored token ids. It checks that the refusal message
 * names the stored id inside an authorize_device call. Whether a token is approved or refused is
 * set on the DeviceTokenServiceStandIn, which is started once per class with the
 * QueryServiceStandIn handed to it. The settings file sets
 * transpiler.tls.allowManInTheMiddleAttack before any connection is made.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.stubs.devicetoken.DeviceTokenServiceStandIn;
import com.branerix.stubs.query.QueryServiceStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in with auth=deviceToken through DriverManager against the device token and query service stand-ins, with
 * the device token folder under a temporary user home for each test.
 */
public class DeviceTokenSignInTest {

    private static QueryServiceStandIn query;
    private static DeviceTokenServiceStandIn devices;
    private static String url;
    private Path home;

    @BeforeClass
    public static void startServices() {
        // The settings go on the context class loader before the first connection, because the
        // driver reads them when it first initializes in this JVM.
        TestResources.use("InforCompass.yaml", "transpiler:\n  tls:\n    allowManInTheMiddleAttack: \"true\"\n");
        query = QueryServiceStandIn.start(0, true, null, null);
        devices = DeviceTokenServiceStandIn.start(0, query);
        // The port comes from the running DeviceTokenServiceStandIn, so the test needs no fixed
        // port; auth=deviceToken selects the sign-in path under test.
        url = "jdbc:infordatalake://localhost:" + devices.getBaseUri().getPort() + "?auth=deviceToken&tenant=ACME_TST&user=alice";
    }

    @AfterClass
    public static void stopServices() {
        devices.stop();
        query.stop();
    }

    @Before
    public void useNewHome() throws Exception {
        // A new folder per test means each test starts with no token file, so the counts of stored
        // tokens below start from zero.
        home = Files.createTempDirectory("device-token-home");
        // This is set before any connection in the test, so the token folder that storedTokenIds
        // reads is created under this home.
        System.setProperty("user.home", home.toString());
    }

    @Test
    public void firstConnectStoresATokenAndSaysTheDeviceIsNotAuthorized() throws Exception {
        // Must come before storedTokenIds: the token folder exists only after this first refused
        // connection.
        String message = refusal();
        List<String> stored = storedTokenIds();
        assertEquals(1, stored.size());
        assertTrue(message, message.contains("authorize_device('" + stored.get(0) + "')"));
    }

    @Test
    public void approvedDeviceConnectsAndQueries() throws Exception {
        refusal();
        // Approves the id the first refusal stored; the next connection with the same home reuses
        // that token file and must now succeed.
        devices.approve(storedTokenIds().get(0));
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet rs = connection.createStatement().executeQuery("select 6 * 7 as answer")) {
            assertTrue(rs.next());
            // The query reaches the QueryServiceStandIn, and 6 * 7 must come back as 42.
            assertEquals(42, rs.getInt("answer"));
        }
    }

    @Test
    public void pendingApprovalKeepsTheToken() throws Exception {
        refusal();
        List<String> stored = storedTokenIds();
        String message = refusal();
        // A second refusal while approval is still pending must leave the same single file, so the
        // id lists before and after are equal.
        assertEquals(stored, storedTokenIds());
        assertTrue(message, message.contains("authorize_device('" + stored.get(0) + "')"));
    }

    @Test
    public void invalidatedOrExpiredTokenIsDeletedAndANewOneRequested() throws Exception {
        refusal();
        // Each reason is tried in turn; the EXPIRED round starts from the new token that the
        // INVALIDATED round stored.
        for (String reason : Arrays.asList("INVALIDATED", "EXPIRED")) {
            String old = storedTokenIds().get(0);
            // After this refusal of the current token, the next connection must delete that file
            // and request a new token, leaving exactly one file whose id differs from old.
            devices.refuse(old, reason);
            String message = refusal();
            List<String> stored = storedTokenIds();
            assertEquals(reason, 1, stored.size());
            assertNotEquals(reason, old, stored.get(0));
            assertTrue(message, message.contains("authorize_device('" + stored.get(0) + "')"));
        }
    }

    /**
     * Success throws AssertionError, which is not an SQLException, so it escapes the catch and
     * fails the test. On the expected failure it returns the driver's message for the caller to
     * inspect.
     */
    private static String refusal() {
        try (Connection connection = DriverManager.getConnection(url)) {
            throw new AssertionError("connected with a device that is not authorized");
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    private List<String> storedTokenIds() throws Exception {
        // Files.list throws if the folder is missing, so call this only after a refusal;
        // try-with-resources closes the stream, which holds an open directory.
        try (Stream<Path> files = Files.list(Paths.get(home.toString(), ".infor", ".datalake", ".device", ".token"))) {
            // The id is the file name without a trailing .dt, e.g. abc.dt gives abc; the $ anchor
            // removes only a final extension.
            return files.map(f -> f.getFileName().toString().replaceFirst("\\.dt$", "")).collect(Collectors.toList());
        }
    }
}
