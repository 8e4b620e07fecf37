package com.zalsanix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in, for tests and the launcher, for the three services the app talks to: its own web service
 * ({@link WebService}), the taxi service under /api/integration/ ({@link TaxiService}) and the payment pages
 * under /rbk/ ({@link PaymentPages}). A small HTTP server on 127.0.0.1 whose answers are computed from the
 * request and from the data files on the class path under /stubs/ ({@link StubData}).
 *
 * <pre>
 * StubServer server = StubServer.start(port);
 * ...
 * server.stop();
 * </pre>
 */
public class StubServer {

    private final HttpServer httpServer;
    private final ExecutorService executor;
    final StubData data;
    private final WebService webService;
    private final TaxiService taxiService;
    /** Not final: code of the tests in this package may put its own pages here. */
    PaymentPages paymentPages;

    private StubServer(int port) throws IOException {
        data = new StubData();
        webService = new WebService(data);
        taxiService = new TaxiService(data);
        paymentPages = new PaymentPages();
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        httpServer.setExecutor(executor);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on 127.0.0.1:port with fresh state read from the data files. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.httpServer.start();
            System.out.println("[stub server] listening on http://127.0.0.1:" + port);
            return server;
        } catch (IOException e) {
            throw new RuntimeException("cannot start the stub server on port " + port, e);
        }
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    // ---- for tests ----

    /** Raises the change-log version of an entity ("city", "category"): a newer server version. */
    public int bumpVersion(String entity) {
        synchronized (data) {
            return data.bumpVersion(entity);
        }
    }

    /** Drops an entity ("city", "category") from the change log: the server no longer lists it. */
    public void removeVersion(String entity) {
        synchronized (data) {
            data.versions.remove(entity);
        }
    }

    /** The taxi-order reports (POST /taxi/order): maps with "card", "phone", "price". */
    public List<Map<String, String>> getTaxiOrderReports() {
        synchronized (data) {
            return new ArrayList<>(data.taxiOrderReports);
        }
    }

    /** The phone numbers sent (POST /card/{n}/phone/{phone}): maps with "card", "phone". */
    public List<Map<String, String>> getPhoneReports() {
        synchronized (data) {
            return new ArrayList<>(data.phoneReports);
        }
    }

    /** The payment pages opened: their query parameters, plus "page" = ticket or luxury. */
    public List<Map<String, String>> getPaymentRequests() {
        synchronized (data) {
            return new ArrayList<>(paymentPages.getRequests());
        }
    }

    /** The city last sent for a card (POST /card/{n}/city), null if none. */
    public Integer getCardCityId(int cardNumber) {
        synchronized (data) {
            StubData.Card card = data.findCard(cardNumber);
            return card == null ? null : card.cityId;
        }
    }

    /** Makes a city active or inactive in the city lists (raise the "city" version for the app to load them again). */
    public void setCityActive(int cityId, boolean active) {
        synchronized (data) {
            ((com.fasterxml.jackson.databind.node.ObjectNode) data.city(cityId)).put("active", active);
        }
    }

    /** The push registration id sent for a card (PUT /card/{n}/push), null if none. */
    public String getPushId(int cardNumber) {
        synchronized (data) {
            StubData.Card card = data.findCard(cardNumber);
            return card == null ? null : card.pushId;
        }
    }

    /** The last PIN the taxi service "sent by SMS" to a phone, null if none. */
    public String getPin(String phone) {
        synchronized (data) {
            return taxiService.getPin(phone);
        }
    }

    /** The taxi service's CallMe requests: the order id of each, "" for none. */
    public List<String> getCallMeRequests() {
        synchronized (data) {
            return taxiService.getCallMeRequests();
        }
    }

    /** The taxi service's requests in order, each as "CallName status" (e.g. "GetPrice 401", "LogIn 200"). */
    public List<String> getTaxiCalls() {
        synchronized (data) {
            return taxiService.getCalls();
        }
    }

    /** The taxi service forgets its sessions, as when their cookies expire: the next authorized call gets 401. */
    public void expireTaxiSessions() {
        synchronized (data) {
            taxiService.expireSessions();
        }
    }

    /** The taxi service's next replies to a call (e.g. "GetPrice") are errors: IsError true, IsDone false. */
    public void failTaxiCalls(String call, int times) {
        synchronized (data) {
            taxiService.failCalls(call, times);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (data) {
                if (request.path.startsWith("/api/integration/")) {
                    reply = taxiService.handle(request);
                } else if (request.path.startsWith("/rbk/")) {
                    reply = paymentPages.handle(request);
                } else {
                    reply = webService.handle(request);
                }
            }
            if (reply == null) {
                reply = Reply.text(404, "not found: " + request.method + " " + request.path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        System.out.println("[stub server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + reply.status);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    /** A request: method, decoded path segments, query parameters and form fields (both decoded). */
    static class Request {
        final String method;
        final String path;
        final String[] segments;
        final Map<String, String> query;
        final Map<String, String> form;
        final List<String> cookies;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String[] raw = path.substring(1).split("/");
            segments = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                segments[i] = decode(raw[i], false);
            }
            query = parseParameters(exchange.getRequestURI().getRawQuery(), false);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                form = parseParameters(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), true);
            } else {
                form = new LinkedHashMap<>();
            }
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            cookies = cookieHeaders == null ? new ArrayList<String>() : cookieHeaders;
        }

        /** Matches "/a/{x}/b": literal segments must be equal, "*" matches any one segment. */
        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || pattern.length != segments.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(String name) {
            return query.get(name);
        }

        int intParam(String name) {
            return Integer.parseInt(query.get(name).trim());
        }

        /** The value of a cookie sent in any Cookie header, null if absent. */
        String cookie(String name) {
            for (String header : cookies) {
                for (String part : header.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) {
                        return pair[1];
                    }
                }
            }
            return null;
        }

        /** Query strings and paths: '+' stays '+' (RestTemplate leaves it so); form bodies: '+' is a space. */
        private static Map<String, String> parseParameters(String raw, boolean plusIsSpace) {
            Map<String, String> result = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return result;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    result.put(decode(pair, plusIsSpace), "");
                } else {
                    result.put(decode(pair.substring(0, eq), plusIsSpace), decode(pair.substring(eq + 1), plusIsSpace));
                }
            }
            return result;
        }

        private static String decode(String s, boolean plusIsSpace) {
            try {
                return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonNode node) {
            return json(200, node);
        }

        static Reply json(int status, JsonNode node) {
            return new Reply(status, "application/json; charset=utf-8", node.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] png) {
            return new Reply(200, "image/png", png);
        }

        static Reply empty(int status) {
            return new Reply(status, null, new byte[0]);
        }

        /** HTTP 302 to the URL, with a tiny HTML page that links to it. */
        static Reply redirect(String url) {
            String escaped = url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            String html = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + escaped + "\"></head>"
                    + "<body><a href=\"" + escaped + "\">" + escaped + "</a></body></html>";
            Reply reply = new Reply(302, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            reply.headers.put("Location", url);
            return reply;
        }
    }
}
