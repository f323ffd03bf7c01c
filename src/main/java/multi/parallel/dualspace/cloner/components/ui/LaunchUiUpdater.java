/*
 * Runs when posted to the activity's main handler and applies a LaunchCheckTask result to
 * AppLoadingActivity. It first drops stale or mismatched results, then logs an app_start event,
 * shows the loading layout, animates the icon and records a first start. It then picks a launch
 * delay, decides whether a paywall is due, and goes one of three ways: a native loading ad, an
 * interstitial, or directly scheduling the next step. The results are written into activity fields
 * such as coldStart, firstStart, paywallPending, showInterstitial and the view references, and
 * later steps of the activity read them.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmeno.clone.CustomizeAppData;
import com.telmeno.clone.client.core.VirtualCore;

import io.AdAdapter;
import io.AdLoadOptions;
import io.AdSlotLoader;
import io.AdStats;
import io.EventReporter;
import io.PackageUtils;
import io.PreferenceUtils;
import io.RemoteConfig;

import java.util.HashSet;

import multi.parallel.dualspace.cloner.DualApp;
import multi.parallel.dualspace.cloner.R;

class LaunchUiUpdater implements Runnable {

    public final LaunchCheckTask owner;
    /**
     * Only the cold-start flag is kept, and it becomes the activity's coldStart once the checks in
     * run pass.
     */
    public final boolean coldStart;

    public LaunchUiUpdater(LaunchCheckTask owner, boolean restartNeeded, boolean coldStart) {
        this.owner = owner;
        this.coldStart = coldStart;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        // Ignore the result of a launch request that a newer one has replaced.
        AppLoadingActivity outer = owner.activity;
        if (owner.attemptId != outer.launchSeq) {
            return;
        }
        if (outer.isFinishing() || outer.isDestroyed()) {
            return;
        }
        // The activity may now show another clone, so both package and user must still match; a
        // null cloneInfo also ends the run here.
        if (outer.cloneInfo == null || !owner.pkg.equals(outer.cloneInfo.packageName)
            || owner.userId != outer.cloneInfo.getUserId()) {
            return;
        }
        // This is set before the animations and delay choice below, because they read
        // outer.coldStart rather than the field.
        outer.coldStart = coldStart;
        {
            // Any non-zero locker state counts as locked; all bundle values are strings, for
            // example "true" or "false".
            boolean locker = outer.cloneInfo.getLockerState().intValue() != 0;
            Bundle bundle = new Bundle();
            bundle.putString("package", outer.cloneInfo.packageName);
            bundle.putString("coldStart", "" + coldStart);
            bundle.putString("locker", "" + locker);
            bundle.putString("from", outer.fromSource);
            bundle.putString("userId", "" + outer.cloneInfo.getUserId());
            EventReporter.analytics.logEvent(bundle, "app_start");
        }
        outer.startingLayout = (RelativeLayout) outer.findViewById(R.id.starting_layout);
        outer.loadingLayout = (RelativeLayout) outer.findViewById(R.id.loading_layout);
        outer.successBgView = (ImageView) outer.findViewById(R.id.img_success_bg2);
        outer.appIconView = (ImageView) outer.findViewById(R.id.img_app_icon);
        outer.launchTipsView = (TextView) outer.findViewById(R.id.txt_launch_tips);
        outer.firstLaunchTipsView = (TextView) outer.findViewById(R.id.txt_first_launch_tips);
        outer.adContainer = (LinearLayout) outer.findViewById(R.id.ad_container);
        // The loading layout shows first; the starting layout returns below when no interstitial
        // will be shown.
        outer.loadingLayout.setVisibility(View.VISIBLE);
        outer.startingLayout.setVisibility(View.GONE);
        try {
            CustomizeAppData data = null;
            try {
                data = CustomizeAppData.b(outer.cloneInfo.getUserId(), outer.cloneInfo.packageName);
                outer.appIconView.setImageBitmap(data.a());
            } catch (Throwable e) {
                // Without the customised data or icon the default icon stays; the tip and the
                // first-start record below still run.
            }
            // Both axes go from 70% to 120% and settle at 100% over 500 ms with a bounce.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(outer.appIconView, "scaleX", 0.7f, 1.2f, 1.0f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(outer.appIconView, "scaleY", 0.7f, 1.2f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleXAnimator).with(scaleYAnimator);
            animatorSet.setInterpolator(new BounceInterpolator());
            animatorSet.setDuration(500).start();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            // A null data, left by a failed lookup above, falls back to the clone's own name.
            String name = data != null && data.g ? data.e : outer.cloneInfo.name;
            outer.launchTipsView.setText(outer.getString(R.string.app_starting_tips, name));
            // A missing key reads as -1 and marks the first start of this clone key.
            outer.firstStart = PreferenceUtils.getLong(DualApp.instance, outer.cloneInfo.getKey() + "_first_start", -1) == -1;
            outer.firstLaunchTipsView.setText(outer.getString(R.string.app_starting_ad_tips));
            if (outer.firstStart) {
                // Storing the time makes every later launch of this clone read firstStart as
                // false.
                PreferenceUtils.putLong(DualApp.instance, outer.cloneInfo.getKey() + "_first_start", System.currentTimeMillis());
            }
            // Only warm starts get the pulsing background, which repeats without end.
            if (!outer.coldStart) {
                // Scales from 0 to full size around the view's centre: type 1 is relative-to-self,
                // with pivot 0.5, 0.5.
                ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f, 1, 0.5f, 1, 0.5f);
                scaleAnimation.setDuration(1000);
                scaleAnimation.setRepeatMode(Animation.RESTART);
                scaleAnimation.setRepeatCount(Animation.INFINITE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setRepeatMode(Animation.RESTART);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(alphaAnimation);
                outer.successBgView.startAnimation(animationSet);
            }
        } catch (Throwable e) {

        }
        long delay;
        // The fast path is tried only for warm starts the activity deems eligible; all other
        // launches use the remote cold_launch_delay.
        if (!outer.coldStart && AppLoadingActivity.isFastPathEligible(outer)) {
            // Skip the launch delay for a limited number of launches after install.
            long maxFastPath = RemoteConfig.getLong("conf_app_loading_fast_path_max");
            int fastPathLimit;
            // A non-positive remote value means 10, and larger values are capped at 10; for
            // example, 25 gives 10 and 3 gives 3.
            if (maxFastPath <= 0) {
                fastPathLimit = 10;
            } else {
                fastPathLimit = (int) Math.min(maxFastPath, 10L);
            }
            // The delay is zero while the stored count is below the limit. With limit 3, a count
            // of 2 gives 0 and a count of 3 gives cold_launch_delay. This method reads the count
            // but never increments it.
            if (fastPathLimit > 0 && outer.getSharedPreferences("DoMultiple-pref", Context.MODE_PRIVATE)
                    .getInt("pref_clone_cold_launch_fast_path_cnt", 0) < fastPathLimit) {
                delay = 0L;
            } else {
                delay = RemoteConfig.getLong("cold_launch_delay");
            }
        } else {
            delay = RemoteConfig.getLong("cold_launch_delay");
        }
        boolean paywallDue = false;
        // VIP users never get a paywall here, and their launch counter is not touched.
        if (!PreferenceUtils.isVip() && outer.cloneInfo != null) {
            String counterKey = "app_start_paywall_launch_count_" + outer.cloneInfo.packageName
                    + "_" + outer.cloneInfo.getUserId();
            // The per-package, per-user counter rises on every non-VIP launch, even when the
            // paywall is remotely disabled.
            int launchCount = PreferenceUtils.getInt(DualApp.instance, counterKey, 0) + 1;
            PreferenceUtils.putInt(DualApp.instance, counterKey, launchCount);
            if (RemoteConfig.getBoolean("conf_app_start_paywall_enabled")) {
                long minLaunchCount = RemoteConfig.getLong("conf_app_start_paywall_after_launch_count");
                // A non-positive threshold lets every launch qualify; a threshold of 3 qualifies
                // from the third counted launch.
                if (minLaunchCount <= 0 || launchCount >= minLaunchCount) {
                    Context ctx = DualApp.instance;
                    long installTime = PackageUtils.getInstallTime(ctx, ctx.getPackageName());
                    // No paywall comes before this many hours after the host app's install time.
                    long rampMs = RemoteConfig.getLong("conf_app_start_paywall_ramp_hour") * 3600_000L;
                    long intervalHours = RemoteConfig.getLong("conf_app_start_paywall_interval_hour");
                    long intervalMs;
                    if (intervalHours <= 0) {
                        intervalMs = 0L;
                    } else {
                        // The interval doubles with each paywall shown, up to 336 hours.
                        long hours = Math.min(intervalHours, 336L);
                        // The first showing causes no doubling. With 24 h and a show count of 3
                        // there are 2 doublings, 24→48→96 h. A value above 168 jumps straight to
                        // 336 instead of doubling past the cap.
                        int doublings = Math.max(0,
                                PreferenceUtils.getInt(DualApp.instance, "app_start_paywall_show_count", 0) - 1);
                        for (int i = 0; i < doublings && hours < 336L; i++) {
                            if (hours > 168L) {
                                hours = 336L;
                            } else {
                                hours *= 2L;
                            }
                        }
                        intervalMs = hours * 3600_000L;
                    }
                    long now = System.currentTimeMillis();
                    if (now - installTime >= rampMs) {
                        long lastPaywallTime = PreferenceUtils.getLong(DualApp.instance, "app_start_paywall_time", 0L);
                        // The paywall is due when no interval is set, no paywall time is stored
                        // yet, or the last one is older than the interval.
                        paywallDue = intervalMs <= 0 || lastPaywallTime <= 0 || now - lastPaywallTime > intervalMs;
                    }
                }
            }
        }
        // A due paywall blocks both the interstitial and the native loading ad below, and so does
        // a cold start.
        outer.paywallPending = paywallDue;
        outer.showInterstitial = (outer.coldStart || paywallDue) ? false :
                AppLoadingActivity.shouldShowStartInterstitial(outer.cloneInfo.packageName, outer.cloneInfo.getUserId(), outer.cloneInfo.getKey(), false);
        boolean showNative = (outer.coldStart || outer.paywallPending) ? false :
                AppLoadingActivity.shouldShowNativeLoading(outer.cloneInfo.packageName, false);
        if (showNative) {
            outer.fastDelay = false;
            outer.adReturning = false;
            AdStats.trackRequest(AppLoadingActivity.LOADING_NATIVE);
            outer.nativeSlot = AdSlotLoader.get(outer,
                    AppLoadingActivity.LOADING_NATIVE);
            outer.nativeSlot.adSize = AppLoadingActivity.getAdSize();
            AdLoadOptions loadOptions = new AdLoadOptions();
            // Native and banner types are both accepted for this slot.
            loadOptions.maxCount = 2L;
            loadOptions.minWaitMs = 600L;
            loadOptions.timeoutMs = 700L;
            loadOptions.adTypes = new HashSet<>();
            loadOptions.adTypes.addAll(
                    AdSlotLoader.nativeAdTypes);
            loadOptions.adTypes.addAll(
                    AdSlotLoader.bannerAdTypes);
            // A disabled slot loads nothing. A cached ad gets the listener attached and is handed
            // to it at once; otherwise a load starts with the options above.
            if (outer.nativeSlot.isEnabled()) {
                NativeAdLoadListener callback = new NativeAdLoadListener(outer);
                AdAdapter nativeAd = outer.nativeSlot.getCachedAd();
                if (nativeAd != null) {
                    nativeAd.setAdListener(callback);
                    callback.onAdLoaded(nativeAd);
                } else {
                    outer.nativeSlot.loadAd(outer, loadOptions,
                            callback);
                }
            }
        }
        // Without an interstitial, the starting layout comes back and the next step is scheduled:
        // at once for cold starts, otherwise after the chosen delay.
        if (!outer.showInterstitial) {
            outer.loadingLayout.setVisibility(View.GONE);
            outer.startingLayout.setVisibility(View.VISIBLE);
            outer.scheduleNext(outer.coldStart ? 0L : delay);
            return;
        }
        AdSlotLoader interstitialSlot = AdSlotLoader.get(
                VirtualCore.p.e, AppLoadingActivity.APP_START_INTERSTITIAL);
        AdAdapter ad = interstitialSlot.getCachedAd();
        boolean immediate = ad != null;
        // Removing it first leaves at most one pending interstitialRunnable, even if an earlier
        // one was queued.
        outer.mainHandler.removeCallbacks(outer.interstitialRunnable);
        if (immediate) {
            // A cached interstitial waits a fixed 500 ms, whatever the launch delay.
            outer.mainHandler.postDelayed(outer.interstitialRunnable, 500L);
        } else {
            AdSlotLoader loading = AdSlotLoader.get(
                    VirtualCore.p.e, AppLoadingActivity.APP_START_INTERSTITIAL);
            AdStats.trackRequest(AppLoadingActivity.APP_START_INTERSTITIAL);
            // A disabled slot goes straight to showInterstitialAd; otherwise the load runs as a
            // separately posted task.
            if (!loading.isEnabled()) {
                outer.showInterstitialAd();
            } else {
                outer.mainHandler.post(new InterstitialLoadTask(outer, loading));
            }
            // This wait grows with the launch delay: a cold_launch_delay of 1000 ms gives 3500 ms.
            outer.mainHandler.postDelayed(outer.interstitialRunnable, delay + 2500L);
        }
    }
}
