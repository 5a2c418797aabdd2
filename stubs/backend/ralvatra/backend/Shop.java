package ralvatra.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The request types of the shop: goods, basket, delivery, orders. The store's "shop" section holds
 * the shops (with their owner's phone, minimum order and delivery price), categories, goods (each
 * with the votes it got), the pick-up points of each shop and the orders sent.
 */
class Shop {
    static void register(Backend b) {
        final JSONObject shop = b.store.optJSONObject("shop");
        final JSONObject forum = b.store.optJSONObject("forum");

        // A category's goods; the shop's owner (the phone sent) also sees the hidden ones and may add.
        b.on("shopitemlist", r -> {
            JSONObject category = shop.getJSONObject("categories").optJSONObject(r.query.get("id"));
            JSONObject reply = new JSONObject().put("data", new JSONArray());
            if (category == null) return reply;
            boolean owner = isOwner(shop, category.getString("shop"), r.param("phone"));
            for (JSONObject item : items(shop)) {
                if (item.getString("category").equals(r.query.get("id")) && (owner || item.optInt("hidden") != 1)) {
                    reply.getJSONArray("data").put(row(shop, item));
                }
            }
            if (owner) reply.put("editable", true);
            return reply;
        });

        // Goods whose title or description holds the query, in one shop when additionalData names it.
        b.on("shopsearch", r -> {
            String query = r.param("search").trim().toLowerCase();
            String shopId = r.param("additionalData");
            JSONArray data = new JSONArray();
            for (JSONObject item : items(shop)) {
                String text = (item.getString("title") + " " + item.optString("description")).toLowerCase();
                if (query.length() > 0 && text.contains(query) && item.optInt("hidden") != 1
                        && (shopId == null || shopId.equals(shopOf(shop, item)))) {
                    data.put(row(shop, item));
                }
            }
            return new JSONObject().put("data", data);
        });

        // What the phone has ordered, each item once, optionally from one shop only.
        b.on("shophistory2", r -> {
            JSONArray data = new JSONArray();
            JSONArray orders = shop.getJSONArray("orders");
            java.util.Set<String> seen = new java.util.HashSet<String>();
            for (int i = orders.length() - 1; i >= 0; i--) {
                JSONObject order = orders.getJSONObject(i);
                if (b.account(r) == null || !order.getString("buyer").equals(r.param("phone"))) continue;
                if (r.param("shop") != null && !r.param("shop").equals(order.getString("shop"))) continue;
                for (Iterator<String> ids = order.getJSONObject("items").keys(); ids.hasNext(); ) {
                    JSONObject item = item(shop, ids.next());
                    if (item != null && seen.add(item.getString("id"))) data.put(row(shop, item));
                }
            }
            return new JSONObject().put("data", data);
        });

        // The app's basket: only the goods it holds that the store knows, at the price to pay.
        b.on("basket", r -> {
            JSONObject basket = new JSONObject(r.param("additionalData")).getJSONObject("items");
            JSONArray data = new JSONArray();
            JSONObject reply = new JSONObject();
            for (JSONObject item : items(shop)) {
                if (!basket.has(item.getString("id"))) continue;
                JSONObject row = row(shop, item);
                row.put("price", item.optLong("discount", item.getLong("price")));
                row.remove("discount");
                data.put(row);
                reply.put("minorder", shop.getJSONObject("shops").getJSONObject(shopOf(shop, item)).getLong("minorder"));
            }
            String shopId = basketShop(shop, basket);
            if (shopId != null) reply.put("delivery", String.valueOf(delivery(shop, shopId, itemsTotal(shop, basket))));
            return reply.put("data", data);
        });

        // One item in the form ShopItem reads: hidden as YES/NO, the shop's title and phone.
        b.on("shopitem", r -> {
            JSONObject item = item(shop, r.query.get("id"));
            if (item == null) return new JSONObject().put("status", "error").put("message", "Товар не найден");
            String shopId = shopOf(shop, item);
            JSONObject s = shop.getJSONObject("shops").getJSONObject(shopId);
            JSONObject data = new JSONObject(item.toString());
            data.remove("id");
            data.remove("votes");
            data.remove("category");
            data.put("shop", shopId).put("shop_title", s.getString("title")).put("shop_phone", s.getString("phone"))
                    .put("rating", rating(item)).put("hidden", item.optInt("hidden") == 1 ? "YES" : "NO")
                    .put("replys", reviews(forum, "shopitem" + r.query.get("id")));
            JSONObject reply = new JSONObject().put("data", data);
            if (isOwner(shop, shopId, r.param("phone"))) reply.put("editable", true).put("canHide", true);
            return reply;
        });

        b.on("hideShopItem", r -> {
            JSONObject item = item(shop, r.param("post"));
            if (item == null) return status("error", "Товар не найден");
            item.put("hidden", "1".equals(r.param("state")) ? 1 : 0);
            return status("ok", "");
        });

        // One vote a phone; the item's rating is the mean of its votes.
        b.on("shoprate", r -> {
            JSONObject item = item(shop, r.param("postid"));
            if (item == null || b.account(r) == null) return status("error", "Голос не принят");
            item.getJSONObject("votes").put(r.param("phone"), Double.parseDouble(r.param("rate")));
            return status("ok", "");
        });

        // ShopItemEdit: changes the item "id", or adds one to "category"; only the shop's owner may.
        b.on("editShopItem", r -> {
            JSONObject item = r.param("id") != null ? item(shop, r.param("id")) : null;
            JSONObject category = shop.getJSONObject("categories").optJSONObject(String.valueOf(r.param("category")));
            if (item == null && category == null) return status("error", "Товар не найден");
            String shopId = item != null ? shopOf(shop, item) : category.getString("shop");
            if (b.account(r) == null || !isOwner(shop, shopId, r.param("phone"))) return status("error", "Нет прав на изменение товаров");
            if (item == null) {
                item = new JSONObject().put("id", String.valueOf(maxId(shop) + 1))
                        .put("category", r.param("category")).put("gallery", "{host}/images/shop_book.png")
                        .put("fastBuy", true).put("hidden", 0).put("votes", new JSONObject());
                shop.getJSONArray("items").put(item);
            }
            item.put("title", r.param("title")).put("description", r.param("description")).put("price", number(r.param("price")));
            if (r.param("discount") == null || r.param("discount").isEmpty()) item.remove("discount");
            else item.put("discount", number(r.param("discount")));
            return status("ok", "").put("id", item.getString("id"));
        });

        b.on("getDeliveryPresets", r -> {
            String shopId = basketShop(shop, new JSONObject(r.param("items")));
            JSONArray presets = shopId == null ? null : shop.getJSONObject("presets").optJSONArray(shopId);
            return new JSONObject().put("data", presets == null ? new JSONArray() : presets);
        });

        b.on("getDeliveryPrice", r -> new JSONObject().put("total", itemsTotal(shop, new JSONObject(r.param("items"))) + delivery(shop, r)));

        // An order: stored for the shop's owner (getorders) and the buyer's history (shophistory2).
        b.on("buy2", r -> {
            JSONObject basket = new JSONObject(r.param("items"));
            String shopId = basketShop(shop, basket);
            if (shopId == null) return status("error", "Корзина пуста или в ней товары разных магазинов");
            long sum = itemsTotal(shop, basket);
            long min = shop.getJSONObject("shops").getJSONObject(shopId).getLong("minorder");
            // as the basket reckons it: the goods and the delivery price its reply gives for them
            if (sum + delivery(shop, shopId, sum) < min) return status("error", "Минимальная сумма заказа — " + min + " руб.");
            long delivery = delivery(shop, r);
            StringBuilder text = new StringBuilder();
            for (Iterator<String> ids = basket.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject item = item(shop, id);
                int q = basket.getJSONObject(id).getInt("quantity");
                text.append(item.getString("title")).append(" × ").append(q).append(" = ")
                        .append(item.optLong("discount", item.getLong("price")) * q).append(" руб.\n");
            }
            text.append("Доставка: ").append(delivery).append(" руб.\n")
                    .append(r.param("building") == null ? r.param("street") + ": " + r.param("apt")
                            : "Адрес: " + r.param("street") + " " + r.param("building") + " - " + r.param("apt")
                            + ", подъезд " + r.param("entrance") + ", этаж " + r.param("floor") + ", код " + r.param("code"))
                    .append("\nПолучатель: ").append(r.param("customer")).append(", ").append(r.param("phonecontact"))
                    .append("\nСдача с: ").append(r.param("money")).append("\nВремя: ").append(r.param("time"));
            JSONArray orders = shop.getJSONArray("orders");
            String id = String.valueOf(orders.length() + 1);
            String contact = r.param("phonecontact") == null || r.param("phonecontact").isEmpty() ? r.param("phone") : r.param("phonecontact");
            orders.put(new JSONObject().put("id", id).put("shop", shopId).put("buyer", String.valueOf(r.param("phone")))
                    .put("phone", contact).put("status", 0).put("total", sum + delivery).put("items", basket)
                    .put("title", "Заказ №" + id + " на " + (sum + delivery) + " руб.").put("otext", text.toString()));
            return status("ok", "");
        });

        // The shop's orders, newest first.
        b.on("getorders", r -> {
            JSONArray data = new JSONArray();
            JSONArray orders = shop.getJSONArray("orders");
            for (int i = orders.length() - 1; i >= 0; i--) {
                JSONObject order = orders.getJSONObject(i);
                if (order.getString("shop").equals(r.param("id"))) {
                    data.put(new JSONObject().put("id", order.getString("id")).put("title", order.getString("title"))
                            .put("status", order.getInt("status")));
                }
            }
            return new JSONObject().put("data", data);
        });

        b.on("getorder", r -> {
            JSONObject order = order(shop, r.param("id"));
            if (order == null) return new JSONObject();
            return new JSONObject().put("data", new JSONObject().put("id", order.getString("id"))
                    .put("phone", order.getString("phone")).put("otext", order.getString("otext")).put("status", order.getInt("status")));
        });

        b.on("acceptorder", r -> {
            JSONObject order = order(shop, r.param("id"));
            if (order == null) return status("error", "Заказ не найден");
            order.put("status", 1);
            return status("ok", "");
        });
    }

