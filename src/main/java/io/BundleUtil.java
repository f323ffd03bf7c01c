package io;

import android.os.Bundle;

/**
 * Starts an analytics parameter bundle with one string entry.
 */
public final class BundleUtil {
    public static Bundle of(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
