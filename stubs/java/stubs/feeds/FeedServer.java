/*
 * Stand-in for the web servers of the bundled feeds and their media: serves the files of a folder
 * (stubs, so that the bundled links feeds/NAME resolve) over HTTP on this machine, with ETag and 304 Not Modified; a media path that has no
 * file (media/*.mp3) answers a generated audio body, since sound is a device and is not rebuilt.
 */
package stubs.feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FeedServer {
    public static final int MEDIA_BYTES = 50_000;

    private final Path root;
    private HttpServer server;

    public FeedServer(Path root) {
        this.root = root;
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Path file = root.resolve(path).normalize();
        byte[] body;
        String type;
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            type = "application/xml";
        } else if (path.contains("media/") && path.endsWith(".mp3")) {
            body = new byte[MEDIA_BYTES];
            Arrays.fill(body, (byte) path.hashCode());
            type = "audio/mpeg";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Serves a folder by hand: FeedServer [port] [folder]. */
    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(Path.of(args.length > 1 ? args[1] : "stubs").toAbsolutePath().normalize());
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Serving feeds at " + server.baseUrl());
    }
}
