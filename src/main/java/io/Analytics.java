package io;

import android.os.Bundle;
import android.util.Log;

/**
 * Analytics events and screens. No analytics backend exists, so every event is written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static final Analytics tracker = new Analytics();

    public static void logEvent(String name) {
        tracker.log(null, name);
    }

    public static void logScreen(String screen) {
        tracker.log(BundleUtil.of("screen", screen), "screen_view");
    }

    public void log(Bundle params, String name) {
        Log.i(TAG, params == null ? name : name + " " + params);
    }
}
