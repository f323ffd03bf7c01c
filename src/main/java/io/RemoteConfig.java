/*
 * Resolves a key from the shared ConfigStore, activated node before defaults, and converts the
 * string to the requested type.
 */
package io;

/**
 * Remote config lookups: activated values first, then defaults, then 0, false or "".
 */
public final class RemoteConfig {
    public static RemoteConfig instance = new RemoteConfig();

    public final ConfigStore handler = new ConfigStore();

    private static String lookup(String key) {
        ConfigStore store = instance.handler;
        String value = ConfigStore.getString(store.activatedNode, key);
        if (value != null) {
            store.notifyListeners(key, store.activatedNode.getContainer());
            return value;
        }
        return ConfigStore.getString(store.defaultsNode, key);
    }

    public static long getLong(String key) {
        String value = lookup(key);
        // A value that is not a number, such as "abc", makes parseLong throw. Whitespace around
        // the digits is trimmed first.
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public static boolean getBoolean(String key) {
        String value = lookup(key);
        // Only "true", in any letter case, counts; "yes" or "1" read as false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    public static String getString(String key) {
        String value = lookup(key);
        return value == null ? "" : value;
    }
}
