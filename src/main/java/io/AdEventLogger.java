package io;

/**
 * Logs ad events per slot.
 */
public final class AdEventLogger {
    public static void logRequest(String slot) {
        Analytics.tracker.log(BundleUtil.of("slot", slot), "ad_request");
    }
}
