/*
 * Handles one loading attempt's native ad events. A loaded ad is placed in the screen's container,
 * setting longDelay, only while seq still equals launchSeq and the activity is alive. Impressions
 * store the wall-clock time, and clicks set retryPending.
 */
package multi.parallel.dualspace.cloner.components.ui;

import io.AdInstance;
import io.AdListener;
import io.PrefsUtil;

import multi.parallel.dualspace.cloner.DualApp;

/**
 * Places the loading screen's native ad and follows what it reports.
 */
class NativeAdCallback implements AdListener {
    private final AppLoadingActivity activity;
    private final int seq;

    NativeAdCallback(AppLoadingActivity activity, int seq) {
        this.activity = activity;
        this.seq = seq;
    }

    @Override
    public void onAdLoaded(AdInstance ad) {
        // A newer attempt or a closing screen drops the ad.
        if (seq != activity.launchSeq || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ad.showIn(activity.adContainer, activity.slotLoader.adSize);
        activity.longDelay = true;
    }

    @Override
    public void onAdImpression(AdInstance ad) {
        PrefsUtil.putLong(DualApp.instance, "app_start_last_native", System.currentTimeMillis());
    }

    @Override
    public void onAdClicked(AdInstance ad) {
        activity.retryPending = true;
    }
}
