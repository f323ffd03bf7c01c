/*
 * Lets a launch continue when no prompt is due, but only for the launch sequence it was built for.
 * delayMs is accepted and not kept.
 */
package io;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * No notification prompt is due: lets the start go on.
 */
public final class PromptRunnable implements Runnable {
    public final AppLoadingActivity activity;
    public final int seq;

    public PromptRunnable(AppLoadingActivity activity, int seq, long delayMs) {
        this.activity = activity;
        this.seq = seq;
    }

    @Override
    public void run() {
        if (seq != activity.launchSeq) {
            return;
        }
        // The fallback is cancelled because this path already allows the launch.
        activity.mainHandler.removeCallbacks(activity.fallbackRunnable);
        activity.launchAllowed = true;
        activity.proceedLaunch();
    }
}
