package multi.parallel.dualspace.cloner.components.ui;

import io.AdInstance;
import io.AdListener;
import io.AdRequestConfig;
import io.AdSlotLoader;

/**
 * Loads the app-start interstitial and shows it as soon as it is loaded, if the attempt is still
 * current and no ad is up.
 */
class InterstitialLoadTask implements Runnable, AdListener {
    private final AppLoadingActivity activity;
    private final int seq;
    private final AdSlotLoader loader;

    InterstitialLoadTask(AppLoadingActivity activity, int seq, AdSlotLoader loader) {
        this.activity = activity;
        this.seq = seq;
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.load(activity, new AdRequestConfig(), this);
    }

    @Override
    public void onAdLoaded(AdInstance ad) {
        if (seq == activity.launchSeq && !activity.adShowing) {
            activity.showInterstitialAd();
        }
    }
}
