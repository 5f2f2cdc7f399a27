// Stands in for AWS STS as the SDK's STS client calls it (Query protocol, XML answers): GetCallerIdentity, and
// AssumeRole, which hands out temporary credentials.
package com.branerix.stubs.sts;

import com.branerix.stubs.Http;
import com.branerix.stubs.Tls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTPS server (the SDK calls STS over HTTPS only) that knows one IAM user, whose keys it makes at start, and the
 * sessions it has handed out. A call is answered when its SigV4 Authorization header names a key it knows.
 */
public final class StsStandIn {

    private static final String ACCOUNT = "000000000000";
    private static final Pattern CREDENTIAL = Pattern.compile("^AWS4-HMAC-SHA256 Credential=([^/]+)/");
    private static final Pattern ROLE_NAME = Pattern.compile("^arn:aws:iam::\\d{12}:role/(?:.*/)?([^/]+)$");

    private final String region;
    private final String userKey = "AKIA" + randomId(16);
    private final String userSecret = randomId(40);
    /** The ARN of the caller each known access key id signs as. */
    private final Map<String, String> callers = new ConcurrentHashMap<>();
    private final HttpServer server;

    private StsStandIn(int port, String region) throws IOException {
        this.region = region;
        callers.put(userKey, "arn:aws:iam::" + ACCOUNT + ":user/stand-in");
        server = Http.loopbackServer(port, true);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the loopback address; port 0 takes a free port. The SDK finds it under the given region. */
    public static StsStandIn start(int port, String region) {
        try {
            return new StsStandIn(port, region);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start the STS stand-in", e);
        }
    }

    /**
     * Writes the SDK's regions file (naming this server as STS of the region) and a trust store for its certificate
     * into the folder, and returns the system properties that point a client JVM's SDK here with the user's keys.
     */
    public Map<String, String> clientProperties(File folder) throws IOException, GeneralSecurityException {
        StringBuilder xml = new StringBuilder("<XML><Regions>");
        // the SDK's STS client sends the older regions to the global endpoint, aws-global
        for (String name : new String[] { region, "aws-global" }) {
            xml.append("<Region><Name>").append(name).append("</Name><Endpoint><ServiceName>sts</ServiceName>")
                    .append("<Http>false</Http><Https>true</Https><Hostname>localhost:").append(server.getAddress().getPort())
                    .append("</Hostname></Endpoint></Region>");
        }
        File regions = new File(folder, "regions.xml");
        Files.write(regions.toPath(), xml.append("</Regions></XML>").toString().getBytes(StandardCharsets.UTF_8));
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("javax.net.ssl.trustStore", Tls.writeTrustStore(new File(folder, "truststore.p12")).getAbsolutePath());
        properties.put("javax.net.ssl.trustStorePassword", "changeit");
        properties.put("com.branerix.idl.shaded.com.amazonaws.regions.RegionUtils.fileOverride", regions.getAbsolutePath());
        properties.put("aws.region", region);
        properties.put("aws.accessKeyId", userKey);
        properties.put("aws.secretKey", userSecret);
        return properties;
    }

    /** The ARN of the caller whose key a SigV4 Authorization header names, or null when it names none known. */
    public String caller(String authorization) {
        Matcher matcher = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        // Only the access key id is looked up and the signature is never verified, unlike STS,
        // which rejects a bad signature with SignatureDoesNotMatch.
        return matcher.find() ? callers.get(matcher.group(1)) : null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        String action = String.valueOf(form.get("Action"));
        if (caller == null) {
            error(exchange, 403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        } else if ("GetCallerIdentity".equals(action)) {
            // UserId here is the last part of the ARN, where STS gives an IAM user's unique id.
            respond(exchange, action, "<Arn>" + xml(caller) + "</Arn><UserId>" + xml(caller.substring(caller.lastIndexOf('/') + 1))
                    + "</UserId><Account>" + ACCOUNT + "</Account>");
        } else if ("AssumeRole".equals(action)) {
            assumeRole(exchange, form);
        } else {
            error(exchange, 400, "InvalidAction", "Could not find operation " + action);
        }
    }

    private void assumeRole(HttpExchange exchange, Map<String, String> form) throws IOException {
        String session = form.get("RoleSessionName");
        Matcher role = ROLE_NAME.matcher(String.valueOf(form.get("RoleArn")));
        if (session == null || !role.matches()) {
            error(exchange, 400, "ValidationError", "RoleArn must be a role ARN and RoleSessionName is required");
            return;
        }
        String key = "ASIA" + randomId(16);
        String arn = "arn:aws:sts::" + ACCOUNT + ":assumed-role/" + role.group(1) + "/" + session;
        callers.put(key, arn);
        // Any DurationSeconds is taken and any known caller may assume any role, unlike STS, which
        // requires at least 900 seconds and checks the role's trust policy.
        long seconds = form.containsKey("DurationSeconds") ? Long.parseLong(form.get("DurationSeconds")) : 3600;
        respond(exchange, "AssumeRole", "<Credentials><AccessKeyId>" + key + "</AccessKeyId><SecretAccessKey>" + randomId(40)
                + "</SecretAccessKey><SessionToken>" + randomId(64) + "</SessionToken><Expiration>"
                + Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS) + "</Expiration></Credentials><AssumedRoleUser><Arn>" + xml(arn)
                + "</Arn><AssumedRoleId>AROA" + randomId(16) + ":" + xml(session) + "</AssumedRoleId></AssumedRoleUser>");
    }

    private static void respond(HttpExchange exchange, String action, String result) throws IOException {
        send(exchange, 200, "<" + action + "Response><" + action + "Result>" + result + "</" + action + "Result>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + xml(message)
                + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String randomId(int length) {
        StringBuilder id = new StringBuilder();
        while (id.length() < length) {
            id.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return id.substring(0, length);
    }
}
