/*
 * Stand-in for the Welnoza Sound backend's inbox endpoint, which can't be had here:
 * GET /v1/me/notifications?since_id=N&limit=M with "Authorization: Bearer <token>" (and X-API-Key when
 * the server is given one), answering {"items":[...]} with the items whose id is above since_id,
 * ascending, at most limit. Anything else gets 404, a wrong token or key 401.
 *
 * The items file holds one item's JSON object a line, e.g.
 *   {"id":3,"title":"New follower","body":"Sam follows you","link":"welnoza://user/sam","read":false}
 * and is read on every request, so lines added between polls come out as new items.
 *
 * Run: java stubs/InboxServer.java <port, 0 for any> <token> <items file> [api key]
 * It serves on 127.0.0.1 and prints the address it listens on.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class InboxServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        String token = args[1];
        Path items = Path.of(args[2]);
        String apiKey = args.length > 3 ? args[3] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestURI().getPath().equals("/v1/me/notifications")) {
                    reply(exchange, 404, "{\"error\":\"not found\"}");
                } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                        || !(apiKey.isEmpty() || apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key")))) {
                    reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
                    int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
                    String list = Files.readAllLines(items).stream()
                            .map(String::trim)
                            .filter(line -> !line.isEmpty() && idOf(line) > sinceId)
                            .sorted(Comparator.comparingLong(InboxServer::idOf))
                            .limit(limit)
                            .collect(Collectors.joining(","));
                    reply(exchange, 200, "{\"items\":[" + list + "]}");
                }
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static long idOf(String item) {
        Matcher m = ID.matcher(item);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
