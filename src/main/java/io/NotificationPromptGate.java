package io;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * Lets the notification prompt be asked at most once per process, one check at a time.
 */
public final class NotificationPromptGate {
    public static boolean checking;
    public static boolean prompted;

    public static boolean canPrompt(AppLoadingActivity activity, PromptCallback callback) {
        return Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && callback.seq == activity.launchSeq;
    }
}
