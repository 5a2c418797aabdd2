package ralvatra.backend;

/**
 * The request types of comments, the forum and messages to the editors.
 */
class Forum {
    static void register(Backend b) {
    }
}
