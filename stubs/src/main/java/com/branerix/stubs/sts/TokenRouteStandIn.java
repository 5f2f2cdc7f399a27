// Stands in for the transpiler service's API Gateway routes on the connection's host, as TranspilerServiceClient
// calls them: GET /token gives a SigV4-signed caller a query token for its X-TenantId and X-PrincipalId, which the
// query service stand-in on the same server then accepts; GET /user answers a signed caller.
package com.branerix.stubs.sts;

import com.branerix.stubs.query.QueryServiceStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signed means the Authorization header names a key the STS stand-in knows (API Gateway's IAM authorization); an
 * unsigned call gets 403 with a message. The routes serve one tenant: a token request for another gets a 200 whose
 * body carries the error message, and no token.
 */
public final class TokenRouteStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final QueryServiceStandIn query;
    private final StsStandIn sts;
    private final String tenant;
    private final List<String> issued = new CopyOnWriteArrayList<>();

    private TokenRouteStandIn(QueryServiceStandIn query, StsStandIn sts, String tenant) {
        this.query = query;
        this.sts = sts;
        this.tenant = tenant;
    }

    /** Adds /token and /user to the query stand-in's server, for the given tenant. */
    public static TokenRouteStandIn start(QueryServiceStandIn query, StsStandIn sts, String tenant) {
        TokenRouteStandIn routes = new TokenRouteStandIn(query, sts, tenant);
        query.route("/token", routes::token);
        query.route("/user", routes::user);
        return routes;
    }

    /** Each token handed out, as "tenant/principal by caller ARN". */
    public List<String> getIssued() {
        return new ArrayList<>(issued);
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        int stsPort = 0;
        String tenant = null;
        Path script = null;
        File folder = null;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port": port = Integer.parseInt(args[++i]); break;
                    case "--sts-port": stsPort = Integer.parseInt(args[++i]); break;
                    case "--tenant": tenant = args[++i]; break;
                    case "--script": script = Paths.get(args[++i]); break;
                    case "--dir": folder = new File(args[++i]); break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
            if (tenant == null || folder == null) {
                throw new IllegalArgumentException("--tenant and --dir are required");
            }
        } catch (RuntimeException e) {
            System.err.println("Bad argument " + e.getMessage()
                    + "; usage: --port N --sts-port N --tenant T --dir FOLDER [--script FILE.sql]");
            System.exit(2);
        }
        folder.mkdirs();
        QueryServiceStandIn query = QueryServiceStandIn.start(port, true, null, script);
        StsStandIn sts = StsStandIn.start(stsPort, "us-east-1");
        start(query, sts, tenant);
        StringBuilder options = new StringBuilder();
        sts.clientProperties(folder).forEach((key, value) -> options.append("-D").append(key).append('=').append(value).append('\n'));
        Files.write(new File(folder, "client.args").toPath(), options.toString().getBytes(StandardCharsets.UTF_8));
        System.err.println("Query service and token route stand-ins listening on " + query.getBaseUri()
                + " for tenant " + tenant + "; STS stand-in started; client JVM options in " + new File(folder, "client.args"));
    }

    private String caller(HttpExchange exchange) throws IOException {
        // Only the access key id is checked, not the signature, unlike API Gateway's IAM
        // authorization, which verifies the signature as well.
        String caller = sts.caller(exchange.getRequestHeaders().getFirst("Authorization"));
        if (caller == null) {
            send(exchange, 403, Collections.singletonMap("message", "The security token included in the request is invalid."));
        }
        return caller;
    }

    private void token(HttpExchange exchange) throws IOException {
        String caller = caller(exchange);
        if (caller == null) {
            return;
        }
        String tenantId = exchange.getRequestHeaders().getFirst("X-TenantId");
        String principal = exchange.getRequestHeaders().getFirst("X-PrincipalId");
        if (!tenant.equals(tenantId) || principal == null) {
            send(exchange, 200, Collections.singletonMap("message", "No query access for " + tenantId + "/" + principal));
            return;
        }
        String token = UUID.randomUUID().toString();
        query.acceptToken(token);
        issued.add(tenantId + "/" + principal + " by " + caller);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tenantId", tenantId);
        body.put("principalId", principal);
        exchange.getResponseHeaders().set("X-AuthToken", token);
        send(exchange, 200, body);
    }

    private void user(HttpExchange exchange) throws IOException {
        if (caller(exchange) != null) {
            send(exchange, 200, Collections.emptyMap());
        }
    }

    private static void send(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] body = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
