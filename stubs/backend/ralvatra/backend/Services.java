/*
 * Registers handlers on the Backend that answer from the store's "services" section, taking cinema
 * place cards from "items" and review counts from "forum" through Shop.reviews. For list, rate,
 * subscribe and call it uses b.share with a test on the request, so only the requests that pass
 * the test are answered here. Film votes are stored doubled (a bar value of 4 is kept as 8) and
 * averaged by rating. Film subscriptions are kept per UUID in the film's subscribers. Debt-search
 * subscriptions are kept per phone and lower-cased person string, with sids taken from the store's
 * nextSid counter. TV rows are built from the system clock and zone on each request, so the same
 * request gives other "now", "old" and progress values as time passes.
 */
package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;

/**
 * The request types of cinema, TV, trains, exchange rates and the debt search. The store's
 * "services" section holds the cinemas (the id of the directory list of their place cards), films
 * (with their showtimes, votes and subscribers), TV channels (shows by day offset and time),
 * stations, train segments and routes, bank rates and debt records, and what the app sends: votes,
 * subscriptions, calls and debt-search subscriptions.
 * "list", "rate", "subscribe" and "call" are shared with the places area: this class answers the
 * cinema list (id "cinema"), a film's rating (body type "1"), a film subscription (otype "film") and
 * a bank's call (no "post"), and passes the others to the handler that area registered before.
 */
