// Stands in for the game's backend servers (grid config, events, crash reports, push
// registration, player id, user saves, served files) and the offer network: a plain HTTP server on loopback that the placeholder hosts are mapped
// to through AppConfig.serverUrl (system property vessel.server).
package com.ixtenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers by the longest registered path prefix; a handler answering null, or no handler, gives
 * 404. Every request is printed as "SERVER METHOD path" and kept for tests. Built-in endpoints:
 * POST /rest/talkingFriends/... (the grid, from grid.json), /rest/talkingFriends/v1/push-notification/...
 * (POST/DELETE), /rest/data/1/events, /rest/data/report/client/v1/..., PUT /rest/register/external/v1/users,
 * GET/PUT /rest/user-state/v1/... (the user's save), /rest/talkingFriends/v1/offers/... (offer
 * points), GET /rest/video-gallery/v3/videos/ (files/vg/videos.json), GET /show (the offer network's
 * offers, files/offers.xml) and GET /files/... (the files folder beside this one).
 */
public class LocalServer {
    /** grid.json beside this file, relative to the working directory (the project root). */
    public static final String GRID_FILE = "stubs/com/ixtenix/server/grid.json";
    private static final String FILES = "/files/";
    private static final String FILES_DIR = "stubs/com/ixtenix/server/files";

    public static final class Request {
        public final String method;
        /** Path with query. */
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    public static final class Response {
        final int code;
        final byte[] body;
        final String type;

        /** A JSON answer; a null body sends none (as for 204). */
        public Response(int code, String body) {
            this(code, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public Response(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final int port;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> userStates = new ConcurrentHashMap<>();
    private HttpServer server;

    /** @param port the port to bind on loopback, 0 = any free one */
    public LocalServer(int port) {
        this.port = port;
        handle("/rest/talkingFriends/", r -> "POST".equals(r.method) ? new Response(200, readGrid()) : null);
        handle("/rest/talkingFriends/v1/push-notification/", r -> "POST".equals(r.method) || "DELETE".equals(r.method)
                ? new Response(200, "{\"responseCode\":204}") : null);
        handle("/rest/data/1/events", r -> "POST".equals(r.method) ? new Response(204, null) : null);
        handle("/rest/data/report/client/v1/", r -> "POST".equals(r.method) ? new Response(204, null) : null);
        handle("/rest/register/external/v1/users", r -> "PUT".equals(r.method) ? new Response(204, null) : null);
        handle("/rest/user-state/v1/", this::userState);
        handle("/rest/talkingFriends/v1/offers/", r -> "POST".equals(r.method) ? new Response(204, null) : new Response(200, "{\"points\":0}"));
        handle(FILES, this::file);
        handle("/rest/video-gallery/v3/videos/", r -> file(new Request(r.method, FILES + "vg/videos.json", r.body)));
        handle("/show", r -> file(new Request(r.method, FILES + "offers.xml", r.body)));
    }

    /** The user's save on the server, keyed by the user id ("u"): GET answers {"u": save}, PUT stores it. */
    private Response userState(Request r) {
        String user = query(r.path, "u");
        if ("PUT".equals(r.method)) {
            userStates.put(user, r.body);
            return new Response(204, null);
        }
        String saved = userStates.get(user);
        return "GET".equals(r.method) && saved != null ? new Response(200, "{\"u\":" + saved + "}") : null;
    }

    /** Stores a save for a user, as if an earlier install had synced it. */
    public void putUserState(String user, String state) {
        userStates.put(user, state);
    }

    /** Files under stubs/com/ixtenix/server/files/, by their path after /files/. */
    private Response file(Request r) throws IOException {
        String name = r.path.replaceFirst("\\?.*", "").substring(FILES.length());
        File f = new File(FILES_DIR, name);
        if (name.contains("..") || !f.isFile()) return null;
        String type = Files.probeContentType(f.toPath());
        return new Response(200, Files.readAllBytes(f.toPath()), type == null ? "application/octet-stream" : type);
    }

    private static String query(String path, String key) {
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String pair : path.substring(q + 1).split("&")) {
            if (pair.startsWith(key + "=")) return java.net.URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Adds an endpoint, or replaces the one with the same prefix. */
    public LocalServer handle(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
        return this;
    }

    public LocalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** e.g. "http://" + loopback + ":port", the value for AppConfig.SERVER_URL / vessel.server. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public static String readGrid() throws IOException {
        return new String(Files.readAllBytes(new File(GRID_FILE).toPath()), StandardCharsets.UTF_8);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Request request = new Request(exchange.getRequestMethod(), query == null ? path : path + "?" + query,
                    read(exchange.getRequestBody()));
            requests.add(request);
            System.out.println("SERVER " + request.method + " " + path);
            String best = null;
            for (String prefix : handlers.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            Response response = best == null ? null : handlers.get(best).handle(request);
            if (response == null) {
                response = new Response(404, null);
            }
            byte[] body = response.body == null ? new byte[0] : response.body;
            if (response.body != null) {
                exchange.getResponseHeaders().set("Content-Type", response.type);
            }
            exchange.sendResponseHeaders(response.code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
