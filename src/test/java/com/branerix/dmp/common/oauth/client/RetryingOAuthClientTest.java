/*
 * Checks how RetryingOAuthClient treats the responses it retries. A stub delegate hands out two
 * 503 responses and then a 200, and the retry rule retries server errors. The delay and sleep
 * functions do nothing, so the test runs without waiting. The client must return the last response
 * still open and close each response it retried.
 */
package com.branerix.dmp.common.oauth.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.slf4j.Marker;

public class RetryingOAuthClientTest {

    @Test
    public void retriedResponsesAreClosedAndTheLastOneIsReturnedOpen() throws Exception {
        // Two server errors and then a success. A fourth request would make the iterator throw
        // NoSuchElementException, so the client must stop at the 200.
        List<Response> responses = Arrays.asList(Response.status(503).build(), Response.status(503).build(), Response.ok().build());
        Iterator<Response> next = responses.iterator();
        OAuthClient delegate = new OAuthClient() {
            @Override
            public String[] getIds() {
                return new String[] { "test" };
            }

            @Override
            public void setTimeout(Duration timeout) {
            }

            @Override
            public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method, Map<String, String> extraHeaders,
                                                          Entity<?> entity, OAuthClientPropertyConfiguration properties) {
                return next.next();
            }
        };
        // A zero delay and an empty sleep function keep the retries instant.
        RetryingOAuthClient client = new RetryingOAuthClient(delegate, RetryWhen.serverError(), state -> Duration.ZERO, millis -> { });

        Response response = client.makeRequestAndWaitForResponse(null, new URL("http://127.0.0.1/"), "GET", null, null, null);

        assertEquals(200, response.getStatus());
        // The call succeeds only while the response is open; hasEntity would throw on a closed
        // one, and an ok() response built without content has no entity.
        assertFalse(response.hasEntity());
        // hasEntity throws IllegalStateException on a closed response, which is how the test shows
        // that the first two responses were closed.
        for (Response retried : responses.subList(0, 2)) {
            try {
                retried.hasEntity();
                fail("a retried response was left open");
            } catch (IllegalStateException expected) {
                // closed
            }
        }
    }
}
