package com.branerix.idl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.query.client.QueryClientAuthorizationException;
import com.branerix.stubs.query.QueryServiceStandIn;
import com.branerix.stubs.signin.SignInServiceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in with ION API credentials, the fallback when nothing else matches: a password grant at the sign-in service,
 * then a query token and base URL from its token exchange. The credentials come from the {@code ionApiCredentials}
 * property or from the file the settings name.
 */
public class IonApiSignInTest {

    /**
     * The URL names only the tenant, with no auth option, host or port, so the driver takes the
     * ION API fallback.
     */
    private static final String URL = "jdbc:infordatalake://ACME_TST";
    private static QueryServiceStandIn query;
    private static SignInServiceStandIn signIn;

    @BeforeClass
    public static void startServices() {
        query = QueryServiceStandIn.start(0, false, null, null);
        signIn = SignInServiceStandIn.start(0, false, "ACME_TST", "client", "client-secret", "user", "password", query);
        TestResources.use("InforCompass.yaml", "transpiler:\n  ionApiFileName: stand-in.ionapi\n");
    }

    @AfterClass
    public static void stopServices() {
        signIn.stop();
        query.stop();
    }

    @Test
    public void signsInWithTheCredentialsFileTheSettingsName() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        TestResources.use("stand-in.ionapi", signIn.ionApiJson());
        try (Connection connection = DriverManager.getConnection(URL, new Properties())) {
            assertEquals(42, answer(connection));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    @Test
    public void fetchesANewTokenOnceTheQueryServiceRefusesTheOldOne() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, credentials(signIn.ionApiJson()))) {
            // Revoking after connecting makes the service refuse the token the connection holds;
            // the answer 42 shows that the driver got a new one and ran the query.
            query.revokeTokens();
            assertEquals(42, answer(connection));
        }
    }

    @Test
    public void rejectsAWrongClientSecretOrPassword() {
        // The quotes limit each replacement to JSON string values equal to that exact text, e.g.
        // "password" becomes "wrong".
        for (String wrong : new String[] { "\"client-secret\"", "\"password\"" }) {
            try {
                DriverManager.getConnection(URL, credentials(signIn.ionApiJson().replace(wrong, "\"wrong\"")));
                fail("connected with " + wrong + " replaced");
            } catch (SQLException e) {
                // The authorization failure may be wrapped, so the whole cause chain is searched.
                assertTrue(wrong, causedBy(e, QueryClientAuthorizationException.class));
            }
        }
    }

    @Test
    public void reportsAMissingOrMalformedCredentialsFile() {
        try {
            DriverManager.getConnection(URL, new Properties());
            fail("connected without credentials");
        } catch (SQLException e) {
            // With no ionApiCredentials property and the earlier class loader restored, the named
            // file is missing, which must give Error 100 naming the file.
            assertTrue(e.getMessage(), e.getMessage().contains("Error 100")
                    && e.getMessage().contains("\"stand-in.ionapi\" was not found"));
        }
        try {
            // Credentials text that is not JSON must give Error 101.
            DriverManager.getConnection(URL, credentials("{not json"));
            fail("connected with malformed credentials");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error 101"));
        }
    }

    @Test
    public void refusesASelfSignedCertificateByDefault() {
        // This test starts its own pair of HTTPS services and stops them in finally, so that a
        // failed assertion leaves nothing running. This class's settings do not allow the
        // self-signed certificate, so the handshake must fail.
        QueryServiceStandIn secureQuery = QueryServiceStandIn.start(0, true, null, null);
        SignInServiceStandIn secureSignIn = SignInServiceStandIn.start(0, true, "ACME_TST", "client", "client-secret",
                "user", "password", secureQuery);
        try {
            DriverManager.getConnection(URL, credentials(secureSignIn.ionApiJson()));
            fail("connected to a self-signed certificate");
        } catch (SQLException e) {
            assertTrue(causedBy(e, SSLHandshakeException.class));
        } finally {
            secureSignIn.stop();
            secureQuery.stop();
        }
    }

    static Properties credentials(String ionApiJson) {
        Properties properties = new Properties();
        properties.setProperty("ionApiCredentials", ionApiJson);
        return properties;
    }

    /**
     * next is called once and its result is not checked before the value is read.
     */
    static int answer(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select 42 as answer")) {
            rs.next();
            return rs.getInt("answer");
        }
    }

    /**
     * Walks from e through getCause and returns true at the first throwable that is of the given
     * type or a subtype; reaching null gives false.
     */
    private static boolean causedBy(Throwable e, Class<? extends Throwable> type) {
        for (; e != null; e = e.getCause()) {
            if (type.isInstance(e)) {
                return true;
            }
        }
        return false;
    }
}
