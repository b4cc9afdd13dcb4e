package config;

import defaults.DefaultConfig;

/**
 * Holds the configuration the application applied at start.
 */
public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private DefaultConfig config;

    public static ConfigManager getInstance() {
        return instance;
    }

    public void apply(DefaultConfig config) {
        this.config = config;
    }
}
