/*
 * Stand-in for the IAST findings server, which is a host not served here. It receives the batches of security
 * events that the IAST agent (oceanic-iast.jar, oceanic.iast.events.EventUploader) posts to oceanic.IastFindingsUrl
 * and keeps each one as a file, headed by the request's Authorization and X-OrgId headers.
 *
 *   java stubs/iast-findings/FindingsServer.java [port [folder]]      (defaults: 8095, ./findings)
 *
 * Listens on 127.0.0.1 only; accepts any path and answers 200. Not part of the product.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class FindingsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        Path folder = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "findings"));
        AtomicInteger batches = new AtomicInteger();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String orgId = exchange.getRequestHeaders().getFirst("X-OrgId");
            long events = body.lines().count();
            Path batch = folder.resolve(String.format("batch-%05d.txt", batches.incrementAndGet()));
            Files.writeString(batch, "Authorization: " + authorization + "\nX-OrgId: " + orgId + "\n\n" + body);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + events
                + " events, X-OrgId " + orgId + ", kept in " + batch);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("IAST findings server stand-in on http://127.0.0.1:" + port + "/, keeping uploads in " + folder.toAbsolutePath());
    }
}
