package ralvatra.backend;

/**
 * The request types of cinema, TV, trains, exchange rates and the debt search.
 */
class Services {
    static void register(Backend b) {
    }
}
