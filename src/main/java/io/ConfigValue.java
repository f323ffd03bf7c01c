package io;

/**
 * One remote config value and where it came from: 2 activated, 1 default, 0 neither.
 */
public final class ConfigValue {
    public final String value;
    public final int source;

    public ConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }
}
