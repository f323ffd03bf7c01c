/*
 * Static wrappers over one private SharedPreferences file. Every write uses apply, so it returns
 * before the value reaches disk, while later reads in the process already see the new value.
 */
package io;

import android.content.Context;
import android.content.SharedPreferences;

import multi.parallel.dualspace.cloner.DualApp;

/**
 * Reads and writes the app's "DoMultiple-pref" preferences file.
 */
public final class PrefsUtil {
    /**
     * LaunchChecker opens this file by name directly, so renaming it would split the stored data.
     */
    public static final String FILE = "DoMultiple-pref";

    /**
     * Set only by a completed purchase; this code has no purchase, so it stays false.
     */
    public static final String KEY_VIP = "is_vip";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Uses the application instance so callers need no context. Until that instance exists, it
     * answers false.
     */
    public static boolean isVip() {
        return DualApp.instance != null && getBoolean(DualApp.instance, KEY_VIP, false);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
