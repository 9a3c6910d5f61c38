/*
 * Stand-in for the cloud (the vendor's servers that command devices): a small HTTP server on 127.0.0.1, started
 * in-process, that answers the DNS request, the certificate sync, the app-key validation (always refused: it is a
 * licence check) and the ApiPaths endpoints the jobs call, from small in-memory state. Each area registers its
 * routes in its own *CloudRoutes file. Not the real service.
 */
package com.jd.smartcloudmobilesdk.stub;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class CloudStub {

    /** Answers one request: params are the query, form or JSON body parameters merged; the reply is sent as is. */
    public interface Handler {
        String handle(JSONObject params) throws Exception;
    }

    private static CloudStub instance;

    /** feed_id → device, shared by the areas' routes. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** product_uuid → product. */
    public final Map<String, JSONObject> products = new ConcurrentHashMap<>();
    /** path → the parameters and headers of the last request to it. */
    public final Map<String, JSONObject> lastParams = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();
    /** Raw bytes served under /files/{name}. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** path → the reply its next request gets instead of its route's. */
    private final Map<String, String> nextReplies = new ConcurrentHashMap<>();
    private final HttpServer server;
    public final String baseUrl;

    /**
     * Starts the stand-in once and points the SDK at it (system properties read by ApiPaths and HttpDns). Call it
     * before anything loads ApiPaths.
     */
    public static synchronized CloudStub start() {
        if (instance == null) {
            try {
                instance = new CloudStub();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private CloudStub() throws IOException {
        String configured = System.getProperty(ApiPaths.BASE_URL_PROPERTY);
        int port = configured == null ? 0 : URI.create(configured).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, baseUrl);
        System.setProperty("jdsmart.dns.url", baseUrl + "/105/d");
        CoreCloudRoutes.install(this);
        ConfigCloudRoutes.install(this);
        DeviceCloudRoutes.install(this);
        GatewayCloudRoutes.install(this);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Registers a handler for a full URL built on ApiPaths.BASE_URL (or a path). */
    public void route(String url, Handler handler) {
        routes.put(pathOf(url), handler);
    }

    /** The next request to url gets this reply, as is. */
    public void answerNext(String url, String reply) {
        nextReplies.put(pathOf(url), reply);
    }

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public static String ok(Object result) {
        return "{\"status\":0,\"result\":" + (result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result)) + "}";
    }

    public static String error(int code, String info) {
        return "{\"status\":-1,\"error\":{\"errorCode\":" + code + ",\"errorInfo\":" + JSONObject.quote(info) + "}}";
    }

    private static String pathOf(String url) {
        return url.startsWith("/") ? url : URI.create(url).getRawPath();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] reply;
        int code = 200;
        try {
            JSONObject params = new JSONObject();
            putForm(params, exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (String key : json.keySet()) {
                    params.put(key, json.get(key));
                }
            } else if (body.contains("=")) {
                putForm(params, body);
            } else if (!body.isEmpty()) {
                params.put("body", body);
            }
            lastParams.put(path, params);
            Map<String, String> headers = new ConcurrentHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            lastHeaders.put(path, headers);
            // The open API serves the same services under its own prefix.
            String openApiPath = pathOf(ApiPaths.OPEN_API_URL);
            String servicePath = path.startsWith(openApiPath + "/") ? path.substring(openApiPath.length()) : path;
            Handler handler = routes.get(servicePath);
            String next = nextReplies.remove(servicePath);
            if (next != null) {
                reply = next.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                reply = files.get(path.substring(7));
            } else if (handler == null) {
                code = 404;
                reply = error(404, "no such path: " + path).getBytes(StandardCharsets.UTF_8);
            } else {
                reply = handler.handle(params).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            reply = error(500, String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static void putForm(JSONObject params, String form) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
