package ralvatra.backend;

/**
 * The request types of the account: phone verification, user name, avatar, verified phones, home address.
 */
class Account {
    static void register(Backend b) {
    }
}
