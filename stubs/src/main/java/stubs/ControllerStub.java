/*
 * STAND-IN, not the product: a small controller for trying and testing the agent on this machine (the real
 * controller is a server not available here). It answers the routes and formats the agent's oceanic.portal and
 * oceanic.connectivity classes use (PortalApi V2 routes, the node's Basic credentials in Authorization or X-WTK-Auth,
 * X-WTK-OrgId, the portal.messages JSON, the Web Portal's /events/2 and /api_discovery/1), serves the rules file it
 * is given (read anew for every answer) and keeps every request it receives.
 *
 *   java -cp stubs/target/stubs-1.0.0.jar stubs.ControllerStub <port> <rules file> [<config properties file>]
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;

public final class ControllerStub extends StubServer {

    /** One request as received: method, path, the X-WTK-OrgId header and the (unzipped) body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String orgId;
        public final String body;

        Request(String method, String path, String orgId, String body) {
            this.method = method;
            this.path = path;
            this.orgId = orgId;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (orgId == null ? "" : " [X-WTK-OrgId " + orgId + "]") + " " + body;
        }
    }

    private final File rulesFile;
    private final File configFile;
    private final long pollIntervalSeconds;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ControllerStub <port> <rules file> [<config properties file>]");
            System.exit(2);
        }
        ControllerStub stub = new ControllerStub(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 2 ? new File(args[2]) : null, 15);
        stub.print = true;
        System.out.println("controller stand-in listening on 127.0.0.1:" + stub.port() + ", rules " + args[1]);
    }

    /** @param port 0 for any free port; the node status answer asks for a report every {@code pollIntervalSeconds} */
    public ControllerStub(int port, File rulesFile, File configFile, long pollIntervalSeconds) throws IOException {
        super(port);
        this.rulesFile = rulesFile;
        this.configFile = configFile;
        this.pollIntervalSeconds = pollIntervalSeconds;
    }

    /** The requests received on the path, oldest first. */
    public List<Request> received(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    @Override
    void handle(HttpExchange exchange, String method, String path) throws IOException {
        Request request = new Request(method, path, exchange.getRequestHeaders().getFirst("X-WTK-OrgId"),
            readBody(exchange));
        received.add(request);
        if (print) {
            System.out.println(request);
        }
        int credentials = checkCredentials(exchange);
        if (method.equals("POST") && path.equals("/api/2/agents")) {
            register(exchange);
        } else if (path.equals("/events/2") || path.equals("/api_discovery/1")) {
            send(exchange, 200, "application/json", new byte[0]);
        } else if (!path.startsWith("/api/2/agents/")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (credentials != 200) {
            send(exchange, credentials, "text/plain", new byte[0]);
        } else if (method.equals("PUT") && path.equals("/api/2/agents/status")) {
            json(exchange, "{\"deleted\":false,\"assigned\":true,\"rulesChecksum\":\"" + md5(rulesFile)
                + "\",\"pollInterval\":" + pollIntervalSeconds + "}");
        } else if (method.equals("GET") && path.equals("/api/2/agents/file/jvc.rules")) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(rulesFile.toPath()));
        } else if (method.equals("GET") && path.equals("/api/2/agents/config") && configFile != null) {
            json(exchange, toJson(configFile));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        String nodeId = UUID.randomUUID().toString();
        String password = UUID.randomUUID().toString().replace("-", "");
        passwords.put(nodeId, password);
        json(exchange, "{\"nodeId\":\"" + nodeId + "\",\"password\":\"" + password + "\"}");
    }

    /** 200 for a registered node with its password; 404 for an unknown node id, 401 otherwise. */
    private int checkCredentials(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("X-WTK-Auth");
        if (auth == null) {
            auth = exchange.getRequestHeaders().getFirst("Authorization");
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            return 401;
        }
        String[] idAndPassword = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
            StandardCharsets.UTF_8).split(":", 2);
        String password = passwords.get(idAndPassword[0]);
        if (password == null) {
            return 404;
        }
        return idAndPassword.length == 2 && password.equals(idAndPassword[1]) ? 200 : 401;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The properties file as one JSON object of names to text values. */
    private static String toJson(File properties) throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(properties)) {
            config.load(in);
        }
        StringBuilder json = new StringBuilder("{");
        for (String name : config.stringPropertyNames()) {
            json.append(json.length() > 1 ? "," : "").append(quote(name)).append(':').append(quote(config.getProperty(name)));
        }
        return json.append('}').toString();
    }
}
