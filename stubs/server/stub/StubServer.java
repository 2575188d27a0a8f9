/*
 * Stand-in for every remote server SoundPop talks to (search API, converters, backend, lyrics site,
 * media hosts). One small HTTP server on this machine; each service's handlers live in their own
 * class and compute their answers from the request and the small catalogue in Catalog.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Runs one local HTTP server on port 47123 with daemon threads and the search, converter and
 * backend handlers. The stub.started property makes later start calls return at once, even when
 * the port was already taken. send writes no body for HEAD requests or empty data.
 */
public final class StubServer {

    public static final int PORT = 47123;
    public static final String BASE = "http://localhost:" + PORT;
    private static HttpServer server;

    /** Starts the server once per JVM; a server already listening on the port is kept. */
    public static synchronized void start() {
        if (server != null || System.getProperty("stub.started") != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 50);
        } catch (BindException e) {
            System.setProperty("stub.started", "elsewhere");
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        SearchApi.install(server);
        Converters.install(server);
        Backend.install(server);
        server.start();
        System.setProperty("stub.started", "here");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on " + BASE);
        Thread.currentThread().join();
    }

    /** Query (or form) parameters, decoded. */
    public static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    public static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (data.length == 0 ? -1 : data.length));
        if (!head && data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
        ex.close();
    }

    public static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
