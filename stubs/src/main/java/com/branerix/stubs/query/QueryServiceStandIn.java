// Stands in for the remote query service that the driver's TokenAuthenticationStatementClient and
// TokenAuthenticationMetadataClient call: it runs the SQL on an in-memory H2 database seeded from a script.
package com.branerix.stubs.query;

import com.branerix.stubs.Http;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers ping, statement submission, status (with block and timeout), result structure, result data as CSV by byte
 * range, cancel and the two metadata calls under the path prefix {@code /transpiler/}.
 */
public final class QueryServiceStandIn {

    private static final String PREFIX = "/transpiler/";
    private static final int DEFAULT_BLOCK_SECONDS = 10;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Run> statements = new ConcurrentHashMap<>();
    private final List<Map<String, String>> receivedClientInfo = new CopyOnWriteArrayList<>();
    private final ExecutorService runner = Executors.newCachedThreadPool(QueryServiceStandIn::daemon);
    private final ExecutorService handlers = Executors.newCachedThreadPool(QueryServiceStandIn::daemon);
    private final JdbcDataSource database = new JdbcDataSource();
    private final Connection keeper;
    private final HttpServer server;
    private final String scheme;

    /** One submitted statement; the fields after {@code done} are set before it counts down. */
    private static final class Run {
        final String id = UUID.randomUUID().toString();
        final CountDownLatch done = new CountDownLatch(1);
        volatile Statement statement;
        volatile boolean cancelled;
        List<Map<String, Object>> columns;
        byte[] data;
        Map<String, Object> error;
    }

