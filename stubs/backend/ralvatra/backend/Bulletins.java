package ralvatra.backend;

/**
 * The request types of bulletins (classified ads).
 */
class Bulletins {
    static void register(Backend b) {
    }
}
