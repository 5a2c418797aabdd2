package ralvatra.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, which is not to be had: a small HTTP server on 127.0.0.1 that
 * answers POST ?type=T[&id=..] from an in-memory store seeded from data.json beside it and changed
 * by what the app sends. It also serves the placeholder images and the uploaded files under /images/.
 * "{host}" in the data stands for this server's own address.
 */
public class Backend {
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** One request: the URL parameters, the form fields and the files of a multipart upload. */
    public static class Request {
        public final Map<String, String> query = new HashMap<String, String>();
        public final Map<String, String> form = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();

        /** A form field, else the URL parameter of that name. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    static final Path DIR = Paths.get("stubs/backend");
    public final JSONObject store;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final HttpServer server;

    public Backend(int port) throws Exception {
        store = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        Menu.register(this);
        Items.register(this);
        Account.register(this);
        Forum.register(this);
        Shop.register(this);
        Bulletins.register(this);
        Albums.register(this);
        Services.register(this);
        Jams.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    /** Registers h for the requests of this type that are its own; the others go to the handler registered before. */
    public void share(String type, Predicate<Request> own, Handler h) {
        final Handler earlier = handlers.get(type);
        handlers.put(type, r -> own.test(r) || earlier == null ? h.handle(r) : earlier.handle(r));
    }

    /** The account of the phone sent, when the key sent is one of its keys; else null. Every request with a phone and a key is checked here. */
    public JSONObject account(Request r) throws Exception {
        return account(r.param("phone"), r.param("key"));
    }

    public JSONObject account(String phone, String key) throws Exception {
        JSONObject user = store.getJSONObject("account").getJSONObject("users").optJSONObject(String.valueOf(phone));
        JSONArray keys = user == null ? new JSONArray() : user.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getString(i).equals(key)) return user;
        }
        return null;
    }

    /** Keeps an uploaded file; the answer is its address under /images/. */
    public synchronized String upload(byte[] file) {
        String name = "upload" + uploads.size() + ".jpg";
        uploads.put(name, file);
        return "{host}/images/" + name;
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
                byte[] uploaded;
                synchronized (this) {
                    uploaded = uploads.get(path.substring(8));
                }
                reply(ex, 200, uploaded != null ? uploaded : Files.readAllBytes(DIR.resolve(path.substring(1))));
                return;
            }
            Request r = new Request();
            parse(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0], r);
            } else {
                parse(new String(body, StandardCharsets.UTF_8), r.form);
            }
            Handler h = handlers.get(r.query.get("type"));
            if (h == null) {
                reply(ex, 404, new byte[0]);
                return;
            }
            String answer = String.valueOf(h.handle(r)).replace("{host}", host());
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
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

    /** Splits a multipart body at its boundary: parts with a filename go to files, the rest to form. */
    static void multipart(byte[] body, String boundary, Request r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                r.files.put(name.group(1), value);
            } else {
                r.form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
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
