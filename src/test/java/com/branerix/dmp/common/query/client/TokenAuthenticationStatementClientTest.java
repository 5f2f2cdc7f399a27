/*
 * Exercises TokenAuthenticationStatementClient's polling throttle and its byte-range reading of
 * result data. client builds one with 4-byte ranges, an authentication manager holding only
 * NoAuthenticationClient, and a fixed token "T" bound to the base URI. The throttle test runs a
 * long statement on QueryServiceStandIn and polls it. Both range tests serve "/data" from a plain
 * HttpServer. In one, the total length is unknown and a 416 marks the end; in the other, every
 * response breaks off, so the client's retries run out.
 */
package com.branerix.dmp.common.query.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.NoAuthenticationClient;
import com.branerix.dmp.common.oauth.client.RetryConfiguration;
import com.branerix.dmp.common.oauth.client.TimeoutConfiguration;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;
import com.branerix.stubs.Http;
import com.branerix.stubs.query.QueryServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The statement client's polling and byte-range rules, against the query service stand-in and a
 * plain HTTP server.
 */
public class TokenAuthenticationStatementClientTest {

    private static TokenAuthenticationStatementClient client(URI baseUri) {
        QueryClientConfiguration config = new QueryClientConfiguration();
        // With four bytes per range, the 8-byte sample in the range test is read as 0-3, then 4-7.
        // A third request starts at 8 and gets 416.
        config.setRangeSize(4);
        AuthenticationClientManager manager = new AuthenticationClientManager(new TimeoutConfiguration(),
                new RetryConfiguration(), Collections.singleton(new NoAuthenticationClient()));
        return new TokenAuthenticationStatementClient(config, new TokenAuthenticatingClient(config, manager,
                new FixedAuthorizationTokenSupplier(new AuthorizationToken("T", baseUri.toString()))));
    }

    @Test
    public void aSlowStatusEndsTheThrottling() throws Exception {
        QueryServiceStandIn service = QueryServiceStandIn.start(0, false, "T",
                Paths.get(System.getProperty("stubs.dir"), "sample.sql"));
        try {
            TokenAuthenticationStatementClient client = client(service.getBaseUri());
            // The handler receives a wait in milliseconds; doing nothing keeps the polls below
            // from pausing.
            client.setHandleThrottle(millis -> { });
            CredentialsContext credentials = new CredentialsContext();
            StatementSubmission submission = new StatementSubmission();
            // The statement runs far longer than the test, so it is still running at every poll
            // and must be cancelled at the end.
            submission.setStatement("SELECT SLEEP(1) FROM SYSTEM_RANGE(1, 60000)");
            StatementStatus status = client.submit(null, submission, credentials).toCompletableFuture().get();
            // Each poll waits 0, so every status comes back at once. THROTTLE_THRESHOLD rapid
            // answers in a row turn throttling on.
            for (int poll = 0; poll < StatementStatus.THROTTLE_THRESHOLD; poll++) {
                status = client.getStatus(null, status, 0, credentials).toCompletableFuture().get();
            }
            assertTrue(status.throttleRequests());
            // Waits two seconds for the running statement, which is not a rapid answer.
            status = client.getStatus(null, status, 2, credentials).toCompletableFuture().get();
            assertFalse(status.throttleRequests());
            // Cancelling ends the long statement before the service is stopped.
            client.cancel(null, status, credentials).toCompletableFuture().get();
        } finally {
            service.stop();
        }
    }

    @Test
    public void aRangePastTheEndEndsDataOfUnknownLength() throws Exception {
        byte[] data = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
        HttpServer server = Http.loopbackServer(0, false);
        server.createContext("/data", exchange -> {
            // The header has the form "bytes=start-end"; with range size 4 the first request is
            // "bytes=0-3".
            String[] range = exchange.getRequestHeaders().getFirst("Range").replace("bytes=", "").split("-");
            int start = Integer.parseInt(range[0]);
            // A start at or past the data's end, 8 here, gets 416 with no body. That is how a
            // client with no known total learns the data has ended.
            if (start >= data.length) {
                exchange.sendResponseHeaders(416, -1);
            } else {
                // An end past the data is cut to the last index, 7 for these 8 bytes.
                int end = Math.min(Integer.parseInt(range[1]), data.length - 1);
                exchange.getResponseHeaders().add("Content-Type", "text/csv");
                // "*": the total length is not known to the server
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/*");
                // The length is inclusive of both ends, for example 3 - 0 + 1 = 4 for bytes 0-3.
                exchange.sendResponseHeaders(206, end - start + 1);
                exchange.getResponseBody().write(data, start, end - start + 1);
            }
            exchange.close();
        });
        server.start();
        try {
            URI base = URI.create("http://localhost:" + server.getAddress().getPort());
            StatementStatus status = new StatementStatus("1", base.resolve("/statement/1"));
            status.setResultSetDataUri(base.resolve("/data"));
            ResultSetData result = client(base).getResultSetData(null, status, new CredentialsContext())
                    .toCompletableFuture().get();
            // The two 4-byte ranges joined give back all 8 bytes, and the 416 ends the read
            // without an error.
            assertEquals("a,b\n1,2\n", IOUtils.toString(result.getData(), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRangeThatKeepsBreakingOffEndsTheDataWithAnError() throws Exception {
        HttpServer server = Http.loopbackServer(0, false);
        server.createContext("/data", exchange -> {
            // Every request claims bytes 0-3 of a known total of 8, so the client expects four
            // bytes each time.
            exchange.getResponseHeaders().add("Content-Range", "bytes 0-3/8");
            // A length of 0 makes HttpServer use chunked encoding, so the body can stop after one
            // byte without a length mismatch.
            exchange.sendResponseHeaders(206, 0);
            exchange.getResponseBody().write('a');
            exchange.getResponseBody().flush();
            // The connection drops before the rest of the range arrives.
            throw new IOException("connection lost");
        });
        server.start();
        try {
            URI base = URI.create("http://localhost:" + server.getAddress().getPort());
            StatementStatus status = new StatementStatus("1", base.resolve("/statement/1"));
            status.setResultSetDataUri(base.resolve("/data"));
            client(base).getResultSetData(null, status, new CredentialsContext())
                    .toCompletableFuture().get(30, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // The ExecutionException wraps the client's failure. Its message shows the retries ran
            // out rather than the single byte being accepted as data.
            assertEquals("Max number of retry attempts reached", e.getCause().getMessage());
        } finally {
            server.stop(0);
        }
    }
}
