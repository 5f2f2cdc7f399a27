/*
 * Checks that OAuth2Client, once given a timeout, still returns a redirect to the caller instead
 * of following it. A loopback HttpServer serves three contexts: "/token" answers with a bearer
 * token, "/moved" sends 302 to "/target", and "/target" answers 200. The client is configured with
 * JSON holding the server's base URL and "token". reply writes a whole response with a fixed
 * length and closes the exchange.
 */
package com.branerix.dmp.common.oauth2.client.utils;

import static org.junit.Assert.assertEquals;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.stubs.Http;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;

public class OAuth2ClientTest {

    @Test
    public void aClientWithATimeoutStillHandsRedirectsToTheCaller() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = Http.loopbackServer(0, false);
        server.createContext("/token", exchange -> reply(exchange, 200, "application/json",
            "{\"access_token\":\"abc\",\"token_type\":\"Bearer\",\"expires_in\":3600}"));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/target");
            reply(exchange, 302, "text/plain", "moved");
        });
        server.createContext("/target", exchange -> reply(exchange, 200, "text/plain", "target"));
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            OAuth2Client client = new OAuth2Client();
            client.setTimeout(Duration.ofSeconds(10));
            Response response = client.makeRequestAndWaitForResponse(null, new URL(url + "/moved"), "GET", null, null,
                new OAuthClientPropertyConfiguration("{\"pu\":\"" + url + "/\",\"ot\":\"token\"}"));
            try {
                assertEquals(302, response.getStatus());
            } finally {
                // The response is closed in finally so its connection is released even when the
                // assertion fails.
                response.close();
            }
        } finally {
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // The length given is the UTF-8 byte count, which is what is written below. A character
        // count would differ for non-ASCII bodies.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
