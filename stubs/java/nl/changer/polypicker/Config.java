package nl.changer.polypicker;

/**
 * Stand-in for the Config of the polypicker image picker (nl.changer.polypicker), which no
 * package registry serves. It holds only what the app sets: how many images may be picked at once.
 * Made with {@link Builder} and handed to {@link ImagePickerActivity#setConfig(Config)}.
 */
public class Config {

    /** Used when the app never set a config. */
    public static final int DEFAULT_SELECTION_LIMIT = 10;

    private final int selectionLimit;

    private Config(Builder builder) {
        selectionLimit = builder.selectionLimit;
    }

    /** The most images the user may tick, at least 1. */
    public int getSelectionLimit() {
        return selectionLimit;
    }

    public static class Builder {
        private int selectionLimit = DEFAULT_SELECTION_LIMIT;

        public Builder() {
        }

        /** The most images the user may tick; values below 1 count as 1. */
        public Builder setSelectionLimit(int limit) {
            selectionLimit = Math.max(1, limit);
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
