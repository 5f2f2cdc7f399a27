package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;

import com.branerix.stubs.query.QueryServiceStandIn;
import com.branerix.stubs.signin.SignInServiceStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With {@code transpiler.tls.allowManInTheMiddleAttack: "true"} the driver signs in and queries over HTTPS although
 * the stand-ins' certificate is self-signed and does not name the host the sign-in service is reached by.
 */
public class TlsTest {

    private static QueryServiceStandIn query;
    private static SignInServiceStandIn signIn;

    static {
        // Read when name lookup starts: a host name for this machine that the certificate does not hold.
        try {
            Path hosts = Files.createTempFile("hosts", "");
            Files.write(hosts, "127.0.0.1 localhost sign-in.test\n".getBytes(StandardCharsets.UTF_8));
            // With jdk.net.hosts.file set, names resolve from this file instead of the system's
            // resolver. Every host used here must be listed, localhost too.
            System.setProperty("jdk.net.hosts.file", hosts.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @BeforeClass
    public static void startServices() {
        query = QueryServiceStandIn.start(0, true, null, null);
        signIn = SignInServiceStandIn.start(0, true, "ACME_TST", "client", "client-secret", "user", "password", query);
        // Written before the first connection in this JVM.
        TestResources.use("InforCompass.yaml", "transpiler:\n  tls:\n    allowManInTheMiddleAttack: \"true\"\n");
    }

    @AfterClass
    public static void stopServices() {
        signIn.stop();
        query.stop();
    }

    @Test
    public void signsInAndQueriesOverHttpsWithoutChecks() throws Exception {
        String ionApiJson = signIn.ionApiJson().replace("localhost", "sign-in.test");
        try (Connection connection = DriverManager.getConnection("jdbc:infordatalake://ACME_TST",
                IonApiSignInTest.credentials(ionApiJson))) {
            assertEquals(42, IonApiSignInTest.answer(connection));
        }
    }
}
