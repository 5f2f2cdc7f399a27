// Stand-in for the data lake REST service (the data lake API and the data catalog) in both its
// ION API style (bearer tokens from a plain OAuth 2.0 token endpoint of its own at /token) and
// its GRID style (X-TenantId and OAuth 1.0a signed requests). Documents live in memory.
package com.branerix.stubs.datalake;

import com.branerix.stubs.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

/**
 * ION API style: {@code http://127.0.0.1:<port>/<tenant>/IONSERVICES/...} (purge under
 * DATASERVICES) with {@code Authorization: Bearer <token>}; tokens come from {@code POST /token}
 * (Basic client id and secret, form username, password, grant_type=password). GRID style:
 * {@code http://127.0.0.1:<port>/...} with {@code X-TenantId} and an OAuth 1.0a signature made
 * with the user as consumer key and the password as consumer secret.
 */
public final class DataLakeStandIn implements Closeable {

    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern SCHEMA = Pattern.compile("datacatalog/v1/document/([^/]+)/([^/]+)/schema");
    private static final String[][] MARK_CORRUPT_FIELDS = {
        {"dl_id", "id"}, {"dl_id", "datalakeId"}, {"dl_document_name", "documentName"},
        {"dl_document_date", "documentDate"}, {"dl_document_data_type", "documentDataType"},
        {"dl_encoding", "encoding"}, {"dl_compression_type", "compressionType"},
        {"dl_message_id", "messageId"}, {"dl_from_logical_id", "fromLogicalId"}};

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "datalake-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final DocumentStore store;
    private final String tenant;
    private final String clientId;
    private final String clientSecret;
    private final String user;
    private final String password;
    private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();

