/*
 * Stand-in for the servers the SDK talks to, which cannot be had here: the event log server
 * (log.report.example), the ad conversion server (ad.report.example), the online-time server
 * (public.report.example), and the host of a game's downloads. It runs on 127.0.0.1 with the JDK's
 * HTTP server; tests and the example start it and point the SDK's address settings at it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One request as the server received it. */
    public static class Request {
        public final String path;
        public final Map<String, String> query;
        /** The Range header, or null. */
        public final String range;

        Request(String path, Map<String, String> query, String range) {
            this.path = path;
            this.query = query;
            this.range = range;
        }

        @Override
        public String toString() {
            return path + " " + query + (range == null ? "" : " Range: " + range);
        }
    }

    private static StubServer shared;

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> reported = new HashSet<>();
    private final Deque<Object[]> nextAdReplies = new ArrayDeque<>();
    private volatile boolean ignoreRange;
    private volatile boolean withoutLength;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts the server once and points the SDK's address settings at it. Call before Report and
     * Statistic first load: they read the settings once.
     */
    public static synchronized StubServer start() throws IOException {
        if (shared == null) {
            shared = new StubServer();
            for (String name : new String[] {"log", "ad", "public"}) {
                System.setProperty("mpsdk." + name + ".server", shared.address());
            }
        }
        return shared;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received so far at that path, oldest first. */
    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Serves these bytes at the path. */
    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    public void setIgnoreRange(boolean ignore) {
        ignoreRange = ignore;
    }

    /** Serves files without a Content-Length, as some hosts do. */
    public void setWithoutLength(boolean without) {
        withoutLength = without;
    }

    /** The next ad conversion request gets this status and body instead of the platform's answer. */
    public synchronized void replyNext(int status, String body) {
        nextAdReplies.add(new Object[] {status, body});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        Object[] reply;
        synchronized (this) {
            requests.add(new Request(path, query, range));
            reply = isAdPath(path) ? nextAdReplies.poll() : null;
        }
        try {
            byte[] file = files.get(path);
            if (file != null) {
                serveFile(exchange, file, range);
            } else if (reply != null) {
                send(exchange, (Integer) reply[0], ((String) reply[1]).getBytes(StandardCharsets.UTF_8));
            } else if (isAdPath(path)) {
                send(exchange, 200, conversion(path, query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/MiniGameLog/log/event.action")
                    || path.equals("/OnlineTimeReport/data/report.action")) {
                send(exchange, 200, "{\"code\":200,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away before the body was sent
        } finally {
            exchange.close();
        }
    }

    private static boolean isAdPath(String path) {
        return path.equals("/up/index") || path.equals("/active/index") || path.equals("/tx/up");
    }

    /** The platform's work: 2000 the first time a (platform, openid, type) is reported, 3003 after. */
    private synchronized String conversion(String path, Map<String, String> query) {
        if (reported.add(path + "|" + query.get("openid") + "|" + query.get("type"))) {
            return "{\"code\":2000,\"message\":\"success\"}";
        }
        return "{\"code\":3003,\"message\":\"already reported\"}";
    }

    private void serveFile(HttpExchange exchange, byte[] file, String range) throws IOException {
        // A Range header this server cannot read is ignored, as HTTP lets a server do.
        Matcher bounds = RANGE.matcher(range == null ? "" : range);
        if (ignoreRange || !bounds.matches()) {
            send(exchange, 200, file, withoutLength);
            return;
        }
        int first = Integer.parseInt(bounds.group(1));
        int last = bounds.group(2).isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(bounds.group(2)), file.length - 1);
        if (first > last) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(exchange, 416, new byte[0], false);
            return;
        }
        byte[] part = new byte[last - first + 1];
        System.arraycopy(file, first, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + (withoutLength ? "*" : file.length));
        send(exchange, 206, part, withoutLength);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        send(exchange, status, body, false);
    }

    /** Without a length the body goes out chunked, with no Content-Length header. */
    private static void send(HttpExchange exchange, int status, byte[] body, boolean withoutLength) throws IOException {
        exchange.sendResponseHeaders(status, withoutLength ? 0 : body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> decode(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
