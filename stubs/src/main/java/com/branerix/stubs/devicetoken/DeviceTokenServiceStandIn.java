// Stands in for the device-token sign-in service that the driver's DeviceTokenAuthorizationTokenSupplier calls: it
// issues device tokens, keeps each pending until approved, and trades an approved one for a query service token.
package com.branerix.stubs.devicetoken;

import com.branerix.stubs.Http;
import com.branerix.stubs.query.QueryServiceStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers {@code GET /devicetoken} with a new device token (URL-encoded {@code X-DeviceTokenId} and
 * {@code X-DeviceToken}) and {@code GET /contractortoken-devicetoken} with {@code X-AuthToken} and
 * {@code X-TranspilerBaseUrl} for an approved device token, else 403 {@code {"message","reason"}}. A token is
 * approved or refused (INVALIDATED, EXPIRED, BLOCKED, ...) from the console or by {@link #approve} and {@link #refuse}.
 */
public final class DeviceTokenServiceStandIn {

    private static final String PENDING = "PENDING_APPROVAL";
    private static final String APPROVED = "APPROVED";
    private static final String INVALID = "The device token is invalid!";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A device token as issued, bound to the tenant, user and device that asked for it. */
    private static final class Device {
        final String id = UUID.randomUUID().toString();
        final String token;
        final String tenant;
        final String user;
        final String deviceInfo;
        volatile String state = PENDING;

        Device(String tenant, String user, String deviceInfo) {
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            this.token = Base64.getEncoder().encodeToString(secret);
            this.tenant = tenant;
            this.user = user;
            this.deviceInfo = deviceInfo;
        }
    }

    private final Map<String, Device> byId = new ConcurrentHashMap<>();
    private final Map<String, Device> byToken = new ConcurrentHashMap<>();
    private final QueryServiceStandIn query;
    private final HttpServer server;

    private DeviceTokenServiceStandIn(int port, QueryServiceStandIn query) throws IOException {
        this.query = Objects.requireNonNull(query);
        server = Http.loopbackServer(port, true);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in over HTTPS on the loopback address (port 0 takes a free port), handing out tokens for query. */
    public static DeviceTokenServiceStandIn start(int port, QueryServiceStandIn query) {
        try {
            return new DeviceTokenServiceStandIn(port, query);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start the device token service stand-in", e);
        }
    }

    public URI getBaseUri() {
        return URI.create("https://localhost:" + server.getAddress().getPort());
    }

    /** Approves a device token, so it is traded for query service tokens from now on. */
    public void approve(String tokenId) {
        device(tokenId).state = APPROVED;
    }

    /** Refuses a device token for the given reason, e.g. INVALIDATED, EXPIRED or BLOCKED. */
    public void refuse(String tokenId, String reason) {
        device(tokenId).state = reason;
    }

    public void stop() {
        server.stop(0);
    }

    private Device device(String tokenId) {
        Device device = byId.get(tokenId);
        if (device == null) {
            throw new IllegalArgumentException("No device token " + tokenId);
        }
        return device;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        int queryPort = 0;
        Path script = null;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port": port = Integer.parseInt(args[++i]); break;
                    case "--query-port": queryPort = Integer.parseInt(args[++i]); break;
                    case "--script": script = Paths.get(args[++i]); break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("Bad argument " + e.getMessage() + "; usage: --port N [--query-port M] [--script FILE.sql]");
            System.exit(2);
        }
        QueryServiceStandIn query = QueryServiceStandIn.start(queryPort, true, null, script);
        DeviceTokenServiceStandIn service = start(port, query);
        System.err.println("Query service stand-in listening on " + query.getBaseUri() + "/transpiler/");
        System.err.println("Device token service stand-in listening on " + service.getBaseUri()
                + "; commands: approve ID | refuse ID REASON | list");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 2 && "approve".equals(words[0])) {
                    service.approve(words[1]);
                } else if (words.length == 3 && "refuse".equals(words[0])) {
                    service.refuse(words[1], words[2]);
                } else if (!(words.length == 1 && "list".equals(words[0]))) {
                    System.err.println("Unknown command; commands: approve ID | refuse ID REASON | list");
                    continue;
                }
                service.byId.values().forEach(d -> System.err.println(d.id + " " + d.state + " tenant=" + d.tenant
                        + " user=" + d.user));
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Headers headers = exchange.getRequestHeaders();
            String tenant = headers.getFirst("X-TenantId");
            String user = headers.getFirst("X-UserId");
            String deviceInfo = headers.getFirst("X-DeviceInfo");
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "Method not allowed", null);
            } else if (isBlank(tenant) || isBlank(user) || isBlank(deviceInfo)) {
                reply(exchange, 400, "X-TenantId, X-UserId and X-DeviceInfo are required", null);
            } else if ("/devicetoken".equals(path)) {
                Device device = new Device(tenant, user, deviceInfo);
                byId.put(device.id, device);
                byToken.put(device.token, device);
                System.err.println("Device token " + device.id + " issued to user " + user + " of tenant " + tenant
                        + "; pending approval");
                exchange.getResponseHeaders().set("X-DeviceTokenId", URLEncoder.encode(device.id, "UTF-8"));
                exchange.getResponseHeaders().set("X-DeviceToken", URLEncoder.encode(device.token, "UTF-8"));
                exchange.sendResponseHeaders(200, -1);
            } else if ("/contractortoken-devicetoken".equals(path)) {
                Device device = byToken.get(String.valueOf(headers.getFirst("X-DeviceToken")));
                if (device == null || !device.tenant.equals(tenant) || !device.user.equals(user)
                        || !device.deviceInfo.equals(deviceInfo)) {
                    reply(exchange, 403, INVALID, INVALID);
                } else if (APPROVED.equals(device.state)) {
                    String token = UUID.randomUUID().toString();
                    query.acceptToken(token);
                    exchange.getResponseHeaders().set("X-AuthToken", token);
                    exchange.getResponseHeaders().set("X-TranspilerBaseUrl", query.getBaseUri().toString());
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    reply(exchange, 403, "The device token " + device.id + " is not usable: " + device.state,
                            device.state);
                }
            } else {
                reply(exchange, 404, "Not found: " + path, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "Internal error: " + e, null);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String message, String reason) throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("message", message);
        body.put("reason", reason);
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