class Services {
    static void register(Backend b) throws Exception {
        final JSONObject s = b.store.getJSONObject("services");
        final JSONObject items = b.store.getJSONObject("items");
        final JSONObject forum = b.store.getJSONObject("forum");

        b.on("nowincinema", r -> {
            JSONArray rows = new JSONArray();
            JSONObject map = new JSONObject();
            for (Object o : each(s.getJSONArray("films"))) {
                JSONObject f = (JSONObject) o;
                JSONObject row = new JSONObject().put("film_id", f.getString("id")).put("name", f.getString("name"))
                        .put("genre", f.getString("genre")).put("duration", f.getString("duration"))
                        .put("img", f.getString("img")).put("rating", rating(f)).put("replys", Shop.reviews(forum, "film" + f.getString("id")));
                if (f.has("announce")) row.put("announce", f.getString("announce"));
                else row.put("showtimes", f.getJSONArray("showtimes"));
                for (Object st : each(f.optJSONArray("showtimes") == null ? new JSONArray() : f.getJSONArray("showtimes"))) {
                    String cid = ((JSONObject) st).getString("cinema_id");
                    map.put(cid, cinema(items, cid));
                }
                rows.put(row);
            }
            return new JSONObject().put("data", rows).put("map", map).put("footerAd", s.getJSONObject("footerAd"));
        });

        b.share("list", r -> "cinema".equals(r.param("id")), r -> {
            JSONArray rows = new JSONArray();
            JSONObject cinemas = items.getJSONObject("lists").getJSONObject(s.getString("cinemas"));
            for (Object id : each(cinemas.getJSONArray("data"))) {
                rows.put(Items.row(items, (String) id, true));
            }
            return new JSONObject().put("data", rows).put("inlineAds", s.getJSONObject("cinemaAds"));
        });

        b.on("filmById", r -> film(items, forum, film(s, r.param("id")), r.form.get("UUID")));

        b.on("film", r -> {
            for (Object o : each(s.getJSONArray("films"))) {
                if (((JSONObject) o).getString("name").equalsIgnoreCase(r.param("query").trim()))
                    return film(items, forum, (JSONObject) o, r.form.get("UUID"));
            }
            return film(items, forum, null, null);
        });

        b.share("rate", r -> "1".equals(r.form.get("type")), r -> {
            if (b.account(r) == null)
                return new JSONObject().put("status", "error").put("message", "Телефон не подтверждён");
            if (film(s, r.param("postid")) == null)
                return new JSONObject().put("status", "error").put("message", "Нет такого фильма");
            // The app sends the bar's 0-5 value; the store keeps the server's 0-10 scale.
            film(s, r.param("postid")).getJSONObject("votes").put(r.param("phone"), 2 * Double.parseDouble(r.param("rate")));
            return new JSONObject().put("status", "ok");
        });

        b.share("subscribe", r -> "film".equals(r.param("otype")), r -> {
            JSONObject f = film(s, r.param("oid"));
            if (f == null) return new JSONObject().put("status", "error").put("message", "Нет такого фильма");
            JSONObject subscribers = f.getJSONObject("subscribers");
            if ("1".equals(r.param("state"))) subscribers.put(r.param("UUID"), true);
            else subscribers.remove(r.param("UUID"));
            return new JSONObject().put("status", "ok");
        });

        b.on("tvchannel", r -> tv(s, r));

        b.on("getStations", r -> new JSONObject().put("station", s.getJSONArray("stations")));

        b.on("getRasp", r -> {
            String date = r.param("date");
            JSONArray rows = new JSONArray();
            for (Object o : each(s.getJSONArray("segments"))) {
                JSONObject g = (JSONObject) o;
                if (!g.getString("from").equals(r.param("from")) || !g.getString("to").equals(r.param("to"))) continue;
                if (date != null && g.has("dates") && !each(g.getJSONArray("dates")).contains(date)) continue;
                String prefix = date == null ? "" : date + " ";
                rows.put(new JSONObject().put("uid", g.getString("uid")).put("title", g.getString("title"))
                        .put("days", g.getString("days")).put("departure", prefix + g.getString("departure"))
                        .put("arrival", prefix + g.getString("arrival")).put("duration", g.getInt("duration"))
                        .put("tariff", g.getDouble("tariff")));
            }
            return new JSONObject().put("segment", rows);
        });

        b.on("getTrain", r -> {
            JSONObject t = s.getJSONObject("trains").optJSONObject(r.param("train"));
            if (t == null) return new JSONObject().put("rtstation", new JSONArray());
            JSONArray stops = new JSONArray();
            int halts = 0;
            for (Object o : each(t.getJSONArray("stops"))) {
                JSONObject st = (JSONObject) o;
                stops.put(new JSONObject(st.toString()).put("arrival_local", st.getString("arrival")));
                if (!st.getString("arrival").equals(st.getString("departure"))) halts++;
            }
            return new JSONObject().put("rtstation", stops).put("detail", new JSONObject()
                    .put("number", t.getString("number")).put("days", t.getString("days")).put("stops", String.valueOf(halts)));
        });

        b.on("course", r -> {
            JSONObject c = s.getJSONObject("courses").optJSONObject(r.param("id"));
            return c == null ? new JSONObject().put("data", new JSONArray()) : c;
        });

        b.share("call", r -> r.param("post") == null, r -> {
            s.getJSONArray("calls").put(r.param("phone"));
            return new JSONObject().put("status", "ok");
        });

        b.on("getrsspads", r -> new JSONObject().put("inlineAds", s.getJSONObject("fsspAds")));

        b.on("getrssp", r -> rssp(s, r));

        b.on("subscribeRssp", r -> {
            if (b.account(r) == null)
                return new JSONObject().put("status", "error").put("message", "Телефон не подтверждён");
            JSONArray subs = s.getJSONArray("rsspSubscriptions");
            String person = person(r.param("firstname"), r.param("lastname"), r.param("patronymic"), r.param("birthday"));
            for (int i = subs.length() - 1; i >= 0; i--) {
                JSONObject sub = subs.getJSONObject(i);
                if (sub.getString("phone").equals(r.param("phone")) && sub.getString("person").equals(person)) subs.remove(i);
            }
            if ("1".equals(r.param("state"))) {
                subs.put(new JSONObject().put("sid", String.valueOf(s.getInt("nextSid"))).put("phone", r.param("phone"))
                        .put("person", person).put("firstname", r.param("firstname")).put("lastname", r.param("lastname"))
                        .put("patronymic", r.param("patronymic")).put("birthday", r.param("birthday")));
                s.put("nextSid", s.getInt("nextSid") + 1);
            }
            return new JSONObject().put("status", "ok");
        });
    }

