package io;

import android.util.Log;

import org.json.JSONObject;

/**
 * Holds the activated remote config values and the in-app defaults. No config server exists:
 * values reach activatedNode the way a fetch would put them there.
 */
public final class ConfigStore {
    public final ConfigNode activatedNode = new ConfigNode();
    public final ConfigNode defaultsNode = new ConfigNode();

    /**
     * The value under key as a string, or null when the node has none.
     */
    public static String getString(ConfigNode node, String key) {
        JSONObject container = node.getContainer();
        return container.has(key) ? container.optString(key) : null;
    }

    /**
     * Reports that an activated value was read.
     */
    public void notifyListeners(String key, JSONObject container) {
        Log.d("RemoteConfig", "activated " + key + " = " + container.optString(key));
    }
}
