package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.datalake.client.service.DataLakeClientService;
import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.RetryConfiguration;
import com.branerix.dmp.common.oauth.client.TimeoutConfiguration;
import com.branerix.dmp.common.oauth.zerolegged.client.OAuthZeroleggedClient;
import com.branerix.dmp.common.oauth2.client.utils.OAuth2Client;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.stubs.datalake.DataLakeStandIn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Starts the data lake stand-in and wires the client library as DataLakeClientAutoConfiguration
 * does, from settings and credential files held in memory.
 */
public final class StandInClients {

    public static final String TENANT = "ACME_TST";
    /**
     * A relative path, resolved against the working directory in which the tests run.
     */
    public static final Path SAMPLE = Paths.get("../stubs/sample/datalake");

    private StandInClients() {
    }

    public static DataLakeStandIn start(Path folder) throws IOException {
        // These client and user credentials match what ionApiFile and yamlCredentials write when
        // given the secret "svc-password"; tests pass another secret to get refused sign-ins.
        return new DataLakeStandIn(0, folder, TENANT, "client-id", "client-secret", "svc-user", "svc-password");
    }

    /** files: the settings file "settings.yaml" and the credential files it names. */
    public static DataLakeClientService service(Map<String, String> files, Map<String, String> environment) {
        // Looks resources up in the map. An unknown name throws IllegalStateException naming it,
        // and every call returns a fresh stream over the UTF-8 bytes.
        DataLakeClientConfigurationFactory factory = new DataLakeClientConfigurationFactory(name -> {
            if (!files.containsKey(name)) {
                throw new IllegalStateException("Unable to locate configuration: " + name);
            }
            return new ByteArrayInputStream(files.get(name).getBytes(StandardCharsets.UTF_8));
        }, new EnvironmentVariables(environment), "settings.yaml");
        RetryConfiguration noRetries = new RetryConfiguration();
        // With zero attempts, a refused sign-in makes the availability checks answer false at
        // once.
        noRetries.setAttempts(0); // a refused sign-in fails at once
        AuthenticationClientManager clients = new AuthenticationClientManager(new TimeoutConfiguration(), noRetries,
            new HashSet<OAuthClient>(Arrays.asList(new OAuth2Client(), new OAuthZeroleggedClient(builder -> builder))));
        // createConfiguration runs here, so a settings error is thrown from service(...) itself.
        return new DataLakeClientService(factory.createConfiguration(), clients, new ObjectMapper());
    }

    /** Settings choosing one credential set for the data lake and the data catalog. */
    public static String singleSet(String deploymentType, String sourceType, String fileKey, String fileName) {
        // The file name is quoted, so an empty name stays an empty string. The set's keys are
        // indented ten spaces, and any line a caller appends must use the same indentation.
        return "datalake:\n  client:\n    oauth:\n      credentials:\n        strategy: SINGLE_SET\n        singleSet:\n"
            + "          deploymentType: " + deploymentType + "\n          sourceType: " + sourceType + "\n"
            + "          " + fileKey + ": \"" + fileName + "\"\n";
    }

    public static String ionApiFile(DataLakeStandIn standIn, String secret) {
        String url = "http://127.0.0.1:" + standIn.getPort();
        // The same loopback URL is written twice, the second time with a trailing slash; only the
        // secret varies between calls.
        return "{\"ti\":\"" + TENANT + "\",\"ci\":\"client-id\",\"cs\":\"client-secret\",\"iu\":\"" + url + "\",\"pu\":\"" + url
            + "/\",\"ot\":\"token\",\"saak\":\"svc-user\",\"sask\":\"" + secret + "\"}";
    }

    public static String yamlCredentials(DataLakeStandIn standIn, String secret) {
        // Flat credentials under datalake.client.oauth.credentials. The base URL ends in a slash,
        // and again only the secret varies.
        return "datalake:\n  client:\n    oauth:\n      credentials:\n        username: svc-user\n        password: " + secret
            + "\n        baseUrl: http://127.0.0.1:" + standIn.getPort() + "/\n";
    }
}