    private QueryServiceStandIn(int port, boolean https, String token, Path script) throws IOException, SQLException {
        database.setURL("jdbc:h2:mem:querystub" + DATABASES.incrementAndGet());
        keeper = database.getConnection(); // holds the in-memory database open until stop
        if (script != null) {
            try (Reader reader = Files.newBufferedReader(script, StandardCharsets.UTF_8)) {
                RunScript.execute(keeper, reader);
            }
        }
        acceptToken(token);
        server = Http.loopbackServer(port, https);
        scheme = https ? "https" : "http";
        server.createContext(PREFIX, this::handle);
        server.setExecutor(handlers);
        server.start();
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port, a null script leaves the db empty. */
    public static QueryServiceStandIn start(int port, boolean https, String token, Path script) {
        try {
            return new QueryServiceStandIn(port, https, token, script);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Unable to start the query service stand-in", e);
        }
    }

    /** Accepts one more token in X-AuthToken. */
    public void acceptToken(String token) {
        if (token != null) {
            tokens.add(token);
        }
    }

    /** Serves another path on the same host and port, for stand-ins of routes the clients reach there. */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Forgets every token accepted so far, as when they expire; the service then answers 403 to them. */
    public void revokeTokens() {
        tokens.clear();
    }

    public URI getBaseUri() {
        return URI.create(scheme + "://localhost:" + server.getAddress().getPort());
    }

    /** The clientInfo of each statement POSTed so far, in order. */
    public List<Map<String, String>> getReceivedClientInfo() {
        return new ArrayList<>(receivedClientInfo);
    }

    public void stop() {
        server.stop(0);
        for (Run run : statements.values()) {
            cancel(run);
        }
        runner.shutdownNow();
        handlers.shutdownNow();
        try {
            keeper.close();
        } catch (SQLException e) {
            System.err.println("Closing the database failed: " + e);
        }
    }

    public static void main(String[] args) {
        int port = 0;
        String token = null;
        Path script = null;
        boolean https = false;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port": port = Integer.parseInt(args[++i]); break;
                    case "--token": token = args[++i]; break;
                    case "--script": script = Paths.get(args[++i]); break;
                    case "--https": https = true; break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
            if (token == null) {
                throw new IllegalArgumentException("--token is required");
            }
        } catch (RuntimeException e) {
            System.err.println("Bad argument " + e.getMessage()
                    + "; usage: --port N --token T [--script FILE.sql] [--https]");
            System.exit(2);
        }
        QueryServiceStandIn service = start(port, https, token, script);
        System.err.println("Query service stand-in listening on " + service.getBaseUri() + PREFIX);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-AuthToken")))) {
                sendJson(exchange, 403, error("Access denied: the token is not valid", 403, "Security"));
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String[] parts = path.split("/");
            Run run = parts.length > 1 && "statement".equals(parts[0]) ? statements.get(parts[1]) : null;
            if ("GET".equals(method) && "ping".equals(path)) {
                send(exchange, 200, "text/plain; charset=UTF-8", "pong".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && "metadata/jdbcVersion".equals(path)) {
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("updateAvailable", false);
                version.put("currentVersion", "1.0.0");
                sendJson(exchange, 200, version);
            } else if ("GET".equals(method) && "metadata/internalErrorDefinitions".equals(path)) {
                sendJson(exchange, 200, JSON.readValue("[{\"code\":" + ErrorCode.LOCK_TIMEOUT_1 + ",\"retry\":true},"
                        + "{\"code\":" + ErrorCode.DEADLOCK_1 + ",\"retry\":true},"
                        + "{\"code\":" + ErrorCode.STATEMENT_WAS_CANCELED + ",\"retry\":false}]", List.class));
            } else if ("POST".equals(method) && "statement".equals(path)) {
                submit(exchange);
            } else if (run == null) {
                sendJson(exchange, 404, error("Not found: " + method + " " + path, 404, "Request"));
            } else if ("GET".equals(method) && parts.length == 2) {
                status(exchange, run);
            } else if ("GET".equals(method) && parts.length == 3 && "structure".equals(parts[2])) {
                if (ready(exchange, run)) {
                    sendJson(exchange, 200, Collections.singletonMap("columns", run.columns));
                }
            } else if ("GET".equals(method) && parts.length == 3 && "data".equals(parts[2])) {
                if (ready(exchange, run)) {
                    data(exchange, run);
                }
            } else if ("PUT".equals(method) && parts.length == 3 && "cancel".equals(parts[2])) {
                cancel(run);
                send(exchange, 200, null, new byte[0]);
            } else {
                sendJson(exchange, 404, error("Not found: " + method + " " + path, 404, "Request"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, error("Internal error: " + e, 500, "Internal"));
        } finally {
            exchange.close();
        }
    }

    private void submit(HttpExchange exchange) throws IOException {
        Map<?, ?> body = JSON.readValue(exchange.getRequestBody(), Map.class);
        Object statement = body.get("statement");
        if (!(statement instanceof String) || ((String) statement).trim().isEmpty()) {
            sendJson(exchange, 400, error("The statement is missing", 400, "Request"));
            return;
        }
        Map<String, String> clientInfo = new HashMap<>();
        if (body.get("clientInfo") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body.get("clientInfo")).entrySet()) {
                clientInfo.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        receivedClientInfo.add(clientInfo);
        List<?> bindings = body.get("bindings") instanceof List ? (List<?>) body.get("bindings") : Collections.emptyList();
        Number records = (Number) body.get("records");
        Run run = new Run();
        statements.put(run.id, run);
        runner.execute(() -> execute(run, (String) statement, bindings, records));
        Map<String, Object> status = statusBody(exchange, run, false);
        exchange.getResponseHeaders().set("Location", (String) status.get("statementUri"));
        sendJson(exchange, 201, status);
    }

    private void status(HttpExchange exchange, Run run) throws IOException, InterruptedException {
        Map<String, String> query = Http.form(exchange.getRequestURI().getRawQuery());
        if ("true".equalsIgnoreCase(query.get("block")) || query.containsKey("timeout")) {
            String timeout = query.get("timeout");
            run.done.await(timeout == null ? DEFAULT_BLOCK_SECONDS : Integer.parseInt(timeout), TimeUnit.SECONDS);
        }
        if (run.done.getCount() > 0) {
            sendJson(exchange, 202, statusBody(exchange, run, false));
        } else if (run.error != null) {
            sendJson(exchange, 400, run.error);
        } else {
            sendJson(exchange, 200, statusBody(exchange, run, true));
        }
    }

    private Map<String, Object> statusBody(HttpExchange exchange, Run run, boolean complete) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String uri = (host == null ? getBaseUri().toString() : scheme + "://" + host) + PREFIX + "statement/" + run.id;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", run.id);
        status.put("statementUri", uri);
        status.put("cancelUri", uri + "/cancel");
        if (complete) {
            status.put("resultSetStructureUri", uri + "/structure");
            status.put("resultSetDataUri", uri + "/data");
            status.put("resultSetStructure", Collections.singletonMap("columns", run.columns));
        }
        return status;
    }

    /** Answers for a statement whose results are not there (yet) and tells whether they are. */
    private boolean ready(HttpExchange exchange, Run run) throws IOException {
        if (run.done.getCount() > 0) {
            sendJson(exchange, 409, error("The statement is still running", 409, "Request"));
        } else if (run.error != null) {
            sendJson(exchange, 400, run.error);
        }
        return run.done.getCount() == 0 && run.error == null;
    }

    private void data(HttpExchange exchange, Run run) throws IOException {
        byte[] data = run.data;
        String type = "text/csv; charset=UTF-8";
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(exchange, 200, type, data);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start >= data.length || end < start) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, null, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(exchange, 206, type, part);
    }

    private static void cancel(Run run) {
        run.cancelled = true;
        Statement statement = run.statement;
        if (statement != null) {
            try {
                statement.cancel();
            } catch (SQLException e) {
                System.err.println("Cancel of " + run.id + " failed: " + e);
            }
        }
    }

