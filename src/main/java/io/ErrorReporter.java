package io;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Sends a caught error to Crashlytics as a non-fatal.
 */
public final class ErrorReporter {
    public static void report(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
    }
}
