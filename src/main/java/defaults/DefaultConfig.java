package defaults;

/**
 * The configuration the application starts with.
 */
public final class DefaultConfig {
    private DefaultConfig() {
    }

    public static DefaultConfig create() {
        return new DefaultConfig();
    }
}
