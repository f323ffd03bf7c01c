package io;

import org.json.JSONObject;

/**
 * One set of remote config values, keyed by name.
 */
public final class ConfigNode {
    private final JSONObject container = new JSONObject();

    public JSONObject getContainer() {
        return container;
    }
}
