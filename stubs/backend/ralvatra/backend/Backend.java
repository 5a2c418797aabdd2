package ralvatra.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend, which is not to be had: a small HTTP server on 127.0.0.1 that
 * answers POST ?type=T[&id=..] from an in-memory store seeded from data.json beside it and changed
 * by what the app sends. It also serves the placeholder images under /images/. "{host}" in the data
 * stands for this server's own address.
 */
public class Backend {
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** One request: the URL parameters and the form fields. */
    public static class Request {
        public final Map<String, String> query = new HashMap<String, String>();
        public final Map<String, String> form = new HashMap<String, String>();

        /** A form field, else the URL parameter of that name. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    static final Path DIR = Paths.get("stubs/backend");
    public final JSONObject store;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final HttpServer server;

    public Backend(int port) throws Exception {
        store = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        Menu.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address that Config.apiURL is set to. */
    public String url() {
        return host() + "/api_json_exp.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                reply(ex, 200, Files.readAllBytes(DIR.resolve(path.substring(1))));
                return;
            }
            Request r = new Request();
            parse(ex.getRequestURI().getRawQuery(), r.query);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r.form);
            Handler h = handlers.get(r.query.get("type"));
            if (h == null) {
                reply(ex, 404, new byte[0]);
                return;
            }
            String body = String.valueOf(h.handle(r)).replace("{host}", host());
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
