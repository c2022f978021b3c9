// Stand-in for the watch-progress beacon server and the auth server that BeaconPlugin and AuthenticationProvider
// call (BeaconAPI: PUT <beacon url>/, AuthenticationAPI: POST /api/v2/token/refresh). It runs on 127.0.0.1,
// answers heartbeats sent with an accepted token (401 otherwise) and hands out a new token for the refresh
// token a test gives it. Every request is recorded.
package com.telrorix.video.testserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BeaconServer implements Closeable {
    public static final String BEACON_PATH = "/beacon";
    public static final String REFRESH_PATH = "/api/v2/token/refresh";

    /** One request: method, path, Authorization header and body. */
    public static final class Call {
        public final String method;
        public final String path;
        public final String authorization;
        public final String body;

        Call(String method, String path, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Set<String> acceptedTokens = new CopyOnWriteArraySet<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private volatile String refreshToken;
    private volatile String refreshedToken;
    private volatile int heartbeatIntervalSec = 30;

    public BeaconServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void acceptToken(String token) {
        acceptedTokens.add(token);
    }

    /** The refresh call with {@code refreshToken} answers {@code newToken}, which is then accepted. */
    public void refreshTo(String refreshToken, String newToken) {
        this.refreshToken = refreshToken;
        this.refreshedToken = newToken;
    }

    public void setHeartbeatInterval(int seconds) {
        heartbeatIntervalSec = seconds;
    }

    public List<Call> getCalls() {
        return calls;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        calls.add(new Call(exchange.getRequestMethod(), path, authorization, body));
        if (path.equals(REFRESH_PATH) && refreshToken != null && body.contains("\"" + refreshToken + "\"")) {
            acceptedTokens.add(refreshedToken);
            reply(exchange, 200, "{\"authorisationToken\":\"" + refreshedToken + "\"}");
        } else if (path.startsWith(BEACON_PATH) && authorization != null
                && acceptedTokens.contains(authorization.replace("Bearer ", ""))) {
            reply(exchange, 200, "{\"heartbeatInterval\":" + heartbeatIntervalSec + ",\"status\":0}");
        } else {
            reply(exchange, 401, "{}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
