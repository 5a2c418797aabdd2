package ralvatra.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import ru.yandex.yandexmapkit.net.Downloader;

/**
 * The traffic (jams) server of the map library, which is not to be had: GET /jamsvec answers the
 * tracks and informers of the store's "jams" section inside the asked box (tl_lat/tl_lon to
 * br_lat/br_lon) as the jams XML, gzipped when the request has "gzip"; GET /tjamstyles.gz answers
 * the style sheet, gzipped. The map library asks by path rather than by ?type=, so it has its own
 * loopback listener (one per run, answering from the newest Backend's store); registering points
 * the library's traffic server (Downloader server 7) at it.
 */
class Jams {
    private static HttpServer server;
    private static volatile Backend current;

    static synchronized void register(Backend b) throws IOException {
        current = b;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/jamsvec", ex -> serve(ex, false));
            server.createContext("/tjamstyles.gz", ex -> serve(ex, true));
            server.start();
        }
        Downloader.servers[Downloader.SERVER_JAMS] = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(HttpExchange ex, boolean styles) throws IOException {
        byte[] body;
        int status = 200;
        try {
            Map<String, String> q = new HashMap<String, String>();
            Backend.parse(ex.getRequestURI().getRawQuery(), q);
            JSONObject jams = current.store.getJSONObject("jams");
            body = styles ? gzip(styles(jams)) : tile(jams, q);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String styles(JSONObject jams) throws Exception {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<jams_styles>\n");
        JSONArray list = jams.getJSONArray("styles");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            x.append("<style id=\"").append(s.getInt("id")).append("\" color=\"").append(s.getString("color"))
                    .append("\" width=\"").append(s.getInt("width")).append("\"/>\n");
        }
        return x.append("</jams_styles>\n").toString();
    }

    private static byte[] tile(JSONObject jams, Map<String, String> q) throws Exception {
        double north = Double.parseDouble(q.get("tl_lat")), west = Double.parseDouble(q.get("tl_lon"));
        double south = Double.parseDouble(q.get("br_lat")), east = Double.parseDouble(q.get("br_lon"));
        // "errors": that many of the next tiles come with an error, as from a server in trouble
        int errors = jams.optInt("errors");
        if (errors > 0) jams.put("errors", errors - 1);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tjam_tracks error=\"" + (errors > 0 ? "1" : "") + "\">\n<meta>\n");
        x.append("<time>").append(jams.getLong("time")).append("</time>\n");
        x.append("<next_update>").append(jams.getInt("next_update")).append("</next_update>\n");
        x.append("<jams_expire_in>").append(jams.getInt("jams_expire_in")).append("</jams_expire_in>\n");
        x.append("<jam_informers>\n");
        JSONArray informers = jams.getJSONArray("informers");
        for (int i = 0; i < informers.length(); i++) {
            JSONObject in = informers.getJSONObject(i);
            if (inside(in.getDouble("lat"), in.getDouble("lon"), north, west, south, east)) {
                x.append("<informer lat=\"").append(in.getDouble("lat")).append("\" lon=\"").append(in.getDouble("lon"))
                        .append("\" value=\"").append(in.getInt("value")).append("\" color=\"")
                        .append(in.getString("color")).append("\"/>\n");
            }
        }
        x.append("</jam_informers>\n</meta>\n<tracks>\n");
        JSONArray tracks = jams.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            JSONArray points = t.getJSONArray("points");
            boolean in = false;
            StringBuilder text = new StringBuilder();
            for (int k = 0; k < points.length(); k++) {
                double lat = points.getJSONArray(k).getDouble(0), lon = points.getJSONArray(k).getDouble(1);
                in |= inside(lat, lon, north, west, south, east);
                // every number is followed by a space, the last one too: the format
                text.append(lat).append(' ').append(lon).append(' ');
            }
            if (in) {
                x.append("<track style_id=\"").append(t.getInt("style_id")).append("\" avg_speed=\"")
                        .append(t.getDouble("avg_speed")).append("\" street_category=\"")
                        .append(t.getInt("street_category")).append("\">").append(text).append("</track>\n");
            }
        }
        x.append("</tracks>\n</tjam_tracks>\n");
        return q.containsKey("gzip") ? gzip(x.toString()) : x.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean inside(double lat, double lon, double north, double west, double south, double east) {
        return lat <= north && lat >= south && lon >= west && lon <= east;
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
