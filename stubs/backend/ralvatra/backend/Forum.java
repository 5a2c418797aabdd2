package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The request types of comments, the forum and messages to the editors, answered from the "forum"
 * section of the store: its users (by the phone of their account: id, name, moderator flag),
 * sections, threads, posts and comments, and what the app sends (complaints, mentions, consumer
 * complaints, subscriptions).
 */
class Forum {
    /** Posts on one page of a thread; page 1 holds the newest. */
    static final int PAGE = 3;
    static final Pattern QUOTE = Pattern.compile("^\\[quote user=\"([^\"]*)\" msg=\"([^\"]*)\"\\](.*?)\\[/quote\\]\\n?", Pattern.DOTALL);

    static void register(Backend b) throws Exception {
        final JSONObject f = b.store.getJSONObject("forum");

        b.on("getThreads", r -> {
            String id = r.param("id");
            JSONObject user = auth(b, f, r);
            JSONArray rows = new JSONArray();
            JSONArray threads = f.getJSONArray("threads");
            for (int i = threads.length() - 1; i >= 0; i--) {
                JSONObject t = threads.getJSONObject(i);
                boolean mine = user != null && (isMember(t, user) || wrote(f, t, user));
                if (id.equals("0") ? mine && t.has("members") : id.equals("fav") ? mine : id.equals(t.optString("section")) && !t.has("members"))
                    rows.put(row(f, t));
            }
            JSONObject answer = new JSONObject().put("data", rows);
            JSONObject section = f.getJSONObject("sections").optJSONObject(id);
            if (section != null)
                answer.put("subscription", new JSONObject().put("title", "Подписаться на раздел «" + section.getString("title") + "»")
                        .put("state", f.getJSONObject("subscriptions").optInt("forumlist:" + id)).put("id", id).put("type", "forumlist"));
            return answer;
        });

        b.on("forumsearch", r -> {
            String q = r.param("query").toLowerCase();
            JSONArray rows = new JSONArray();
            JSONArray threads = f.getJSONArray("threads");
            for (int i = 0; i < threads.length(); i++) {
                JSONObject t = threads.getJSONObject(i);
                boolean hit = !t.has("members") && t.getString("title").toLowerCase().contains(q);
                for (JSONObject p : posts(f, t.getString("id")))
                    hit |= !t.has("members") && p.getString("messager").toLowerCase().contains(q);
                if (hit)
                    rows.put(row(f, t));
            }
            return new JSONObject().put("data", rows);
        });

        b.share("subscribe", r -> "forumlist".equals(r.param("otype")), r -> {
            f.getJSONObject("subscriptions").put(r.param("otype") + ":" + r.param("oid"), Integer.parseInt(r.param("state")));
            return ok();
        });

        b.on("getThread", r -> {
            JSONObject t = thread(f, r.param("id"));
            if (t == null)
                return new JSONObject().put("title", "").put("data", new JSONArray());
            JSONObject user = user(f, r.param("phone"));
            java.util.List<JSONObject> all = posts(f, t.getString("id"));
            int page = r.param("page") == null ? 1 : Integer.parseInt(r.param("page"));
            int end = Math.max(0, all.size() - PAGE * (page - 1));
            JSONArray data = new JSONArray();
            for (int i = Math.max(0, end - PAGE); i < end; i++)
                data.put(post(b, f, all.get(i), user));
            JSONObject answer = new JSONObject().put("title", t.getString("title")).put("data", data)
                    .put("maxpage", (all.size() + PAGE - 1) / PAGE)
                    .put("subscribeType", user == null ? 0 : f.getJSONObject("subscriptions").optInt("thread:" + t.getString("id") + ":" + user.getString("id")));
            if (t.has("members")) {
                for (int i = 0; i < t.getJSONArray("members").length(); i++)
                    if (user == null || !t.getJSONArray("members").getString(i).equals(user.getString("id")))
                        answer.put("private", name(f, t.getJSONArray("members").getString(i)));
            } else {
                String section = f.getJSONObject("sections").getJSONObject(t.getString("section")).getString("title");
                answer.put("navTitle", section).put("navLinks", new JSONArray().put(new JSONObject()
                        .put("title", section).put("otype", "forumlist").put("oid", t.getString("section")).put("extra", "")));
            }
            return answer;
        });

        b.on("getThreadPartial", r -> {
            JSONArray data = new JSONArray();
            int from = Integer.parseInt(r.param("from"));
            for (JSONObject p : posts(f, r.param("id")))
                if (p.getInt("id") > from)
                    data.put(post(b, f, p, null));
            return new JSONObject().put("data", data);
        });

        b.on("addForumPost", r -> {
            JSONObject user = auth(b, f, r);
            JSONObject t = thread(f, r.param("thread"));
            if (user == null || t == null || r.param("message").trim().isEmpty())
                return error(user == null ? "Подтвердите номер телефона" : "Пустое сообщение");
            if (user.optString("username").isEmpty())
                return new JSONObject().put("status", "chooseusername");
            addPost(f, t.getString("id"), user, r.param("message"), r.param("images"));
            return ok();
        });

        b.on("addForumThread", r -> {
            JSONObject user = auth(b, f, r);
            if (user == null || r.param("message").trim().isEmpty())
                return error(user == null ? "Подтвердите номер телефона" : "Пустое сообщение");
            JSONObject t = new JSONObject().put("id", "" + next(f, "nextThread")).put("section", r.param("thread"))
                    .put("title", r.param("subject")).put("user", user.getString("id"));
            if (r.param("user") != null)
                t.put("members", new JSONArray().put(user.getString("id")).put(r.param("user")));
            f.getJSONArray("threads").put(t);
            addPost(f, t.getString("id"), user, r.param("message"), r.param("images"));
            return ok();
        });

        b.on("addForumReply", r -> {
            JSONObject user = auth(b, f, r);
            if (user == null || r.param("message").trim().isEmpty())
                return error(user == null ? "Подтвердите номер телефона" : "Пустое сообщение");
            JSONObject t = new JSONObject().put("id", "" + next(f, "nextThread")).put("section", "0")
                    .put("title", "Личное сообщение для " + name(f, r.param("to"))).put("user", user.getString("id"))
                    .put("members", new JSONArray().put(user.getString("id")).put(r.param("to")));
            if (r.param("context") != null)
                t.put("context", r.param("context"));
            f.getJSONArray("threads").put(t);
            addPost(f, t.getString("id"), user, r.param("message"), r.param("images"));
            return ok();
        });

        b.on("deleteForumPost", r -> {
            JSONObject p = postById(f, r.param("id"));
            if (!moderator(b, f, r) || p == null)
                return error("Нет прав на удаление");
            remove(f.getJSONArray("posts"), p);
            if (posts(f, p.getString("thread")).isEmpty()) {
                remove(f.getJSONArray("threads"), thread(f, p.getString("thread")));
                return new JSONObject().put("status", "deleted");
            }
            return ok();
        });

        // The app sends the id of the post it was opened from; the post's thread is deleted.
        b.on("deleteForumThread", r -> {
            JSONObject p = postById(f, r.param("id"));
            if (!moderator(b, f, r) || p == null)
                return error("Нет прав на удаление");
            remove(f.getJSONArray("threads"), thread(f, p.getString("thread")));
            return new JSONObject().put("status", "deleted");
        });

        b.on("claimForum", r -> {
            JSONObject user = auth(b, f, r);
            if (user == null)
                return error("Подтвердите номер телефона");
            f.getJSONArray("complaints").put(new JSONObject().put("post", r.param("id")).put("user", user.getString("id")));
            return ok();
        });

        b.on("warnUser", r -> {
            if (!moderator(b, f, r))
                return error("Нет прав");
            JSONObject warnings = f.getJSONObject("warnings");
            warnings.put(r.param("user"), warnings.optInt(r.param("user")) + 1);
            return ok();
        });

        b.on("banUser", r -> {
            if (!moderator(b, f, r))
                return error("Нет прав");
            long days = Long.parseLong(r.param("duration")) / 86400;
            if (days == 0)
                f.getJSONObject("bans").remove(r.param("user"));
            else
                f.getJSONObject("bans").put(r.param("user"), days);
            return new JSONObject().put("status", "ok").put("message", days == 0 ? name(f, r.param("user")) + " разблокирован"
                    : name(f, r.param("user")) + " заблокирован на " + days + " дн.");
        });

        b.on("forumsubscribe", r -> {
            JSONObject user = auth(b, f, r);
            JSONObject t = thread(f, r.param("id"));
            if (user == null || t == null)
                return error("Подтвердите номер телефона");
            int level = Integer.parseInt(r.param("subscribe"));
            if (level == -2 && t.has("members"))
                remove(t.getJSONArray("members"), user.getString("id"));
            else
                f.getJSONObject("subscriptions").put("thread:" + t.getString("id") + ":" + user.getString("id"), level);
            return ok();
        });

        b.on("addForumPhoto", r -> {
            byte[] photo = r.files.get("photo");
            if (photo == null || photo.length == 0)
                return error("Нет фотографии");
            return ok().put("url", b.upload(photo));
        });

        b.on("comments", r -> {
            JSONArray data = new JSONArray();
            JSONArray comments = f.getJSONArray("comments");
            for (int i = 0; i < comments.length(); i++)
                if (comments.getJSONObject(i).getString("discussion").equals(r.param("id")))
                    data.put(comments.getJSONObject(i));
            return new JSONObject().put("data", data);
        });

        b.on("sendComment", r -> {
            JSONObject user = auth(b, f, r);
            if (user == null || r.param("message").trim().isEmpty())
                return error(user == null ? "Подтвердите номер телефона" : "Пустое сообщение");
            if (user.optString("username").isEmpty())
                return new JSONObject().put("status", "chooseusername");
            JSONObject c = new JSONObject().put("id", next(f, "nextPost")).put("discussion", r.param("discussion"))
                    .put("username", user.getString("username")).put("time", now()).put("messager", r.param("message"));
            JSONArray images = new JSONArray(r.param("images"));
            if (images.length() > 0)
                c.put("images", images);
            f.getJSONArray("comments").put(c);
            return ok();
        });

        b.on("getMention", r -> new JSONObject().put("hint",
                f.getJSONObject("mentionHints").optString(r.param("id"), "Ваше сообщение редакции")));

        b.on("sendMention", r -> {
            if (r.param("message").trim().isEmpty())
                return error("Пустое сообщение");
            JSONObject m = new JSONObject();
            for (String k : new String[]{"message", "images", "phone", "post", "contact", "gallery"})
                if (r.param(k) != null)
                    m.put(k, r.param(k));
            f.getJSONArray("mentions").put(m);
            return ok().put("message", "Сообщение передано редакции");
        });

        b.on("sendRPN", r -> {
            if (r.param("phone") == null || r.param("complaint").trim().length() < 10)
                return error("Жалоба не принята");
            JSONObject c = new JSONObject();
            for (String k : new String[]{"phone", "id", "familyname", "name", "fathername", "address", "email", "complaint"})
                if (r.param(k) != null)
                    c.put(k, r.param(k));
            f.getJSONArray("rpn").put(c);
            return ok();
        });
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    static JSONObject error(String message) throws Exception {
        return new JSONObject().put("status", "error").put("message", message);
    }

    static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
    }

