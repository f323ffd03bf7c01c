package io;

import android.os.SystemClock;

import com.telmeno.clone.client.ipc.VActivityManager;

import java.util.UUID;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

/**
 * The loading screen's small main-thread steps, chosen by which: 0 show the interstitial, 1 the
 * notification prompt fallback, 2 the ad timeout, 3 the dispatch of the clone's start, 4 the end
 * of the prompt check.
 */
public final class ActivityRunnable implements Runnable {
    public final AppLoadingActivity activity;
    public final int which;

    public ActivityRunnable(AppLoadingActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                activity.showInterstitialAd();
                break;
            case 1:
                // The prompt check never answered and nothing was asked.
                if (!activity.launchAllowed && !activity.notificationRequested) {
                    activity.launchAllowed = true;
                    activity.proceedLaunch();
                }
                break;
            case 2:
                // The ad never took focus, so it is not really up.
                if (activity.adShowing && !activity.focusLost) {
                    activity.onAdFinished(activity.launchSeq, 0);
                }
                break;
            case 3:
                dispatch();
                break;
            case 4:
                NotificationPromptGate.checking = false;
                break;
            default:
                break;
        }
    }

    /**
     * Hands the clone's start to the engine once per attempt and arms the timeout.
     */
    private void dispatch() {
        if (activity.isFinishing() || activity.isDestroyed() || activity.launchDispatched) {
            return;
        }
        activity.launchDispatched = true;
        activity.watchingLaunch = true;
        final String attempt = UUID.randomUUID().toString();
        activity.attemptId = attempt;
        activity.attemptStartMs = System.currentTimeMillis();
        final CloneInfo info = activity.cloneInfo;
        CloneManager.get(activity).countStart(info.getUserId(), info.packageName);
        if (!activity.coldStart && activity.pendingDelay == 0
                && AppLoadingActivity.isFreshInstall(activity)) {
            PrefsUtil.putInt(activity, "pref_clone_cold_launch_fast_path_cnt",
                    PrefsUtil.getInt(activity, "pref_clone_cold_launch_fast_path_cnt", 0) + 1);
        }
        activity.mainHandler.postDelayed(activity.launchTimeoutRunnable, 8000L);
        final AppLoadingActivity.LaunchState state = activity.launchState;
        activity.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VActivityManager.e.launchApp(info.getUserId(), info.packageName, attempt)) {
                    state.lastDispatchMs = SystemClock.uptimeMillis();
                }
            }
        });
        if (activity.resumed) {
            activity.mainHandler.removeCallbacks(activity.watchdogRunnable);
            activity.mainHandler.post(activity.watchdogRunnable);
        }
    }
}
