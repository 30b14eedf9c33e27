// Base of the local replacements of remote web services that cannot be reached here (social, CRM and
// meeting services): a small HTTP server on this machine, started by tests and by StartReplacement, that
// a setting points the code at. It hands each request with its query and form parameters to the replacement.
package localservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LocalHttpService {

    private final HttpServer server;

    /** Serves on the port of this machine, 0 for a free one. */
    protected LocalHttpService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://localhost:PORT, the value for the setting that points the code here. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The answer to one request: [HTTP status, body]. */
    protected abstract Object[] answer(HttpExchange exchange, String path, Map<String, String> params) throws Exception;

    private void handle(HttpExchange exchange) throws IOException {
        Object[] reply;
        try {
            Map<String, String> params = new HashMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            reply = answer(exchange, exchange.getRequestURI().getPath(), params);
        } catch (Exception e) {
            reply = new Object[] {500, String.valueOf(e)};
        }
        byte[] body = String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
