// Stand-in for the SaaS back end that the app calls over HTTP (all HttpUri endpoints). Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvatia.pay.saas.http.HttpUri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SaaS back end's stand-in: an HTTP server on 127.0.0.1 with a route table keyed by
 * {@link HttpUri#value}. Requests are the app's JSON POSTs; replies are in the format of the
 * HTTP library's stand-in ({@code {"code": "0000" | error, "msg", "obj", ...}}). Each route says
 * which sign it checks ({@link Sign}); a request whose sign does not match is refused with
 * {@link SaasReply#CODE_SIGN_ERROR}. The state (terminals, accounts, logins, QR logins, ...) is
 * {@link #state()}, loaded from stubs/server/data/saas.
 * <p>
 * Requests are handled one at a time, so handlers need no locking of the state.
 */
public final class SaasServer {

    /** The setting (a system property) that holds the app's environment address. */
    public static final String URL_PROPERTY = "saas.url";

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<SaasRequest> received = new ArrayList<>();
    private final SaasState state;
    private final HttpServer http;
    /** The endpoint sets that tests reach through their of(server). */
    final QueueEndpoints queues;
    final MenuEndpoints menu;
    final MqttEndpoints mqtt;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SaasServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        state = new SaasState(this);
        // Every endpoint set, one line each.
        LoginEndpoints.register(this);
        queues = QueueEndpoints.register(this);
        SpeechEndpoints.register(this);
        TemplateListEndpoints.register(this);
        menu = MenuEndpoints.register(this);
        mqtt = MqttEndpoints.register(this);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static SaasServer start() {
        try {
            return new SaasServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a server and points the app's environment address at it (the {@value #URL_PROPERTY}
     * system property); {@link #stop()} clears the setting again.
     */
    public static SaasServer startForApp() {
        SaasServer server = start();
        System.setProperty(URL_PROPERTY, server.baseUrl());
        return server;
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public SaasState state() {
        return state;
    }

    public void stop() {
        if (baseUrl().equals(System.getProperty(URL_PROPERTY))) {
            System.clearProperty(URL_PROPERTY);
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** Routes path (an HttpUri value) to handler, after checking the request's sign. */
    public void route(String path, Sign sign, Handler handler) {
        routes.put(path, new Route(sign, handler));
    }

    public void route(HttpUri uri, Sign sign, Handler handler) {
        route(uri.value, sign, handler);
    }

    /** The bodies received at path so far, oldest first. */
    public synchronized List<JsonObject> requests(String path) {
        List<JsonObject> bodies = new ArrayList<>();
        for (SaasRequest request : received) {
            if (request.path.equals(path)) {
                bodies.add(request.body);
            }
        }
        return bodies;
    }

    public List<JsonObject> requests(HttpUri uri) {
        return requests(uri.value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        SaasReply reply;
        int httpCode = HttpURLConnection.HTTP_OK;
        Route route = routes.get(path);
        try {
            JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            SaasRequest request = new SaasRequest(path, parsed.getAsJsonObject(), state);
            synchronized (this) {
                received.add(request);
            }
            if (route == null) {
                httpCode = HttpURLConnection.HTTP_NOT_FOUND;
                reply = SaasReply.fail("404", "no route " + path);
            } else if (!route.sign.accepts(request)) {
                reply = SaasReply.fail(SaasReply.CODE_SIGN_ERROR, "签名校验失败");
            } else {
                synchronized (state) {
                    reply = route.sign.login && request.session() == null
                            ? SaasReply.notLoggedIn() : route.handler.handle(request);
                }
            }
        } catch (Exception e) {
            httpCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            reply = SaasReply.fail("500", String.valueOf(e));
        }
        byte[] out = reply.toJson().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpCode, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** Answers one request. */
    public interface Handler {
        SaasReply handle(SaasRequest request) throws Exception;
    }

    private static final class Route {
        final Sign sign;
        final Handler handler;

        Route(Sign sign, Handler handler) {
            this.sign = sign;
            this.handler = handler;
        }
    }

    /**
     * The sign a route checks: none, an MD5 sign with a fixed key, or a MAC sign with the
     * terminal's key (the terminal named by the body's appSn, known from GET_KEY), which may
     * also ask for the terminal's login.
     */
    public static final class Sign {
        /** No sign (the SP data requests). */
        public static final Sign NONE = new Sign(null, false, false);
        /** HmacSHA256 with the terminal's MAC key. */
        public static final Sign MAC = new Sign(null, true, false);
        /** As MAC, from a terminal that is logged in; else the reply is "not logged in". */
        public static final Sign LOGGED_IN = new Sign(null, true, true);

        private final String md5Key;
        private final boolean mac;
        final boolean login;

        private Sign(String md5Key, boolean mac, boolean login) {
            this.md5Key = md5Key;
            this.mac = mac;
            this.login = login;
        }

        /** MD5 with key appended to the sign text. */
        public static Sign md5(String key) {
            return new Sign(key, false, false);
        }

        boolean accepts(SaasRequest request) {
            if (md5Key != null) {
                return request.md5SignValid(md5Key);
            }
            return !mac || request.macSignValid();
        }
    }
}