    static JSONObject status(String status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    static java.util.List<JSONObject> items(JSONObject shop) {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        JSONArray items = shop.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) list.add(items.optJSONObject(i));
        return list;
    }

    static JSONObject item(JSONObject shop, String id) {
        for (JSONObject item : items(shop)) {
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    static int maxId(JSONObject shop) {
        int max = 0;
        for (JSONObject item : items(shop)) max = Math.max(max, Integer.parseInt(item.optString("id")));
        return max;
    }

    static JSONObject order(JSONObject shop, String id) {
        JSONArray orders = shop.optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.optJSONObject(i).optString("id").equals(id)) return orders.optJSONObject(i);
        }
        return null;
    }

    static String shopOf(JSONObject shop, JSONObject item) throws Exception {
        return shop.getJSONObject("categories").getJSONObject(item.getString("category")).getString("shop");
    }

    static boolean isOwner(JSONObject shop, String shopId, String phone) {
        JSONObject s = shop.optJSONObject("shops").optJSONObject(shopId);
        return s != null && phone != null && phone.equals(s.optString("owner"));
    }

    static double rating(JSONObject item) throws Exception {
        JSONObject votes = item.getJSONObject("votes");
        double sum = 0;
        for (Iterator<String> k = votes.keys(); k.hasNext(); ) sum += votes.getDouble(k.next());
        return votes.length() == 0 ? 0 : sum / votes.length();
    }

