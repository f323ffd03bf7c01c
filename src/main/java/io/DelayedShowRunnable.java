/*
 * Captures the activity and a delay, and when run, passes that delay to continueAfterDelay, so the
 * call can be posted to a handler.
 */
package io;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * Carries continueAfterDelay onto the main thread.
 */
public final class DelayedShowRunnable implements Runnable {
    public final AppLoadingActivity activity;
    public final long delay;

    public DelayedShowRunnable(AppLoadingActivity activity, long delay) {
        this.activity = activity;
        this.delay = delay;
    }

    @Override
    public void run() {
        activity.continueAfterDelay(delay);
    }
}
