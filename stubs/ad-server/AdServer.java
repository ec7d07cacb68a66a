/*
 * Stand-in for the SDK's ad backend, not the real service: it answers every request from the
 * files of a data folder and prints each request it gets.
 *
 * A request for path P is answered from DATA_DIR/P, or else from DATA_DIR/P/V where V is the
 * request's placementId parameter: 200 with the file's bytes, each {base} in them replaced by
 * this server's own address. Nothing found: POST gets 200 {"status":"ok"}, GET gets 404.
 *
 * Run: java stubs/ad-server/AdServer.java DATA_DIR PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {

    /** Every request as the line that was printed for it, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Path dataDir;
    private final HttpServer server;
    private final String base;

    public AdServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Ad server stand-in on " + server.getBase() + ", answering from " + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBase() {
        return base;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = method + " " + path + " " + (query == null ? "" : query) + " " + body;
        System.out.println("Ad server: " + line);
        requests.add(line);

        Path file = find(path, placementId(query));
        int code = 200;
        byte[] reply;
        if (file != null) {
            String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            reply = text.replace("{base}", base).getBytes(StandardCharsets.ISO_8859_1);
        } else if ("POST".equals(method)) {
            reply = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            reply = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** DATA_DIR/path, else DATA_DIR/path/placementId; only regular files inside the data folder. */
    private Path find(String path, String placementId) {
        Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (placementId != null && !Files.isRegularFile(file)) {
            file = file.resolve(placementId).normalize();
        }
        return file.startsWith(dataDir) && Files.isRegularFile(file) ? file : null;
    }

    private static String placementId(String query) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("placementId=")) {
                return URLDecoder.decode(pair.substring("placementId=".length()), "UTF-8");
            }
        }
        return null;
    }
}