    /** A list row: the item with its rating, its shop and the navigation line naming the shop. */
    static JSONObject row(JSONObject shop, JSONObject item) throws Exception {
        String shopId = shopOf(shop, item);
        String shopTitle = shop.getJSONObject("shops").getJSONObject(shopId).getString("title");
        JSONObject row = new JSONObject(item.toString());
        row.remove("votes");
        row.remove("description");
        return row.put("rating", rating(item)).put("shop", shopId).put("shopTitle", shopTitle)
                .put("nav", shopTitle + " › " + shop.getJSONObject("categories").getJSONObject(item.getString("category")).getString("title"));
    }

    /** The one shop all the basket's goods come from; null for an empty, unknown or mixed basket. */
    static String basketShop(JSONObject shop, JSONObject basket) throws Exception {
        String shopId = null;
        for (Iterator<String> ids = basket.keys(); ids.hasNext(); ) {
            JSONObject item = item(shop, ids.next());
            if (item == null || (shopId != null && !shopId.equals(shopOf(shop, item)))) return null;
            shopId = shopOf(shop, item);
        }
        return shopId;
    }

    /** The goods at the store's prices (the discount where there is one) times the basket's quantities. */
    static long itemsTotal(JSONObject shop, JSONObject basket) throws Exception {
        long sum = 0;
        for (Iterator<String> ids = basket.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject item = item(shop, id);
            if (item != null) sum += item.optLong("discount", item.getLong("price")) * basket.getJSONObject(id).getInt("quantity");
        }
        return sum;
    }

    /** Nothing for a pick-up point (no building is sent) or from the shop's free-delivery sum on. */
    static long delivery(JSONObject shop, Backend.Request r) throws Exception {
        String shopId = basketShop(shop, new JSONObject(r.param("items")));
        if (shopId == null || r.param("building") == null) return 0;
        return delivery(shop, shopId, itemsTotal(shop, new JSONObject(r.param("items"))));
    }

    /** The shop's delivery price for goods of this total: nothing from its free-delivery sum on. */
    static long delivery(JSONObject shop, String shopId, long total) throws Exception {
        JSONObject s = shop.getJSONObject("shops").getJSONObject(shopId);
        return total >= s.getLong("freeDelivery") ? 0 : s.getLong("delivery");
    }

    /** The number of reviews of a good or a film: the comments of its discussion ("shopitem<id>", "film<id>"). */
    static int reviews(JSONObject forum, String discussion) throws Exception {
        int n = 0;
        JSONArray comments = forum.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("discussion").equals(discussion)) n++;
        }
        return n;
    }

    static Object number(String s) {
        double d = Double.parseDouble(s);
        return d == Math.rint(d) ? (Object) (long) d : (Object) d;
    }
}
