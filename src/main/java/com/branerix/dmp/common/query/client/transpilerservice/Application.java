/*
 * Runs one token request against the transpiler service, using the service URL taken from the
 * first command-line argument. The constructor builds the client once and stores it in the field
 * that `getToken` and `shutdown` use. `getToken` sends a request with a fixed tenant and
 * principal, prints the request, the result and the result's error to standard output, and returns
 * that error.
 */
package com.branerix.dmp.common.query.client.transpilerservice;

import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenRequest;
import com.branerix.dmp.common.query.client.transpilerservice.model.GetTokenResult;
import com.branerix.idl.shaded.com.amazonaws.auth.AWSCredentialsProvider;
import com.branerix.idl.shaded.com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.branerix.idl.shaded.com.amazonaws.opensdk.config.ConnectionConfiguration;
import com.branerix.idl.shaded.com.amazonaws.opensdk.config.TimeoutConfiguration;

public class Application
{
    /**
     * Package-private and assigned once, by `initClient` during construction.
     */
    TranspilerService client;

    public Application(String endpoint)
    {
        initClient(endpoint);
    }

    /**
     * Limits the pool to 5 connections and closes idle ones after 1000 ms. It allows 120000 ms (2
     * min) per HTTP request and per socket read, and 3600000 ms (1 h) for the whole execution.
     */
    private void initClient(String endpoint)
    {
        // Credentials come from the SDK's default provider chain, so whatever the environment
        // supplies is used for IAM signing.
        AWSCredentialsProvider credentialsProvider = DefaultAWSCredentialsProviderChain.getInstance();
        // The builder has no default endpoint, so the service's base URL is given here.
        client = TranspilerService.builder()
            .endpoint(endpoint)
            .connectionConfiguration(
                new ConnectionConfiguration()
                    .maxConnections(5)
                    .connectionMaxIdleMillis(1000L)
            )
            .timeoutConfiguration(
                new TimeoutConfiguration()
                    .httpRequestTimeout(120000)
                    .totalExecutionTimeout(3600000)
                    .socketTimeout(120000)
            )
            .iamCredentials(credentialsProvider)
            .build();
    }

    public void shutdown()
    {
        client.shutdown();
    }

    /**
     * The type is fully qualified because an unqualified `Error` would resolve to
     * `java.lang.Error`, which every Java file imports implicitly.
     */
    public com.branerix.dmp.common.query.client.transpilerservice.model.Error getToken()
    {
        GetTokenRequest request = new GetTokenRequest();
        request
            .tenantId("SAMPLE_TENANT")
            .principalId("00000000-0000-4000-8000-000000000001");

        System.out.println("tokenRequest = " + request);
        // HTTP error responses are turned into exceptions by the client's error handler, so the
        // lines below run only after a successful response.
        GetTokenResult result = client.getToken(request);
        System.out.println("tokenResult = " + result);
        com.branerix.dmp.common.query.client.transpilerservice.model.Error error = result.getError();
        System.out.println("error = " + error);
        return error;
    }

    public static void main(String[] args)
    {
        System.out.println("starting...");
        // Needs at least one argument; with none, `args[0]` throws
        // `ArrayIndexOutOfBoundsException` before any client is built.
        Application application = new Application(args[0]);
        System.out.println("calling token...");
        application.getToken();
    }
}
