// Stands in for the sign-in service an ION API credentials (.ionapi) file points at: the OAuth2 token endpoint the
// driver's OAuthAuthorization calls with a password grant, and the token exchange IonApiAuthorizationTokenSupplier
// calls for a query service token and base URL.
package com.branerix.stubs.signin;

import com.branerix.stubs.Http;
import com.branerix.stubs.query.QueryServiceStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues bearer tokens at {@code /oauth2/token} for the client id and secret (Basic auth) and the user and password it
 * was started with, and at {@code /<tenant>/DATAFABRIC/compassdbc/token} trades a bearer token for a token that the
 * query service stand-in it was given accepts, naming that stand-in in X-TranspilerBaseUrl.
 */
public final class SignInServiceStandIn {

    private static final String TOKEN_PATH = "/oauth2/token";
    private static final String EXCHANGE_PATH = "/DATAFABRIC/compassdbc/token";
    private static final long EXPIRES_IN_SECONDS = 3600;
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Bearer tokens issued, with the time (millis) each expires. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final String tenant;
    private final String clientId;
    private final String clientSecret;
    private final String user;
    private final String password;
    private final QueryServiceStandIn query;
    private final HttpServer server;
    private final String scheme;

    private SignInServiceStandIn(int port, boolean https, String tenant, String clientId, String clientSecret,
                                 String user, String password, QueryServiceStandIn query) throws IOException {
        this.tenant = tenant;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        this.password = password;
        this.query = query;
        server = Http.loopbackServer(port, https);
        scheme = https ? "https" : "http";
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static SignInServiceStandIn start(int port, boolean https, String tenant, String clientId,
                                             String clientSecret, String user, String password,
                                             QueryServiceStandIn query) {
        try {
            return new SignInServiceStandIn(port, https, tenant, clientId, clientSecret, user, password, query);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start the sign-in service stand-in", e);
        }
    }

    public URI getBaseUri() {
        return URI.create(scheme + "://localhost:" + server.getAddress().getPort());
    }

    /** The .ionapi JSON that signs in here: tenant, client id and secret, URLs, and the user and password. */
    public String ionApiJson() {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("ti", tenant);
        json.put("ci", clientId);
        json.put("cs", clientSecret);
        json.put("iu", getBaseUri().toString());
        json.put("pu", getBaseUri() + "/oauth2/");
        json.put("ot", "token");
        json.put("saak", user);
        json.put("sask", password);
        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts a query service stand-in and this stand-in in front of it, with new credentials. */
    public static void main(String[] args) throws IOException {
        int port = 0;
        int queryPort = 0;
        String script = null;
        String ionApiFile = null;
        String tenant = "ACME_TST";
        boolean https = false;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port": port = Integer.parseInt(args[++i]); break;
                    case "--query-port": queryPort = Integer.parseInt(args[++i]); break;
                    case "--script": script = args[++i]; break;
                    case "--tenant": tenant = args[++i]; break;
                    case "--ionapi": ionApiFile = args[++i]; break;
                    case "--https": https = true; break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("Bad argument " + e.getMessage() + "; usage: [--port N] [--query-port N]"
                    + " [--script FILE.sql] [--tenant T] [--ionapi FILE] [--https]");
            System.exit(2);
        }
        QueryServiceStandIn query = QueryServiceStandIn.start(queryPort, https, null,
                script == null ? null : Paths.get(script));
        SignInServiceStandIn signIn = start(port, https, tenant, UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), query);
        System.err.println("Query service stand-in listening on " + query.getBaseUri() + "/transpiler/");
        System.err.println("Sign-in service stand-in listening on " + signIn.getBaseUri() + "/");
        if (ionApiFile == null) {
            System.out.println(signIn.ionApiJson());
        } else {
            Files.write(Paths.get(ionApiFile), signIn.ionApiJson().getBytes(StandardCharsets.UTF_8));
            System.err.println("Wrote the ION API credentials to " + ionApiFile);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && TOKEN_PATH.equals(path)) {
                token(exchange);
            } else if ("GET".equals(exchange.getRequestMethod()) && ("/" + tenant + EXCHANGE_PATH).equals(path)) {
                exchangeToken(exchange);
            } else {
                sendJson(exchange, 404, error("not_found", exchange.getRequestMethod() + " " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, error("server_error", e.toString()));
        } finally {
            exchange.close();
        }
    }

    /** The password grant: client by Basic auth, user and password in the form (RFC 6749 4.3). */
    private void token(HttpExchange exchange) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = Http.form(new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        // The header must match byte for byte, so a scheme written other than "Basic" is refused
        // here, although HTTP treats the auth scheme name case-insensitively.
        if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic");
            sendJson(exchange, 401, error("invalid_client", "Client authentication failed"));
        } else if (!"password".equals(form.get("grant_type"))) {
            sendJson(exchange, 400, error("unsupported_grant_type", "Only the password grant is supported"));
        } else if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
            sendJson(exchange, 400, error("invalid_grant", "The user name or password is wrong"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("access_token", accessToken);
            body.put("token_type", "Bearer");
            body.put("expires_in", EXPIRES_IN_SECONDS);
            sendJson(exchange, 200, body);
        }
    }

    /** Trades a valid bearer token for a query service token, registered with the query service stand-in. */
    private void exchangeToken(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only the exact prefix "Bearer " is read, so a lowercase scheme gets 401 here, although
        // RFC 6750 bearer schemes are case-insensitive.
        Long expires = authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
        if (expires == null || expires < System.currentTimeMillis()) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            sendJson(exchange, 401, error("invalid_token", "The bearer token is missing, unknown or expired"));
            return;
        }
        String queryToken = UUID.randomUUID().toString();
        query.acceptToken(queryToken);
        exchange.getResponseHeaders().set("X-AuthToken", queryToken);
        exchange.getResponseHeaders().set("X-TranspilerBaseUrl", query.getBaseUri().toString());
        exchange.sendResponseHeaders(200, -1);
    }

    private static Map<String, String> error(String error, String description) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return body;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
