package ralvatra.backend;

import org.json.JSONArray;

/**
 * The main menu: the entries the store holds for the asked city, none for any other.
 */
class Menu {
    static void register(Backend b) {
        b.on("menu", r -> {
            JSONArray menu = b.store.getJSONObject("menu").optJSONArray(r.param("id"));
            return menu == null ? new JSONArray() : menu;
        });
    }
}
