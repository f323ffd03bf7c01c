/*
 * Confirms a clone's start for one attempt id. reportLaunched stores the id per package and user,
 * sets success flags and broadcasts inside this app. isLaunched compares a caller's attempt id
 * with the stored one.
 */
package io;

import android.content.Context;
import android.content.Intent;

/**
 * Records that a clone reported its start for one attempt, and tells the loading screen.
 */
public final class LaunchChecker {
    private static String attemptKey(String pkg, int userId) {
        return "clone_launch_attempt_" + pkg + "_" + userId;
    }

    public static boolean isLaunched(Context context, String pkg, int userId, String attemptId) {
        // A null attemptId, or nothing stored yet, never matches. Each report overwrites the
        // stored id, so only the most recently reported attempt reads as launched.
        return attemptId != null && attemptId.equals(context.getSharedPreferences(
                PrefsUtil.FILE, Context.MODE_PRIVATE).getString(attemptKey(pkg, userId), null));
    }

    /**
     * Called where the clone's process comes up for the attempt.
     */
    public static void reportLaunched(Context context, String pkg, int userId, String attemptId) {
        context.getSharedPreferences(PrefsUtil.FILE, Context.MODE_PRIVATE).edit()
                .putString(attemptKey(pkg, userId), attemptId).apply();
        PrefsUtil.putBoolean(context, "clone_launch_foreground_success_" + pkg + "_" + userId, true);
        PrefsUtil.putBoolean(context, "clone_launch_success_pkg_" + pkg, true);
        Intent success = new Intent("multi.parallel.dualspace.cloner.action.CLONE_LAUNCH_SUCCESS");
        // Limiting the broadcast to this app's own package keeps it from reaching other apps.
        success.setPackage(context.getPackageName());
        success.putExtra("extra_clone_launch_package", pkg);
        success.putExtra("extra_clone_launch_user_id", userId);
        success.putExtra("extra_clone_launch_attempt_id", attemptId);
        context.sendBroadcast(success);
    }
}