    /** Loads the folder and starts serving on the loopback port (0 picks a free one). */
    public DataLakeStandIn(int port, Path folder, String tenant, String clientId, String clientSecret,
                           String user, String password) throws IOException {
        this.store = new DocumentStore(folder);
        this.tenant = tenant;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        this.password = password;
        server = Http.loopbackServer(port, false);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port, data folder, tenant, client id, client secret, user, password. */
    public static void main(String[] args) throws IOException {
        if (args.length != 7) {
            System.err.println("usage: DataLakeStandIn <port> <folder> <tenant> <clientId> <clientSecret> <user> <password>");
            System.exit(2);
        }
        DataLakeStandIn standIn = new DataLakeStandIn(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args[4], args[5], args[6]);
        System.out.println("Data lake stand-in for tenant " + args[2] + " on http://127.0.0.1:" + standIn.getPort()
            + " (ION API base /" + args[2] + "/, token endpoint /token, GRID base /)");
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
            String route;
            if ("/token".equals(path)) {
                token(exchange);
                return;
            } else if (path.startsWith("/" + tenant + "/")) {
                checkBearer(exchange.getRequestHeaders().getFirst("Authorization"));
                String rest = path.substring(tenant.length() + 2);
                String gateway = rest.startsWith("DATASERVICES/datalakeapi/v1/purge/") ? "DATASERVICES/" : "IONSERVICES/";
                if (!rest.startsWith(gateway)) {
                    throw new Refusal(404, "No such path " + path);
                }
                route = rest.substring(gateway.length());
            } else {
                if (!tenant.equals(exchange.getRequestHeaders().getFirst("X-TenantId"))) {
                    throw new Refusal(403, "Unknown tenant");
                }
                String refusal = OAuth1Check.refusal(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
                    path, query, exchange.getRequestHeaders().getFirst("Authorization"), user, password);
                if (refusal != null) {
                    throw new Refusal(401, refusal);
                }
                route = path.substring(1);
            }
            serve(exchange, exchange.getRequestMethod() + " " + route, query);
        } catch (Refusal refusal) {
            send(exchange, refusal.status, "text/plain", refusal.getMessage());
        } catch (IllegalArgumentException | IOException exc) {
            send(exchange, 400, "text/plain", String.valueOf(exc.getMessage()));
        } catch (RuntimeException exc) {
            send(exchange, 500, "text/plain", String.valueOf(exc));
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String route, Map<String, List<String>> query) throws IOException, Refusal {
        switch (route) {
            case "GET datalakeapi/v1/status/ping":
                send(exchange, 200, "application/json", "\"OK\"");
                return;
            case "GET datacatalog/ping":
                send(exchange, 200, "text/plain", "1");
                return;
            case "GET datacatalog/v1/locale/selection":
                send(exchange, 200, "application/json", store.localeSelection());
                return;
            case "GET datacatalog/v1/document/list":
                ArrayNode documents = mapper.createArrayNode();
                for (String name : store.tables(first(query, "type"))) {
                    documents.addObject().put("name", name).put("type", first(query, "type"));
                }
                sendJson(exchange, mapper.createObjectNode().set("documents", documents));
                return;
            case "GET datalakeapi/v1/payloads/list":
                list(exchange, store.find(first(query, "filter"), first(query, "sort")));
                return;
            case "GET datalakeapi/v1/payloads/streambyfilter":
                stream(exchange, store.find(first(query, "filter"), first(query, "sort")), query);
                return;
            case "PUT datalakeapi/v1/payloads/markcorrupt":
                markCorrupt(exchange);
                return;
            case "DELETE datalakeapi/v1/purge/ids":
                List<String> ids = query.getOrDefault("id", Collections.emptyList());
                if (ids.isEmpty()) {
                    throw new Refusal(400, "No id given");
                }
                sendJson(exchange, mapper.createObjectNode().put("purged", store.purge(ids)));
                return;
            default:
                Matcher schema = SCHEMA.matcher(route.substring(route.indexOf(' ') + 1));
                String text = route.startsWith("GET ") && schema.matches() ? store.schema(schema.group(1), schema.group(2)) : null;
                if (text == null) {
                    throw new Refusal(404, "No such resource: " + route);
                }
                send(exchange, 200, "application/json", text);
        }
    }

    private void list(HttpExchange exchange, List<DocumentStore.Document> found) throws IOException {
        ObjectNode result = mapper.createObjectNode().put("numFound", found.size()).put("start", 0);
        ArrayNode fields = result.putArray("fields");
        for (DocumentStore.Document document : found) {
            ObjectNode entry = fields.addObject();
            document.headers.forEach(entry::put);
            entry.put("dl_size", document.payload.length).put("dl_corrupt", Boolean.parseBoolean(document.headers.get("dl_corrupt")));
        }
        sendJson(exchange, result);
    }

    /** One page of the found documents as multipart/mixed parts; an empty page says so in a header. */
    private void stream(HttpExchange exchange, List<DocumentStore.Document> found, Map<String, List<String>> query) throws IOException {
        int records = query.containsKey("records") ? Integer.parseInt(first(query, "records")) : Math.max(found.size(), 1);
        int from = query.containsKey("page") ? (Integer.parseInt(first(query, "page")) - 1) * records : 0;
        List<DocumentStore.Document> page = found.subList(Math.min(from, found.size()), Math.min(from + records, found.size()));
        String boundary = "dl-" + UUID.randomUUID();
        exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + boundary);
        if (page.isEmpty()) {
            exchange.getResponseHeaders().set("empty-multi-part-stream", "true");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        for (DocumentStore.Document document : page) {
            boolean deflate = "deflate".equalsIgnoreCase(document.headers.get("dl_compression_type"));
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
            document.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            head.append("Content-Encoding: ").append(deflate ? "deflate" : "identity").append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (deflate) {
                ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
                    deflater.write(document.payload);
                }
                deflated.writeTo(out);
            } else {
                out.write(document.payload);
            }
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        out.close();
    }

    private void markCorrupt(HttpExchange exchange) throws IOException, Refusal {
        JsonNode request = mapper.readTree(Http.readAll(exchange.getRequestBody()));
        DocumentStore.Document document = store.markCorrupt(request.path("datalakeId").asText(), request.path("corrupt").asBoolean());
        if (document == null) {
            throw new Refusal(404, "No document " + request.path("datalakeId").asText());
        }
        ObjectNode response = mapper.createObjectNode();
        for (String[] field : MARK_CORRUPT_FIELDS) {
            response.put(field[1], document.headers.get(field[0]));
        }
        response.put("size", document.payload.length).put("tenantId", tenant)
            .put("corrupt", Boolean.parseBoolean(document.headers.get("dl_corrupt")));
        sendJson(exchange, response);
    }

    private void token(HttpExchange exchange) throws IOException, Refusal {
        // The expected header Base64-encodes clientId:clientSecret as they stand. RFC 6749
        // form-encodes the id and the secret before that step, so a client that follows RFC 6749
        // is refused here whenever either value contains a character that form-encoding changes.
        String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        // Both refusals here come back as plain text, unlike an RFC 6749 token endpoint, which
        // answers errors with a JSON object that carries an error member.
        if (!"POST".equals(exchange.getRequestMethod()) || !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Refusal(401, "invalid_client");
        }
        Map<String, List<String>> form = parse(new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if (!"password".equals(first(form, "grant_type")) || !user.equals(first(form, "username")) || !password.equals(first(form, "password"))) {
            throw new Refusal(400, "invalid_grant");
        }
        String token = UUID.randomUUID().toString();
        tokenExpiries.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        sendJson(exchange, mapper.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS));
    }

    private void checkBearer(String authorization) throws Refusal {
        Long expiry = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
            ? tokenExpiries.get(authorization.substring(7).trim()) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            // This 401 carries no WWW-Authenticate header, unlike RFC 6750, which requires one
            // when a request lacks a usable bearer token.
            throw new Refusal(401, "A valid bearer token is required");
        }
    }

    /** Form-decodes a query string or form body. */
    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                values.computeIfAbsent(OAuth1Check.decode(nameAndValue[0]), n -> new ArrayList<>())
                    .add(nameAndValue.length > 1 ? OAuth1Check.decode(nameAndValue[1]) : "");
            }
        }
        return values;
    }

    private static String first(Map<String, List<String>> values, String name) {
        List<String> list = values.get(name);
        return list == null ? null : list.get(0);
    }

    private void sendJson(HttpExchange exchange, JsonNode json) throws IOException {
        send(exchange, 200, "application/json", mapper.writeValueAsString(json));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
