// Stand-in of outside systems: the small HTTP server on 127.0.0.1 that each replacement of an outside system runs on.
package kd.bos.standin.outside;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A replacement server answers {@link #handle(Request)}: a {@link Reply}, a String/byte[] (sent as is, status 200),
 * any other object (sent as JSON, status 200) or null (404). An exception gives status 500 with its message.
 * Every request is kept in {@link #requests()} so that tests can count calls.
 */
public abstract class OutsideServer {
    private HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    protected abstract Object handle(Request request) throws Exception;

    /** Starts on a free port. */
    public OutsideServer start() {
        return start(0);
    }

    public synchronized OutsideServer start(int port) {
        if (server != null) {
            return this;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(getClass().getSimpleName() + " cannot listen on port " + port + ": " + e, e);
        }
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    /** "http://127.0.0.1:port", no trailing slash. */
    public synchronized String url() {
        if (server == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Number of requests received whose path starts with the prefix. */
    public int calls(String pathPrefix) {
        return (int) requests().stream().filter(r -> r.path().startsWith(pathPrefix)).count();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            requests.add(request);
            Object answer = handle(request);
            reply = answer == null ? Reply.status(404, "no such path: " + request.path())
                    : answer instanceof Reply ? (Reply) answer : Reply.ok(answer);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject obj = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            obj.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return obj;
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hmacSha256Base64(String secret, String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return java.util.Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** One received request. */
    public static final class Request {
        private final String path;
        private final Map<String, String> query;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final String body;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                body = bytes.toString(StandardCharsets.UTF_8);
            }
        }

        public String path() {
            return path;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String body() {
            return body;
        }

        /** A query parameter, else a form field of the body. */
        public String param(String name) {
            String value = query.get(name);
            if (value == null && body.indexOf('=') > 0 && !body.trim().startsWith("{")) {
                value = parseForm(body).get(name);
            }
            return value;
        }

        /** The body as a JSON object (empty when the body is blank). */
        public JSONObject json() {
            return body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        }
    }

    /** An answer with a status code. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply ok(Object answer) {
            if (answer instanceof byte[]) {
                return new Reply(200, "application/octet-stream", (byte[]) answer);
            }
            if (answer instanceof CharSequence) {
                return new Reply(200, "text/plain; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new Reply(200, "application/json; charset=UTF-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