    /** The elements of a JSONArray (the platform's org.json is not Iterable). */
    static List<Object> each(JSONArray a) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < a.length(); i++) list.add(a.opt(i));
        return list;
    }

    /** A cinema's name: the short title of its place card. */
    static String cinema(JSONObject items, String id) throws Exception {
        JSONObject post = items.getJSONObject("posts").getJSONObject(id);
        return post.optString("short_title", post.getString("title"));
    }

    static JSONObject film(JSONObject s, String id) throws Exception {
        for (Object o : each(s.getJSONArray("films"))) {
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        }
        return null;
    }

    /** The mean of the votes (0-10), or the seeded rating when none were sent. */
    static double rating(JSONObject f) throws Exception {
        JSONObject votes = f.getJSONObject("votes");
        if (votes.length() == 0) return f.getDouble("rating");
        double sum = 0;
        for (java.util.Iterator<String> it = votes.keys(); it.hasNext(); ) sum += votes.getDouble(it.next());
        return sum / votes.length();
    }

    /** A film card: showtimes grouped under their day, the cinemas' names, invites, the reviews and the subscription. */
    static JSONObject film(JSONObject items, JSONObject forum, JSONObject f, String uuid) throws Exception {
        if (f == null) return new JSONObject().put("data", new JSONObject());
        JSONObject data = new JSONObject().put("id", f.getString("id")).put("img", f.getString("img"))
                .put("description", f.getString("description")).put("name", f.getString("name"))
                .put("original_name", f.getString("original_name")).put("genre", f.getString("genre"))
                .put("year", f.getString("year")).put("duration", f.getString("duration")).put("rating", rating(f))
                .put("lvideo", f.getString("video")).put("replys", Shop.reviews(forum, "film" + f.getString("id")));
        if (f.has("showtimes")) {
            JSONArray shows = new JSONArray();
            JSONArray invite = new JSONArray();
            JSONObject map = new JSONObject();
            String day = null;
            for (Object o : each(f.getJSONArray("showtimes"))) {
                JSONObject st = (JSONObject) o;
                if (!st.getString("when").equals(day)) shows.put(new JSONObject().put("time", day = st.getString("when")));
                shows.put(new JSONObject().put("cinema_id", st.getString("cinema_id")).put("time", st.getString("time"))
                        .put("description", st.getString("price")));
                map.put(st.getString("cinema_id"), cinema(items, st.getString("cinema_id")));
                invite.put(new JSONObject().put("when", st.getString("when") + " " + st.getString("time") + ", "
                        + cinema(items, st.getString("cinema_id"))));
            }
            data.put("showtimes", shows).put("map", map).put("invite", invite);
        }
        return new JSONObject().put("data", data).put("subscription", new JSONObject().put("id", f.getString("id"))
                .put("type", "film").put("state", f.getJSONObject("subscribers").has(String.valueOf(uuid)) ? 1 : 0));
    }

    /**
     * A channel's shows from today on, at the channel's time shift (hours) from the "shift" map.
     * Shows that ended are left out unless showOld is sent; search keeps the titles that contain it.
     */
    static JSONObject tv(JSONObject s, Backend.Request r) throws Exception {
        JSONObject channel = s.getJSONObject("tv").optJSONObject(r.param("id"));
        JSONArray sections = new JSONArray();
        if (channel == null) return new JSONObject().put("data", sections);
        int shift = Integer.parseInt(new JSONObject(r.param("shift") == null ? "{}" : r.param("shift")).optString(r.param("id"), "0"));
        long now = System.currentTimeMillis() / 1000;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        Map<Integer, JSONArray> days = new LinkedHashMap<Integer, JSONArray>();
        JSONArray shows = channel.getJSONArray("shows");
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            ZonedDateTime start = start(today, show, zone).plusHours(shift);
            ZonedDateTime end = i + 1 < shows.length() ? start(today, shows.getJSONObject(i + 1), zone).plusHours(shift) : start.plusHours(1);
            long t = start.toEpochSecond();
            long e = end.toEpochSecond();
            String search = r.param("search");
            if (search != null && !show.getString("title").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            JSONObject row = new JSONObject().put("title", show.getString("title")).put("time", t).put("time2", start.format(hm));
            if (e <= now) {
                if (!"1".equals(r.param("showOld"))) continue;
                row.put("old", true);
            } else if (t <= now) {
                row.put("now", true).put("progress", (double) (now - t) / (e - t));
            }
            if (!days.containsKey(show.getInt("day"))) days.put(show.getInt("day"), new JSONArray());
            days.get(show.getInt("day")).put(row);
        }
        for (Map.Entry<Integer, JSONArray> day : days.entrySet()) {
            sections.put(new JSONObject().put("section", channel.getJSONArray("days").getString(day.getKey())
                    + ", " + today.plusDays(day.getKey()).format(DateTimeFormatter.ofPattern("dd.MM"))).put("data", day.getValue()));
        }
        return new JSONObject().put("data", sections);
    }

    static ZonedDateTime start(LocalDate today, JSONObject show, ZoneId zone) throws Exception {
        String[] at = show.getString("at").split(":");
        return today.plusDays(show.getInt("day")).atTime(Integer.parseInt(at[0]), Integer.parseInt(at[1])).atZone(zone);
    }

    static String person(String first, String last, String patronymic, String birthday) throws Exception {
        return (last + " " + first + " " + patronymic + " " + birthday).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The debt search: type 0 a person (first and last name must match, patronymic and birthday
     * when given), 1 a company (name contains, address contains), 2 a proceedings number, 4 the
     * person of a saved search by sid. A person search carries the subscription to it.
     */
    static JSONObject rssp(JSONObject s, Backend.Request r) throws Exception {
        String type = String.valueOf(r.param("type"));
        String first = r.param("firstname"), last = r.param("lastname"), patr = r.param("patronymic"), birth = r.param("birthday");
        if ("4".equals(type)) {
            for (Object o : each(s.getJSONArray("rsspSubscriptions"))) {
                JSONObject sub = (JSONObject) o;
                if (sub.getString("sid").equals(r.param("sid"))) {
                    first = sub.getString("firstname");
                    last = sub.getString("lastname");
                    patr = sub.getString("patronymic");
                    birth = sub.getString("birthday");
                    type = "0";
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Object o : each(s.getJSONArray("rssp"))) {
            JSONObject rec = (JSONObject) o;
            boolean found;
            if ("0".equals(type)) {
                found = rec.has("lastname") && rec.getString("lastname").equalsIgnoreCase(last.trim())
                        && rec.getString("firstname").equalsIgnoreCase(first.trim())
                        && (patr == null || patr.isEmpty() || rec.getString("patronymic").equalsIgnoreCase(patr.trim()))
                        && (birth == null || birth.isEmpty() || rec.getString("birthday").equals(birth));
            } else if ("1".equals(type)) {
                found = rec.has("company") && !r.param("company").trim().isEmpty()
                        && rec.getString("company").toLowerCase(Locale.ROOT).contains(r.param("company").trim().toLowerCase(Locale.ROOT))
                        && rec.getString("address").toLowerCase(Locale.ROOT).contains(String.valueOf(r.param("address")).trim().toLowerCase(Locale.ROOT));
            } else if ("2".equals(type)) {
                found = rec.getString("exe_production").startsWith(r.param("number").trim());
            } else {
                found = false;
            }
            if (!found) continue;
            JSONObject row = new JSONObject();
            for (String k : new String[]{"name", "exe_production", "details", "subject", "department", "bailiff"}) row.put(k, rec.getString(k));
            list.put(row);
        }
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("list", list));
        if ("0".equals(type)) {
            String person = person(first, last, patr, birth);
            int state = 0;
            for (Object o : each(s.getJSONArray("rsspSubscriptions"))) {
                JSONObject sub = (JSONObject) o;
                if (sub.getString("person").equals(person) && sub.getString("phone").equals(String.valueOf(r.param("phone")))) state = 1;
            }
            answer.put("subscription", new JSONObject().put("state", state).put("type", "0")
                    .put("title", "Сообщать о новых производствах: " + (last + " " + first).trim())
                    .put("firstname", first).put("lastname", last).put("patronymic", patr).put("birthday", birth));
        }
        return answer;
    }
}