    static int next(JSONObject f, String counter) throws Exception {
        int n = f.getInt(counter);
        f.put(counter, n + 1);
        return n;
    }

    static JSONObject user(JSONObject f, String phone) throws Exception {
        return phone == null ? null : f.getJSONObject("users").optJSONObject(phone);
    }

    /** The forum user of the account whose phone and key were sent, made from the account at first; else null. */
    static JSONObject auth(Backend b, JSONObject f, Backend.Request r) throws Exception {
        JSONObject account = b.account(r);
        if (account == null)
            return null;
        JSONObject u = user(f, r.param("phone"));
        if (u == null) {
            u = new JSONObject().put("id", "" + (f.getJSONObject("users").length() + 1));
            f.getJSONObject("users").put(r.param("phone"), u);
        }
        return u.put("username", account.getString("username")).put("avatar", account.getString("avatar"));
    }

    static boolean moderator(Backend b, JSONObject f, Backend.Request r) throws Exception {
        JSONObject u = auth(b, f, r);
        return u != null && u.optBoolean("moderator");
    }

    static String name(JSONObject f, String userId) throws Exception {
        JSONObject u = byId(f, userId);
        return u == null ? "Гость" : u.getString("username");
    }

    static JSONObject byId(JSONObject f, String userId) throws Exception {
        String phone = phone(f, userId);
        return phone == null ? null : f.getJSONObject("users").getJSONObject(phone);
    }

