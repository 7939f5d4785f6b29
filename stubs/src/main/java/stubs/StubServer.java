/*
 * STAND-IN support: the HTTP server on 127.0.0.1 shared by the stand-ins of this folder (ControllerStub,
 * ElasticsearchStub, OtlpReceiver), with their helpers for reading requests and writing answers.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

abstract class StubServer {

    private final HttpServer server;
    /** Print what is received on stdout (when started from the command line). */
    volatile boolean print;

    /** @param port 0 for any free port */
    StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            } catch (RuntimeException | IOException failed) {
                failed.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(failed).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    abstract void handle(HttpExchange exchange, String method, String path) throws IOException;

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The request body, unzipped when sent with Content-Encoding gzip. */
    static String readBody(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = unzipped.readAllBytes();
            }
        }
        return body;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!noBody) {
                out.write(body);
            }
        }
    }
}
