/*
 * Captures the activity, a launch sequence number and a delay, and when run, calls onAdFinished
 * with them, so that call can be posted to a handler.
 */
package io;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * Carries onAdFinished onto the main thread.
 */
public final class DelayedFinishRunnable implements Runnable {
    public final AppLoadingActivity activity;
    public final int seq;
    public final long delay;

    public DelayedFinishRunnable(AppLoadingActivity activity, int seq, long delay) {
        this.activity = activity;
        this.seq = seq;
        this.delay = delay;
    }

    @Override
    public void run() {
        activity.onAdFinished(seq, delay);
    }
}
