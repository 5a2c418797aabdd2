package ralvatra.backend;

/**
 * The request types of photo albums.
 */
class Albums {
    static void register(Backend b) {
    }
}
