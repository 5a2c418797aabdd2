/*
 * Registers request handlers on the Backend that answer from the store's "items" JSON section and
 * write what the app sends back into that same section, so later answers reflect earlier requests.
 * A vote changes the rating that list rows and the place card report, and the rating is the mean
 * of the votes kept per phone, so a second vote from one phone replaces the first (votes 4 and 5
 * give 4.5). An item action flips a per-list, per-place flag that list rows show, and a subscribe
 * sets the state that place, news and news-section answers carry. An unknown category, list,
 * place, news or section id mostly gives an empty answer rather than an error, while rate and
 * itemAction answer an error status with a message.
 */
package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The request types of places, the place card, news, web pages, categories and places near me.
 * The store's "items" section holds categories, lists (of place ids), places (cards), news sections,
 * news articles, and what the app sends: votes, subscriptions, calls and item actions.
 */
class Items {
    static void register(Backend b) throws Exception {
        final JSONObject s = b.store.getJSONObject("items");

        b.on("category", r -> {
            JSONObject c = s.getJSONObject("categories").optJSONObject(r.query.get("id"));
            return c == null ? new JSONObject().put("data", new JSONArray()) : c;
        });

        b.on("list", r -> {
            String id = r.param("id");
            JSONObject list = s.getJSONObject("lists").optJSONObject(id);
            if (list == null) return new JSONObject().put("data", new JSONArray()).put("noNextToMe", true);
            JSONObject answer = new JSONObject(list.toString());
            JSONArray rows = new JSONArray();
            JSONObject actions = s.getJSONObject("actions").optJSONObject(id);
            for (int i = 0; i < list.getJSONArray("data").length(); i++) {
                String post = list.getJSONArray("data").getString(i);
                JSONObject row = row(s, post, true);
                if (list.has("actions")) row.put("action", actions != null && actions.optBoolean(post));
                rows.put(row);
            }
            return answer.put("data", rows);
        });

        // The list's search (query, category) and next-to-me's (query, additionalData).
        b.on("search", r -> {
            String query = r.param("query").toLowerCase(Locale.ROOT);
            JSONObject list = r.param("category") == null ? null : s.getJSONObject("lists").optJSONObject(r.param("category"));
            JSONArray rows = new JSONArray();
            for (String id : names(s.getJSONObject("posts"))) {
                JSONObject p = s.getJSONObject("posts").getJSONObject(id);
                boolean found = (p.getString("title") + " " + p.getString("address")).toLowerCase(Locale.ROOT).contains(query);
                if (found && (list == null || list.getJSONArray("data").toString().contains("\"" + id + "\""))) rows.put(row(s, id, false));
            }
            return new JSONObject().put("data", rows);
        });

        b.on("itemAction", r -> {
            JSONObject list = s.getJSONObject("lists").optJSONObject(r.param("id"));
            if (list == null || !list.has("actions"))
                return new JSONObject().put("status", "error").put("message", "Действие недоступно");
            JSONObject actions = s.getJSONObject("actions");
            if (!actions.has(r.param("id"))) actions.put(r.param("id"), new JSONObject());
            JSONObject these = actions.getJSONObject(r.param("id"));
            these.put(r.param("post"), !these.optBoolean(r.param("post")));
            return new JSONObject().put("status", "ok");
        });

        b.on("nexttome", r -> {
            JSONArray rows = new JSONArray();
            if ("branches".equals(r.param("id"))) {
                for (String id : names(s.getJSONObject("posts"))) {
                    if (r.param("branch").equals(s.getJSONObject("posts").getJSONObject(id).optString("branch")))
                        rows.put(row(s, id, false));
                }
                return new JSONObject().put("title", "Филиалы").put("data", rows);
            }
            JSONObject list = s.getJSONObject("lists").optJSONObject(r.param("id"));
            if (list != null) {
                for (int i = 0; i < list.getJSONArray("data").length(); i++) rows.put(row(s, list.getJSONArray("data").getString(i), false));
            }
            return new JSONObject().put("data", rows);
        });

        b.on("post", r -> {
            JSONObject p = s.getJSONObject("posts").optJSONObject(r.query.get("id"));
            if (p == null) return new JSONObject();
            JSONObject data = new JSONObject(p.toString()).put("id", r.query.get("id"));
            data.put("rating", rating(s, r.query.get("id")));
            JSONObject answer = new JSONObject().put("data", data);
            if (p.has("subscription")) answer.put("subscription", subscription(s, p.getJSONObject("subscription")));
            if (p.has("inlineAds")) answer.put("inlineAds", p.getJSONObject("inlineAds"));
            data.remove("subscription");
            data.remove("inlineAds");
            return answer;
        });

        b.on("rate", r -> {
            if (b.account(r) == null)
                return new JSONObject().put("status", "error").put("message", "Телефон не подтверждён");
            if (!s.getJSONObject("posts").has(r.param("postid")))
                return new JSONObject().put("status", "error").put("message", "Нет такого места");
            JSONObject votes = s.getJSONObject("votes");
            if (!votes.has(r.param("postid"))) votes.put(r.param("postid"), new JSONObject());
            votes.getJSONObject(r.param("postid")).put(r.param("phone"), Double.parseDouble(r.param("rate")));
            return new JSONObject().put("status", "ok");
        });

        b.on("call", r -> {
            s.getJSONArray("calls").put(new JSONObject().put("post", r.param("post")).put("phone", r.param("phone")));
            return new JSONObject().put("status", "ok");
        });

        b.on("subscribe", r -> {
            if (r.param("oid") == null || r.param("otype") == null)
                return new JSONObject().put("status", "error").put("message", "Нет подписки");
            s.getJSONObject("subscriptions").put(r.param("otype") + "/" + r.param("oid"), Integer.parseInt(r.param("state")));
            return new JSONObject().put("status", "ok");
        });

        b.on("newslist", r -> newsList(s, r.query.get("id"), null));

        b.on("newssearch", r -> newsList(s, r.param("category"), r.param("search").toLowerCase(Locale.ROOT)));

        b.on("news", r -> {
            JSONObject n = s.getJSONObject("news").optJSONObject(r.query.get("id"));
            if (n == null) return new JSONObject();
            JSONObject answer = new JSONObject().put("data", new JSONObject(n.toString()));
            if (n.has("subscription")) answer.put("subscription", subscription(s, n.getJSONObject("subscription")));
            return answer;
        });
    }

