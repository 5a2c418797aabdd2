package ralvatra.backend;

/**
 * The request types of places, the place card, news, web pages, categories and places near me.
 */
class Items {
    static void register(Backend b) {
    }
}
