/*
 * Runs on the main thread for one launch sequence and asks for the notification permission only if
 * that sequence is still the current one.
 */
package io;

import android.Manifest;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * The clone wants notifications: asks for POST_NOTIFICATIONS once; the answer reaches
 * onRequestPermissionsResult with request 4201.
 */
public final class PromptCallback implements Runnable {
    public final AppLoadingActivity activity;
    public final int seq;

    public PromptCallback(AppLoadingActivity activity, int seq) {
        this.activity = activity;
        this.seq = seq;
    }

    @Override
    public void run() {
        // A newer launch started after this was posted, so the stale request is dropped.
        if (seq != activity.launchSeq) {
            return;
        }
        NotificationPromptGate.prompted = true;
        activity.notificationRequested = true;
        // Cancels the fallback so it cannot start the launch while the permission dialog is up.
        activity.mainHandler.removeCallbacks(activity.fallbackRunnable);
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4201);
    }
}
