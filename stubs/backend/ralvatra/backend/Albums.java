package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The request types of photo albums, answered from the "albums" section of the store: categories
 * (a "parent" makes a sub-category), albums in a category, photos in an album (each with the ids
 * of the users who liked it), users (id, the phone of their account, name) and subscription states. A category's and
 * an album's count is its number of photos, the count the app stores as seen.
 */
class Albums {
    static void register(final Backend b) throws Exception {
        final JSONObject s = b.store.getJSONObject("albums");

        b.on("gallerylist", r -> {
            String id = r.param("id");
            JSONObject category = find(s, "categories", "id", id);
            JSONArray rows = new JSONArray();
            for (JSONObject sub : all(s, "categories", "parent", id)) {
                rows.put(new JSONObject().put("id", sub.getString("id")).put("title", sub.getString("title"))
                        .put("description", sub.optString("description")).put("count", photosIn(s, sub.getString("id"))));
            }
            for (JSONObject album : all(s, "albums", "category", id)) {
                rows.put(albumRow(s, album));
            }
            JSONObject reply = new JSONObject().put("data", rows).put("total", photosIn(s, id));
            if (category != null && category.optBoolean("allowadd")) {
                reply.put("allowadd", 1);
            }
            return reply.put("subscription", new JSONObject().put("id", id).put("type", "gallerylist")
                    .put("title", "Сообщать о новых фото")
                    .put("state", s.getJSONObject("subscriptions").optInt("gallerylist:" + id)));
        });

        b.on("gallerysearch", r -> {
            String query = r.param("query").toLowerCase();
            JSONArray rows = new JSONArray();
            for (JSONObject album : all(s, "albums", null, null)) {
                if (within(s, album.getString("category"), r.param("category"))
                        && album.getString("title").toLowerCase().contains(query)) {
                    rows.put(albumRow(s, album));
                }
            }
            return new JSONObject().put("data", rows);
        });

        b.on("gallery", r -> {
            String id = r.param("id");
            boolean byUser = "user".equals(id);
            JSONObject owner = byUser ? find(s, "users", "id", r.param("user")) : find(s, "albums", "id", id);
            JSONArray rows = new JSONArray();
            for (JSONObject photo : all(s, "photos", byUser ? "user" : "album", byUser ? r.param("user") : id)) {
                rows.put(new JSONObject().put("id", photo.getString("id")).put("url", photo.getString("url")));
            }
            return new JSONObject().put("data", rows).put("total", rows.length())
                    .put("title", owner == null ? "" : owner.optString(byUser ? "username" : "title"));
        });

        b.on("likes", r -> {
            JSONObject photo = find(s, "photos", "id", r.query.get("id"));
            JSONArray rows = new JSONArray();
            JSONArray likes = photo == null ? new JSONArray() : photo.getJSONArray("likes");
            for (int i = 0; i < likes.length(); i++) {
                JSONObject user = find(s, "users", "id", likes.getString(i));
                rows.put(new JSONObject().put("user", user.getString("id")).put("username", user.getString("username"))
                        .put("photo_count", all(s, "photos", "user", user.getString("id")).length));
            }
            return new JSONObject().put("data", rows);
        });

        b.on("addGallery", r -> {
            JSONObject user = author(b, s, r);
            if (!user.has("id")) {
                return user;
            }
            JSONArray albums = s.getJSONArray("albums");
            albums.put(new JSONObject().put("id", String.valueOf(101 + nextId(albums, 101)))
                    .put("category", r.param("category")).put("city", r.param("city")).put("title", r.param("title"))
                    .put("time", new SimpleDateFormat("dd.MM.yyyy").format(new Date()))
                    .put("public", r.param("public")).put("user", user.getString("id")));
            return new JSONObject().put("status", "ok");
        });

        b.on("addPhoto", r -> {
            JSONObject user = author(b, s, r);
            if (!user.has("id")) {
                return user;
            }
            if (find(s, "albums", "id", r.param("id")) == null || !r.files.containsKey("photo")
                    || r.files.get("photo").length == 0) {
                return new JSONObject().put("status", "error").put("message", "Фото не получено");
            }
            JSONArray photos = s.getJSONArray("photos");
            photos.put(new JSONObject().put("id", String.valueOf(1001 + nextId(photos, 1001))).put("album", r.param("id"))
                    .put("user", user.getString("id")).put("url", b.upload(r.files.get("photo"))).put("likes", new JSONArray()));
            return new JSONObject().put("status", "ok");
        });

        b.share("subscribe", r -> "gallerylist".equals(r.param("otype")), r -> {
            s.getJSONObject("subscriptions").put(r.param("otype") + ":" + r.param("oid"), Integer.parseInt(r.param("state")));
            return new JSONObject().put("status", "ok");
        });
    }

    /**
     * The albums' user of the account whose phone and key were sent, made from the account at first;
     * otherwise the reply to send instead: an error or "chooseusername".
     */
    private static JSONObject author(Backend b, JSONObject s, Backend.Request r) throws Exception {
        JSONObject account = b.account(r);
        if (account == null) {
            return new JSONObject().put("status", "error").put("message", "Телефон не подтверждён");
        }
        if (account.getString("username").isEmpty()) {
            return new JSONObject().put("status", "chooseusername");
        }
        JSONObject user = find(s, "users", "phone", r.param("phone"));
        if (user == null) {
            user = new JSONObject().put("id", String.valueOf(s.getJSONArray("users").length() + 1)).put("phone", r.param("phone"));
            s.getJSONArray("users").put(user);
        }
        return user.put("username", account.getString("username"));
    }

    private static JSONObject albumRow(JSONObject s, JSONObject album) throws Exception {
        JSONObject[] photos = all(s, "photos", "album", album.getString("id"));
        JSONObject row = new JSONObject().put("id", album.getString("id")).put("title", album.getString("title"))
                .put("count", photos.length).put("time", album.getString("time"));
        if (photos.length > 0) {
            row.put("best", new JSONObject().put("url", photos[0].getString("url")));
        }
        return row;
    }

    /** The photos in the albums of a category and of its sub-categories. */
    private static int photosIn(JSONObject s, String category) throws Exception {
        int n = 0;
        for (JSONObject album : all(s, "albums", null, null)) {
            if (within(s, album.getString("category"), category)) {
                n += all(s, "photos", "album", album.getString("id")).length;
            }
        }
        return n;
    }

    /** True when the category is the ancestor or the category itself. */
    private static boolean within(JSONObject s, String category, String ancestor) throws Exception {
        for (String c = category; c != null; ) {
            if (c.equals(ancestor)) return true;
            JSONObject found = find(s, "categories", "id", c);
            c = found == null ? null : found.optString("parent", null);
        }
        return false;
    }

    private static int nextId(JSONArray list, int first) throws Exception {
        int max = -1;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, Integer.parseInt(list.getJSONObject(i).getString("id")) - first);
        }
        return max + 1;
    }

    private static JSONObject find(JSONObject s, String list, String key, String value) throws Exception {
        JSONObject[] found = all(s, list, key, value);
        return found.length > 0 ? found[0] : null;
    }

    /** The entries of a list whose key holds the value (all entries for a null key). */
    private static JSONObject[] all(JSONObject s, String list, String key, String value) throws Exception {
        JSONArray a = s.getJSONArray(list);
        java.util.List<JSONObject> out = new java.util.ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (key == null || o.optString(key).equals(value)) out.add(o);
        }
        return out.toArray(new JSONObject[0]);
    }
}
