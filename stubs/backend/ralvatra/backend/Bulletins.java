package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import java.util.Arrays;
import java.util.List;

/**
 * The request types of bulletins (classified ads), answered from store "bulletins": the category
 * tree (the root id is the city id), each category's fields, the bulletins themselves and the
 * subscriptions. A bulletin keeps the phone of the account it was sent from; only that account may
 * edit or delete it.
 */
class Bulletins {
    static void register(Backend b) throws JSONException {
        JSONObject s = b.store.getJSONObject("bulletins");

        b.on("bulletinCategories", r -> {
            JSONArray data = new JSONArray();
            String title = r.param("title");
            if (title != null && title.trim().length() > 0) {
                // The form's typed title: the leaf categories that share a word with it.
                for (JSONObject c : list(s, "categories")) {
                    for (String w : title.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                        if (w.length() > 3 && !c.getString("type").equals("subcat")
                                && c.getString("title").toLowerCase().contains(w)) {
                            data.put(category(c));
                            break;
                        }
                    }
                }
            }
            if (data.length() == 0) {
                for (JSONObject c : list(s, "categories")) {
                    if (c.getString("parent").equals(r.param("id"))) data.put(category(c));
                }
            }
            return new JSONObject().put("data", data);
        });

        b.on("getBulletinFields", r -> new JSONObject().put("data",
                s.getJSONObject("fields").has(String.valueOf(r.param("category")))
                        ? s.getJSONObject("fields").getJSONArray(String.valueOf(r.param("category"))) : new JSONArray()));

        b.on("bulletinsList", r -> {
            String id = r.param("id");
            JSONArray data = new JSONArray();
            if ("fav".equals(id)) {
                List<String> fav = Arrays.asList(String.valueOf(r.param("favorites")).split("\\|"));
                for (JSONObject bl : list(s, "bulletins")) {
                    if (!bl.optBoolean("archived") && fav.contains(bl.getString("id"))) data.put(row(bl));
                }
                return new JSONObject().put("data", data);
            }
            JSONObject filter = r.param("filter") == null ? new JSONObject() : new JSONObject(r.param("filter"));
            for (JSONObject bl : list(s, "bulletins")) {
                if (!bl.optBoolean("archived") && within(s, bl.getString("category"), id) && matches(bl, filter)) {
                    data.put(row(bl));
                }
            }
            JSONObject c = find(s.getJSONArray("categories"), id);
            String key = "bulletins:" + id;
            return new JSONObject().put("data", data)
                    .put("title", c != null ? c.getString("title") : null)
                    .put("subscription", new JSONObject().put("id", id).put("type", "bulletins")
                            .put("title", "Сообщать о новых объявлениях")
                            .put("state", s.getJSONObject("subscriptions").optInt(key)));
        });

        b.on("bulletinsUser", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject bl : of(s, Forum.phone(b.store.getJSONObject("forum"), r.param("id")))) data.put(row(bl));
            return new JSONObject().put("data", data);
        });

        b.on("bulletinSearch", r -> {
            String q = String.valueOf(r.param("query")).toLowerCase();
            String city = r.param("city");
            String category = r.param("additionalData");
            JSONArray data = new JSONArray();
            for (JSONObject bl : list(s, "bulletins")) {
                if (bl.optBoolean("archived")) continue;
                if (city != null && city.length() > 0 && !bl.getString("city").equals(city)) continue;
                if (category != null && category.length() > 0 && !within(s, bl.getString("category"), category)) continue;
                if ((bl.getString("title") + " " + bl.getString("text")).toLowerCase().contains(q)) data.put(row(bl));
            }
            return new JSONObject().put("data", data);
        });

        b.on("myBulletinsList", r -> {
            List<String> phones = Arrays.asList(String.valueOf(r.param("additionalData")).split("\\|"));
            boolean archived = "YES".equals(r.param("archived"));
            JSONArray data = new JSONArray();
            for (JSONObject bl : list(s, "bulletins")) {
                if (bl.optBoolean("archived") == archived && phones.contains("+" + bl.getString("phone"))) {
                    data.put(row(bl));
                }
            }
            return new JSONObject().put("data", data);
        });

        b.on("bulletin", r -> {
            JSONObject bl = find(s.getJSONArray("bulletins"), r.query.get("id"));
            if (bl == null) return new JSONObject();
            JSONObject c = find(s.getJSONArray("categories"), bl.getString("category"));
            return new JSONObject(bl.toString()).put("categorytitle", c == null ? "" : c.getString("title"));
        });

        Backend.Handler save = r -> {
            if (b.account(r) == null) return error("Подтвердите номер телефона");
            String phone = r.param("phone").replace("+", "");
            JSONObject c = find(s.getJSONArray("categories"), r.param("category"));
            if (c == null || c.getString("type").equals("subcat")) return error("Выберите рубрику");
            JSONObject bl;
            if (r.param("id") != null) {
                bl = find(s.getJSONArray("bulletins"), r.param("id"));
                if (bl == null || !bl.getString("phone").equals(phone)) return error("Это объявление нельзя изменить");
            } else {
                bl = new JSONObject().put("id", String.valueOf(s.getInt("nextId"))).put("views", 0)
                        .put("actualto", System.currentTimeMillis() / 1000 + 30 * 86400);
                s.put("nextId", s.getInt("nextId") + 1);
                s.getJSONArray("bulletins").put(bl);
            }
            JSONArray photos = new JSONArray(r.param("images") == null ? "[]" : r.param("images"));
            for (int i = 0; r.files.containsKey("photo" + i); i++) {
                photos.put(b.upload(r.files.get("photo" + i)));
            }
            String price = String.valueOf(r.param("price")).replaceAll("[^0-9]", "");
            bl.put("phone", phone).put("city", r.param("city")).put("category", c.getString("id"))
                    .put("title", r.param("title")).put("text", r.param("text"))
                    .put("price", price.length() == 0 ? 0 : Integer.parseInt(price))
                    .put("fields", new JSONObject(r.param("fields") == null ? "{}" : r.param("fields")))
                    .put("photos", photos).put("smallphoto", photos.length() > 0 ? photos.getString(0) : "")
                    .put("lat", r.param("lat")).put("lon", r.param("lon"));
            return new JSONObject().put("status", "ok").put("id", bl.getString("id"));
        };
        b.on("addBulletin", save);
        b.on("editBulletin", save);

        b.on("deleteBulletin", r -> {
            JSONArray all = s.getJSONArray("bulletins");
            for (int i = 0; i < all.length(); i++) {
                JSONObject bl = all.getJSONObject(i);
                if (bl.getString("id").equals(r.param("id")) && b.account("+" + bl.getString("phone"), r.param("key")) != null) {
                    all.remove(i);
                    return new JSONObject().put("status", "ok");
                }
            }
            return error("Объявление не найдено");
        });

        b.share("subscribe", r -> "bulletins".equals(r.param("otype")), r -> {
            s.getJSONObject("subscriptions").put(r.param("otype") + ":" + r.param("oid"), Integer.parseInt(r.param("state")));
            return new JSONObject().put("status", "ok");
        });
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }

    static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    static List<JSONObject> list(JSONObject s, String name) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < s.getJSONArray(name).length(); i++) out.add(s.getJSONArray(name).getJSONObject(i));
        return out;
    }

    static JSONObject category(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.getString("id")).put("title", c.getString("title"))
                .put("image", c.getString("image")).put("type", c.getString("type")).put("extra", c.optString("extra"));
    }

    /** The bulletins on show that were sent from this account's phone. */
    static List<JSONObject> of(JSONObject s, String phone) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject bl : list(s, "bulletins")) {
            if (!bl.optBoolean("archived") && ("+" + bl.getString("phone")).equals(phone)) out.add(bl);
        }
        return out;
    }

    /** A list row: what the list reads. */
    static JSONObject row(JSONObject bl) throws JSONException {
        JSONObject row = new JSONObject();
        for (String k : new String[] {"id", "title", "smallphoto", "price", "actualto", "phone", "views", "warning", "notice"}) {
            if (bl.has(k)) row.put(k, bl.get(k));
        }
        return row;
    }

    /** True when category is root or lies below it in the tree (the city id is the tree's root). */
    static boolean within(JSONObject s, String category, String root) throws JSONException {
        for (String c = category; c != null; ) {
            if (c.equals(root)) return true;
            JSONObject cat = find(s.getJSONArray("categories"), c);
            c = cat == null ? null : cat.getString("parent");
        }
        return false;
    }

    /** Each filter key with values keeps the bulletins whose field is one of them. */
    static boolean matches(JSONObject bl, JSONObject filter) throws JSONException {
        for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {
            String k = keys.next();
            JSONArray values = filter.getJSONArray(k);
            String v = bl.optJSONObject("fields") == null ? "" : bl.getJSONObject("fields").optString(k);
            boolean found = values.length() == 0;
            for (int i = 0; i < values.length(); i++) found |= values.getString(i).equals(v);
            if (!found) return false;
        }
        return true;
    }
}
