package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;

/**
 * The request types of the account: phone verification, user name, avatar, verified phones, home address.
 * Store "account": authType (what checkType tells the app), callerPrefix (the numbers the server
 * calls from: the prefix and four code digits), users (phone -> username, avatar, keys issued),
 * sent (phone -> the code sent by SMS or held in the calling number; a test reads it as the user
 * would), subscriptions (otype -> oid -> state).
 */
class Account {
    private static final Random random = new Random();

    static void register(Backend b) throws Exception {
        final JSONObject acc = b.store.getJSONObject("account");

        b.on("checkType", r -> new JSONObject().put("type", acc.getString("authType")));

        b.on("checkPhone", r -> {
            JSONObject sent = new JSONObject().put("type", r.param("authType"));
            JSONObject reply = new JSONObject();
            if ("rcli".equals(r.param("authType"))) {
                String caller = acc.getString("callerPrefix") + String.format("%04d", random.nextInt(10000));
                sent.put("caller", caller).put("code", caller.substring(caller.length() - 4));
                reply.put("pin_hash", sha1(caller.substring(caller.length() - 3)));
            } else {
                sent.put("code", String.format("%03d", random.nextInt(1000)));
            }
            acc.getJSONObject("sent").put(r.param("phone"), sent);
            return reply;
        });

        // Plain text: "false" for a wrong code, else a new key for the phone.
        b.on("checkKey", r -> {
            String phone = r.param("phone");
            JSONObject sent = acc.getJSONObject("sent").optJSONObject(phone);
            if (sent == null || !sent.getString("code").equals(r.param("key"))) return "false";
            acc.getJSONObject("sent").remove(phone);
            JSONObject users = acc.getJSONObject("users");
            if (!users.has(phone)) {
                users.put(phone, new JSONObject().put("username", "").put("avatar", acc.getString("defaultAvatar"))
                        .put("keys", new JSONArray()));
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            users.getJSONObject(phone).getJSONArray("keys").put(key);
            return key;
        });

        b.on("getSettings", r -> {
            JSONObject user = b.account(r);
            if (user == null) return new JSONObject();
            return new JSONObject().put("username", user.getString("username")).put("avatar", user.getString("avatar"));
        });

        b.on("getUsername", r -> {
            JSONObject user = b.account(r);
            return user == null ? denied() : new JSONObject().put("username", user.getString("username"));
        });

        b.on("chooseUsername", r -> {
            JSONObject user = b.account(r);
            if (user == null) return denied();
            String name = String.valueOf(r.param("username")).trim();
            if (name.length() < 4) return error("Имя пользователя должно быть не короче 4 символов");
            JSONObject users = acc.getJSONObject("users");
            for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
                String phone = it.next();
                if (users.getJSONObject(phone) != user && users.getJSONObject(phone).getString("username").equalsIgnoreCase(name)) {
                    return error("Это имя уже занято");
                }
            }
            user.put("username", name);
            return new JSONObject().put("status", "ok");
        });

        b.on("getAvatar", r -> {
            JSONObject user = b.account(r);
            return user == null ? denied() : new JSONObject().put("avatar", user.getString("avatar"));
        });

        b.on("removeAvatar", r -> {
            JSONObject user = b.account(r);
            if (user == null) return denied();
            user.put("avatar", acc.getString("defaultAvatar"));
            return new JSONObject().put("avatar", user.getString("avatar"));
        });

        // Multipart: key, phone and the file "photo", kept and served as the new avatar.
        b.on("changeAvatar", r -> {
            JSONObject user = b.account(r);
            if (user == null) return denied();
            byte[] photo = r.files.get("photo");
            if (photo == null || photo.length == 0) return error("Фотография не получена");
            user.put("avatar", b.upload(photo));
            return new JSONObject().put("status", "ok").put("url", user.getString("avatar"));
        });

        b.on("deauth", r -> {
            JSONObject user = b.account(r);
            if (user == null) return denied();
            JSONArray keys = user.getJSONArray("keys");
            for (int i = keys.length() - 1; i >= 0; i--) {
                if (keys.getString(i).equals(r.param("key"))) keys.remove(i);
            }
            return new JSONObject().put("status", "ok");
        });

        b.share("subscribe", r -> "myhome".equals(r.param("otype")), r -> {
            if (r.param("oid") == null || r.param("oid").isEmpty()) return error("Нечего отслеживать");
            JSONObject subs = acc.getJSONObject("subscriptions");
            if (!subs.has(r.param("otype"))) subs.put(r.param("otype"), new JSONObject());
            subs.getJSONObject(r.param("otype")).put(r.param("oid"), r.param("state"));
            return new JSONObject().put("status", "ok");
        });
    }

    static JSONObject error(String message) throws Exception {
        return new JSONObject().put("status", "error").put("message", message);
    }

    static JSONObject denied() throws Exception {
        return error("Номер телефона не подтверждён");
    }

    /** Lower-case hex SHA-1 of the UTF-8 text, as the app's AeSimpleSHA1. */
    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
