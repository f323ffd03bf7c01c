package io;

/**
 * Builds preference keys from a prefix and a name.
 */
public final class KeyFormatter {
    public static String join(String prefix, String name) {
        return prefix + name;
    }
}
