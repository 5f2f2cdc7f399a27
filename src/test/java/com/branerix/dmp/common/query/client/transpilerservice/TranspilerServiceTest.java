/*
 * Runs the TranspilerService client against local query, STS and token-route services, started
 * once for the class with tenant "SAMPLE_TENANT". The STS side's client properties become system
 * properties, so DefaultAWSCredentialsProviderChain and Application.main both find its user keys.
 * The tests cover a token plus user call, a 403 for keys the STS side does not know, and the text
 * Application prints.
 */
package com.branerix.dmp.common.query.client.transpilerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenResult;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetUserRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.TranspilerServiceException;
import com.branerix.idl.shaded.com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.branerix.idl.shaded.com.amazonaws.auth.BasicAWSCredentials;
import com.branerix.idl.shaded.com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.branerix.stubs.query.QueryServiceStandIn;
import com.branerix.stubs.sts.StsStandIn;
import com.branerix.stubs.sts.TokenRouteStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transpiler service client as a library caller and the sample Application use it, against the token route
 * stand-in; the SDK signs with the STS stand-in's user keys from system properties.
 */
public class TranspilerServiceTest {

    private static String endpoint;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The query service takes a free port, and its base URI is the endpoint every client here
        // uses.
        QueryServiceStandIn query = QueryServiceStandIn.start(0, true, null, null);
        StsStandIn sts = StsStandIn.start(0, "us-east-1");
        TokenRouteStandIn.start(query, sts, "SAMPLE_TENANT");
        // System properties are shared by the whole JVM, so these settings stay in force for later
        // tests in the same process.
        sts.clientProperties(Files.createTempDirectory("sts").toFile()).forEach(System::setProperty);
        endpoint = query.getBaseUri().toString();
    }

    @Test
    public void getsATokenAndTheUser() {
        TranspilerService client = TranspilerService.builder()
                .iamCredentials(DefaultAWSCredentialsProviderChain.getInstance()).endpoint(endpoint).build();
        // The tenant matches the one the token route was started with, so a token comes back with
        // no error.
        GetTokenResult result = client.getToken(new GetTokenRequest().tenantId("SAMPLE_TENANT").principalId("U"));
        assertNotNull(result.getAuthToken());
        assertNull(result.getError());
        assertNotNull(client.getUser(new GetUserRequest()).getEmpty());
        client.shutdown();
    }

    @Test
    public void refusesUnknownCredentialsWithTheServiceMessage() {
        TranspilerService client = TranspilerService.builder()
                .iamCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIAUNKNOWN", "secret")))
                .endpoint(endpoint).build();
        try {
            client.getUser(new GetUserRequest());
            fail();
        } catch (TranspilerServiceException e) {
            assertEquals(403, e.sdkHttpMetadata().httpStatusCode());
            assertEquals("The security token included in the request is invalid.", e.getMessage());
        }
    }

    @Test
    public void applicationPrintsTheTokenResult() {
        // System.out is swapped for a buffer and restored in finally, so Application's output can
        // be checked and later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Application.main(new String[] { endpoint });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("tokenRequest = {TenantId: SAMPLE_TENANT,PrincipalId: "));
        // The result line shows only that a token is present, not its value, and that there is no
        // error.
        assertTrue(printed.toString(), printed.toString().contains("tokenResult = {AuthToken: present, Error: null}"));
    }
}