    /** A place as a list row (L) or, for next-to-me, with its coordinates (P); locked when the place is. */
    static JSONObject row(JSONObject s, String id, boolean list) throws Exception {
        JSONObject p = s.getJSONObject("posts").getJSONObject(id);
        JSONObject row = new JSONObject().put("id", id).put("title", p.getString("title"))
                .put("address", p.getString("address")).put("rating", String.valueOf(rating(s, id)))
                .put("phones", p.getString("phones")).put("img", "");
        if (!list) row.put("lat", p.getString("lat")).put("long", p.getString("long"));
        if (p.has("locked")) row.put("locked", true);
        return row;
    }

    /** The mean of the votes sent, or the seeded rating when none were. */
    static double rating(JSONObject s, String id) throws Exception {
        JSONObject votes = s.getJSONObject("votes").optJSONObject(id);
        if (votes == null || votes.length() == 0) return s.getJSONObject("posts").getJSONObject(id).getDouble("rating");
        double sum = 0;
        for (String phone : names(votes)) sum += votes.getDouble(phone);
        return sum / votes.length();
    }

    /** A subscription with the state last sent for it (0 when none was). */
    static JSONObject subscription(JSONObject s, JSONObject sub) throws Exception {
        return new JSONObject(sub.toString()).put("state",
                s.getJSONObject("subscriptions").optInt(sub.getString("type") + "/" + sub.getString("id"), 0));
    }

    /** A news section, its articles filtered by the query when there is one. */
    static JSONObject newsList(JSONObject s, String id, String query) throws Exception {
        JSONObject section = s.getJSONObject("newslists").optJSONObject(id);
        if (section == null) return new JSONObject().put("data", new JSONArray());
        JSONObject answer = new JSONObject(section.toString());
        JSONArray rows = new JSONArray();
        for (int i = 0; i < section.getJSONArray("data").length(); i++) {
            String nid = section.getJSONArray("data").getString(i);
            JSONObject n = s.getJSONObject("news").getJSONObject(nid);
            if (query != null && !(n.getString("title") + " " + n.getString("text")).toLowerCase(Locale.ROOT).contains(query)) continue;
            rows.put(new JSONObject().put("id", nid).put("title", n.getString("title")).put("time", n.getString("time"))
                    .put("image", n.getString("image")).put("views", n.optString("views")).put("comments", n.optString("comments")));
        }
        answer.put("data", rows);
        // the section's inline ads are placed among its whole list, not among a search's rows
        if (query != null) answer.remove("inlineAds");
        if (section.has("subscription")) answer.put("subscription", subscription(s, section.getJSONObject("subscription")));
        return answer;
    }

    static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) names.add(k.next());
        return names;
    }
}
