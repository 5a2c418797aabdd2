package ralvatra.backend;

/**
 * The request types of the shop: goods, basket, delivery, orders.
 */
class Shop {
    static void register(Backend b) {
    }
}