    private void execute(Run run, String sql, List<?> bindings, Number records) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            run.statement = statement;
            if (run.cancelled) {
                throw new SQLException("Statement was canceled", "HY008", ErrorCode.STATEMENT_WAS_CANCELED);
            }
            for (int i = 0; i < bindings.size(); i++) {
                Map<?, ?> binding = (Map<?, ?>) bindings.get(i);
                Object value = binding.get("value");
                bind(statement, i + 1, ((Number) binding.get("type")).intValue(), value == null ? null : value.toString());
            }
            if (records != null && records.longValue() > 0) {
                statement.setLargeMaxRows(records.longValue());
            }
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    read(run, rs);
                }
            } else {
                run.columns = Collections.emptyList();
                run.data = new byte[0];
            }
        } catch (SQLException e) {
            run.error = error(e.getMessage(), e.getErrorCode(), "SQL");
        } catch (RuntimeException e) {
            run.error = error("Unable to run the statement: " + e, 0, "Request");
        } finally {
            run.statement = null;
            run.done.countDown();
        }
    }

    /** Binds one value by its DatatypeEnum byte: 0 String, 10 BigInt, 11 Integer, 20 Decimal, 30 Timestamp, 31 Date, 40 Boolean. */
    private static void bind(PreparedStatement statement, int index, int type, String value) throws SQLException {
        if (value == null) {
            statement.setNull(index, type == 10 ? Types.BIGINT : type == 11 ? Types.INTEGER : type == 20 ? Types.DECIMAL
                    : type == 30 ? Types.TIMESTAMP : type == 31 ? Types.DATE : type == 40 ? Types.BOOLEAN : Types.VARCHAR);
            return;
        }
        switch (type) {
            case 10: statement.setLong(index, Long.parseLong(value)); break;
            case 11: statement.setInt(index, Integer.parseInt(value)); break;
            case 20: statement.setBigDecimal(index, new BigDecimal(value)); break;
            case 30: statement.setObject(index, LocalDateTime.ofInstant(Instant.parse(value), ZoneOffset.UTC)); break;
            case 31: statement.setObject(index, LocalDate.parse(value)); break;
            case 40: statement.setBoolean(index, Boolean.parseBoolean(value)); break;
            default: statement.setString(index, value);
        }
    }

    /** Fills the structure and the CSV (header of column labels, then one line a row). */
    private static void read(Run run, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        List<Map<String, Object>> columns = new ArrayList<>();
        StringBuilder csv = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            String type = typeName(md.getColumnType(i));
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("schema", md.getSchemaName(i));
            column.put("table", md.getTableName(i));
            column.put("name", md.getColumnName(i));
            column.put("alias", md.getColumnLabel(i));
            column.put("type", type);
            column.put("scale", "Decimal".equals(type) ? md.getScale(i) : 0);
            columns.add(column);
            field(csv.append(i > 1 ? "," : ""), md.getColumnLabel(i));
        }
        csv.append("\r\n");
        while (rs.next()) {
            for (int i = 1; i <= count; i++) {
                field(csv.append(i > 1 ? "," : ""), value(rs, i, md.getColumnType(i)));
            }
            csv.append("\r\n");
        }
        run.columns = columns;
        run.data = csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String typeName(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "Integer";
            case Types.BIGINT: return "BigInt";
            case Types.DECIMAL: case Types.NUMERIC: return "Decimal";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "Timestamp";
            case Types.DATE: return "Date";
            case Types.BOOLEAN: case Types.BIT: return "Boolean";
            default: return "String";
        }
    }

    /** A value as CSV text: timestamps ISO-8601 in UTC, dates yyyy-MM-dd, booleans true/false, decimals plain. */
    private static String value(ResultSet rs, int i, int sqlType) throws SQLException {
        if (rs.getObject(i) == null) {
            return null;
        }
        switch (sqlType) {
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return rs.getObject(i, OffsetDateTime.class).withOffsetSameInstant(ZoneOffset.UTC)
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            case Types.TIMESTAMP:
                return rs.getObject(i, LocalDateTime.class).atOffset(ZoneOffset.UTC)
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            case Types.DATE: return rs.getObject(i, LocalDate.class).toString();
            case Types.BOOLEAN: case Types.BIT: return String.valueOf(rs.getBoolean(i));
            case Types.DECIMAL: case Types.NUMERIC: return rs.getBigDecimal(i).toPlainString();
            default: return rs.getString(i);
        }
    }

    /** Appends one RFC 4180 field: NULL as nothing, an empty string as "", quoted when needed. */
    private static void field(StringBuilder csv, String value) {
        if (value == null) {
            return;
        }
        if (value.isEmpty() || value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0) {
            csv.append('"').append(value.replace("\"", "\"\"")).append('"');
        } else {
            csv.append(value);
        }
    }

    private static Map<String, Object> error(String message, int code, String category) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("messageCode", String.valueOf(code));
        error.put("messageCategory", category);
        error.put("localizedMessage", message);
        error.put("suggestedLocalizedText", null);
        return error;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "query-stand-in");
        thread.setDaemon(true);
        return thread;
    }
}
