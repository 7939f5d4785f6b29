/*
 * STAND-IN, not Elasticsearch: a small in-memory server for trying and testing the agent on this machine (no
 * Elasticsearch is available here). It answers what oceanic.connectivity.dedicated.PortalDedicatedEventsTransporter
 * uses, the connectivity check (HEAD /) and the bulk API (POST /_bulk, "index" actions, answered per item with 201),
 * and keeps the indexed documents, which GET /<index or prefix*>/_search returns.
 *
 *   java -cp stubs/target/stubs-1.0.0.jar stubs.ElasticsearchStub <port>
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public final class ElasticsearchStub extends StubServer {

    private static final Pattern INDEX_ACTION = Pattern.compile("\\{\\s*\"index\"\\s*:\\s*\\{\\s*\"_index\"\\s*:\\s*\"([^\"]+)\"");

    private final Map<String, List<String>> indices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ElasticsearchStub stub = new ElasticsearchStub(args.length > 0 ? Integer.parseInt(args[0]) : 49200);
        stub.print = true;
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + stub.port());
    }

    /** @param port 0 for any free port */
    public ElasticsearchStub(int port) throws IOException {
        super(port);
    }

    /** The documents of the indices whose name starts with the prefix. */
    public List<String> documents(String indexPrefix) {
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, List<String>> index : indices.entrySet()) {
            if (index.getKey().startsWith(indexPrefix)) {
                found.addAll(index.getValue());
            }
        }
        return found;
    }

    @Override
    void handle(HttpExchange exchange, String method, String path) throws IOException {
        if (path.equals("/")) {
            json(exchange, "{\"tagline\":\"You Know, for Search (stand-in)\"}");
        } else if (method.equals("POST") && path.equals("/_bulk")) {
            bulk(exchange, readBody(exchange));
        } else if (method.equals("GET") && path.endsWith("/_search")) {
            search(exchange, path.substring(1, path.length() - "/_search".length()));
        } else {
            send(exchange, 404, "application/json", new byte[0]);
        }
    }

    /** Newline-delimited pairs of an "index" action and its document. */
    private void bulk(HttpExchange exchange, String body) throws IOException {
        String[] lines = body.split("\n");
        StringBuilder items = new StringBuilder();
        for (int i = 0; i + 1 < lines.length; i += 2) {
            Matcher action = INDEX_ACTION.matcher(lines[i]);
            if (!action.find()) {
                send(exchange, 400, "text/plain", ("not an index action: " + lines[i]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<String> documents = indices.computeIfAbsent(action.group(1), name -> new CopyOnWriteArrayList<>());
            documents.add(lines[i + 1]);
            if (print) {
                System.out.println(action.group(1) + " <- " + lines[i + 1]);
            }
            items.append(items.length() == 0 ? "" : ",").append("{\"index\":{\"_index\":").append(quote(action.group(1)))
                .append(",\"_id\":\"").append(documents.size()).append("\",\"result\":\"created\",\"status\":201}}");
        }
        json(exchange, "{\"took\":1,\"errors\":false,\"items\":[" + items + "]}");
    }

    private void search(HttpExchange exchange, String index) throws IOException {
        List<String> documents = documents(index.endsWith("*") ? index.substring(0, index.length() - 1) : index);
        StringBuilder hits = new StringBuilder();
        for (String document : documents) {
            hits.append(hits.length() == 0 ? "" : ",").append("{\"_source\":").append(document).append('}');
        }
        json(exchange, "{\"hits\":{\"total\":{\"value\":" + documents.size()
            + ",\"relation\":\"eq\"},\"hits\":[" + hits + "]}}");
    }
}
