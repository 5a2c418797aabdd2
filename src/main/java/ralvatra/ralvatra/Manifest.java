/*
 * Declares the custom push message permission name as a constant.
 */
package ralvatra.ralvatra;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "ru.vesvladivostok.vesvladivostok.permission.C2D_MESSAGE";
    }
}
