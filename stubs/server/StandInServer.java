// Stand-in for the servers that can't be had here: the game's crash-log server and the tracking
// server. One in-process HTTP server on a free loopback port; once it starts, every https URL is
// sent to it over plain http with the same path and query. It keeps each request for a test or a
// run to read.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }
    }

    private static final List<String> TRACKING_POSTS = Arrays.asList("/v0/event", "/v0/purchase", "/v0/ad_impression", "/v0/conversion-values");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static HttpServer server = null;
    private static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private static int crashLogErrorCode = 0;
    private static int conversionValuesStatus = 200;
    // the install referrer that the last connect carried
    private static String connectReferrer = null;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", host, port, url.getFile()).openConnection();
            }
        });
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // the error_code that the crash-log server answers with (0: the log is stored)
    public static void answerCrashLogsWith(int errorCode) {
        crashLogErrorCode = errorCode;
    }

    // the HTTP status that the tracking server answers conversion value updates with
    public static void answerConversionValuesWith(int status) {
        conversionValuesStatus = status;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean multipart = type != null && type.startsWith("multipart/form-data");

        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if (multipart) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        }
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((key, values) -> headers.put(key, values.get(0)));

        int status = 200;
        String answer = "";
        if (path.equals("/api/CrashLog/createCrashLog") && method.equals("POST")) {
            if (multipart) {
                answer = "{\"error_code\":" + crashLogErrorCode + "}";
            } else {
                status = 500;
            }
        } else if (TRACKING_POSTS.contains(path) && method.equals("POST")) {
            // a connect is an event request with no event name
            if (path.equals("/v0/event") && !params.containsKey("event") && params.containsKey("referrer")) {
                connectReferrer = params.get("referrer");
            }
            status = path.equals("/v0/conversion-values") ? conversionValuesStatus : 200;
            answer = "{}";
        } else if (path.equals("/v0/user") && method.equals("GET")) {
            answer = "{\"ad_network\":\"" + attributedNetwork() + "\"}";
        } else if (!path.equals("/")) {
            status = 404;
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
        // listed once answered, so a reader that finds it knows the answer
        requests.add(new Request(method, path, params, headers));
    }

    // the utm_source of the referrer that the last connect carried, or "organic"
    private static String attributedNetwork() {
        Map<String, String> referrer = new HashMap<>();
        parseForm(connectReferrer, referrer);
        return referrer.getOrDefault("utm_source", "organic");
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(String body, String boundary, Map<String, String> params) {
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (split >= 0 && name.find() && name.start() < split) {
                params.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
    }
}
