// Stands in for the calls-configuration HTTP endpoints that ConfLlamadas calls
// (<base>get_calls_config.php and <base>set_calls_config.php, base = SettingsStore.getCallsServerUrl()).
package parentalcontrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each phone's two rule codes (incoming, outgoing: 0 off, 1 allow all, 2 whitelist,
 * 3 blacklist) on 127.0.0.1. GET get_calls_config.php?snumber=S answers the two codes, one per
 * line (404 for a phone it does not know); POST set_calls_config.php?snumber=S&in=I&ou=O stores
 * them (400 without two numbers). Run: java parentalcontrol.CallsConfigServer [port] (8080).
 */
public class CallsConfigServer {
    private final Map<String, int[]> codes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CallsConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/parentalcontrol/get_calls_config.php", this::get);
        server.createContext("/parentalcontrol/set_calls_config.php", this::set);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new CallsConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    /** The base URL to put in SettingsStore.setCallsServerUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/parentalcontrol/";
    }

    public void put(String snumber, int in, int ou) {
        codes.put(snumber, new int[] {in, ou});
    }

    /** {in, ou} of the phone, or null. */
    public int[] get(String snumber) {
        return codes.get(snumber);
    }

    public void stop() {
        server.stop(0);
    }

    private void get(HttpExchange ex) throws IOException {
        int[] c = codes.get(query(ex).get("snumber"));
        if (c == null) answer(ex, 404, "unknown phone\n");
        else answer(ex, 200, c[0] + "\n" + c[1] + "\n");
    }

    private void set(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        try {
            put(q.get("snumber"), Integer.parseInt(q.get("in")), Integer.parseInt(q.get("ou")));
            answer(ex, 200, "OK\n");
        } catch (RuntimeException e) {
            answer(ex, 400, "in and ou expected\n");
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