    /** The phone of the forum user with this id, else null. */
    static String phone(JSONObject f, String userId) throws Exception {
        for (Iterator<String> it = f.getJSONObject("users").keys(); it.hasNext(); ) {
            String phone = it.next();
            if (f.getJSONObject("users").getJSONObject(phone).getString("id").equals(userId))
                return phone;
        }
        return null;
    }

    static JSONObject thread(JSONObject f, String id) throws Exception {
        JSONArray threads = f.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++)
            if (threads.getJSONObject(i).getString("id").equals(id))
                return threads.getJSONObject(i);
        return null;
    }

    static JSONObject postById(JSONObject f, String id) throws Exception {
        JSONArray posts = f.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).optString("id").equals(id))
                return posts.getJSONObject(i);
        return null;
    }

    /** The posts of a thread in ascending id order. */
    static java.util.List<JSONObject> posts(JSONObject f, String thread) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        JSONArray posts = f.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getString("thread").equals(thread))
                list.add(posts.getJSONObject(i));
        list.sort((a, c) -> Integer.compare(a.optInt("id"), c.optInt("id")));
        return list;
    }

    static boolean isMember(JSONObject t, JSONObject user) throws Exception {
        JSONArray members = t.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++)
            if (members.getString(i).equals(user.getString("id")))
                return true;
        return false;
    }

    static boolean wrote(JSONObject f, JSONObject t, JSONObject user) throws Exception {
        for (JSONObject p : posts(f, t.getString("id")))
            if (p.getString("user").equals(user.getString("id")))
                return true;
        return false;
    }

    /** A row of a thread list: its title, starter, last post time and post count. */
    static JSONObject row(JSONObject f, JSONObject t) throws Exception {
        java.util.List<JSONObject> posts = posts(f, t.getString("id"));
        return new JSONObject().put("id", t.getString("id")).put("title", t.getString("title"))
                .put("username", name(f, t.getString("user")))
                .put("time", posts.isEmpty() ? "" : posts.get(posts.size() - 1).getString("time"))
                .put("count", "" + posts.size());
    }

    /** A post as the thread screen reads it, with the author's counts and the moderator flag. */
    static JSONObject post(Backend b, JSONObject f, JSONObject p, JSONObject viewer) throws Exception {
        JSONObject out = new JSONObject(p.toString());
        out.remove("thread");
        out.put("username", name(f, p.getString("user")));
        out.put("warning", f.getJSONObject("warnings").optInt(p.getString("user")));
        out.put("bulletins", Bulletins.of(b.store.getJSONObject("bulletins"), phone(f, p.getString("user"))).size());
        out.put("canWarnBan", viewer != null && viewer.optBoolean("moderator"));
        return out;
    }

    static void addPost(JSONObject f, String thread, JSONObject user, String message, String images) throws Exception {
        JSONObject p = new JSONObject().put("id", next(f, "nextPost")).put("thread", thread)
                .put("user", user.getString("id")).put("time", now()).put("avatar", user.optString("avatar"));
        Matcher m = QUOTE.matcher(message);
        if (m.find()) {
            // The quote is kept as the reply screen shows it, the author's name first.
            p.put("quoteauthor", m.group(1)).put("quote", m.group(1) + " пишет:\n" + m.group(3));
            message = message.substring(m.end());
        }
        p.put("messager", message);
        JSONArray photos = images == null ? new JSONArray() : new JSONArray(images);
        if (photos.length() > 0)
            p.put("images", photos);
        f.getJSONArray("posts").put(p);
    }

    static void remove(JSONArray array, Object value) throws Exception {
        for (int i = array.length() - 1; i >= 0; i--)
            if (array.get(i) == value || array.get(i).equals(value))
                array.remove(i);
    }
}
