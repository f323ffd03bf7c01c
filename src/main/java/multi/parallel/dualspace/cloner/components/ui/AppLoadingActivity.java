/*
 * Shows the screen between tapping a cloned app and that clone starting. It resolves the clone
 * from the start intent and prepares it on a worker thread. It then runs staged steps:
 * notification prompt, soft paywall, native and interstitial ads, and a delayed start. Last, it
 * watches broadcasts and timers for success, failure or timeout. Per-attempt flags are cleared by
 * resetState, and launchSeq is bumped per attempt so late callbacks are dropped. A static per-task
 * LaunchOwner keeps one loading screen per task and routes new start requests to it.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telmeno.clone.CustomizeAppData;
import com.telmeno.clone.client.core.VirtualCore;
import com.telmeno.clone.os.VUserHandle;

import io.ActivityRunnable;
import io.AdEventLogger;
import io.AdInstance;
import io.AdListener;
import io.AdRequestConfig;
import io.AdSize;
import io.AdSlotLoader;
import io.Analytics;
import io.CloneInfo;
import io.CloneManager;
import io.ConfigNode;
import io.ConfigStore;
import io.ConfigValue;
import io.DelayedFinishRunnable;
import io.DelayedShowRunnable;
import io.ErrorReporter;
import io.InstallTimeUtil;
import io.KeyFormatter;
import io.LaunchChecker;
import io.NotificationPromptCheck;
import io.NotificationPromptGate;
import io.PrefsUtil;
import io.PromptCallback;
import io.PromptRunnable;
import io.ReceiverCompat;
import io.RemoteConfig;
import io.ScreenUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import multi.parallel.dualspace.cloner.DualApp;
import multi.parallel.dualspace.cloner.R;

public class AppLoadingActivity extends BaseActivity {
    /**
     * Default continue-wait used by the CONTINUE_CLONE_LAUNCH handler when
     * "clone_continue_timeout_ms" is unset or negative.
     */
    private static final long LAUNCH_TIMEOUT_MS = 8000L;
    /**
     * Deadline given to a LaunchState rebuilt in onCreate after a dispatched launch whose state
     * was not retained; the watchdog finishes the screen once uptime passes it.
     */
    private static final long RESTORED_LAUNCH_DEADLINE_MS = 15000L;
    /**
     * Watchdog polling period in milliseconds.
     */
    private static final long PENDING_START_POLL_MS = 250L;
    /**
     * Key under which the owner id travels in saved state and start intents; onCreate compares it
     * with the task's registered owner to spot instances that have been superseded.
     */
    private static final String EXTRA_NOTIFICATION_LAUNCH_OWNER =
            "clone_notification_launch_owner";
    /**
     * Holds one LaunchOwner per task id; onCreate replaces an entry, and deliverIntent reads it to
     * hand a new start request to the live screen instead of opening a second one.
     */
    public static final HashMap<Integer, LaunchOwner> launchOwners = new HashMap<>();

    public RelativeLayout loadingLayout;
    public LinearLayout adContainer;
    public RelativeLayout startingLayout;
    /**
     * Start request for a different clone received mid-flow; tryApplyPendingIntent swaps to it as
     * soon as no prompt, ad or paywall is covering the screen.
     */
    public Intent pendingIntent;
    public ImageView appIcon;
    public ImageView successBg;
    public TextView launchTipsView;
    public TextView firstLaunchTipsView;
    /**
     * Resolved clone; null means loadCloneInfo failed and the activity is finishing.
     */
    public CloneInfo cloneInfo;
    public String fromSource;
    public boolean firstStart;
    public AdSlotLoader slotLoader;

    public boolean interstitialPending;
    public boolean showInterstitial;
    public boolean adShowing;
    public boolean launchInProgress;
    /**
     * True once the clone start has been handed off for this attempt; it blocks the ad and
     * delayed-start steps, is saved across recreation, and decides whether onDestroy keeps the
     * worker queue.
     */
    public volatile boolean launchDispatched;
    public boolean resumed;
    public boolean readyToLaunch;
    public boolean flowStarted;
    public boolean promptStarted;
    public boolean launchAllowed;
    public boolean stateSaved;
    /**
     * Set when the final start was postponed because the UI could not be shown or the paywall came
     * first; proceedLaunch resumes it later with pendingDelay.
     */
    public boolean delayedStart;
    public boolean longDelay;
    public boolean retryPending;
    public boolean focusLost;
    public boolean launchDone;
    /**
     * True during a further wait granted by CONTINUE_CLONE_LAUNCH; it keeps onPause and the
     * watchdog's 3000 ms rule from finishing the screen.
     */
    public boolean launchGuard;
    public boolean failureShown;
    public boolean timeoutRecorded;
    public boolean needPaywall;
    public boolean paywallChecked;
    public boolean paywallShowing;
    /**
     * Attempt generation: startLaunchAttempt increments it, and prepare results, ad callbacks and
     * prompt callbacks carrying an older value are ignored; onCreate also bumps a replaced
     * screen's value to silence it.
     */
    public int launchSeq;
    /**
     * Uptime at which a guarded wait times out; saved so a recreated screen can re-arm
     * launchTimeoutRunnable with the remaining time.
     */
    public long guardDeadline;
    public long attemptStartMs;
    /**
     * Identifier of the current attempt; broadcasts count only when they carry the same non-empty
     * id, so while it is null the receiver ignores every event.
     */
    public volatile String attemptId;
    /**
     * Number of timeout prompts shown this attempt; 0 gives the reason "timeout", later ones
     * "wait_timeout".
     */
    public int promptCount;
    public boolean notificationRequested;
    public boolean watchingLaunch;
    public long pendingDelay;
    public Handler mainHandler;
    public Handler workHandler;
    /**
     * Worker looper for LaunchPrepareTask; created in each onCreate and quit in onDestroy.
     */
    public HandlerThread launchThread;
    public boolean finishing;
    public LaunchOwner launchOwner;
    public boolean receiverRegistered;
    /**
     * Set by LaunchPrepareResult; a cold start skips both ads, the fast path and the pulsing
     * background, and starts with no delay.
     */
    public boolean coldStart;
    /**
     * Dispatch timing handed across configuration changes through getRetainedObject; replaced by a
     * fresh instance on every resetState.
     */
    public LaunchState launchState = new LaunchState();
    public AdInstance interstitialAd;
    /**
     * Built lazily and shared by shouldShowInterstitial and shouldShowNativeAd: clone packages
     * listed in the colon-separated "slot_app_start_filter" value get no app-start ads.
     */
    public static HashSet<String> slotFilter;

    /**
     * Request code for the soft paywall; onActivityResult resumes the delayed start when it
     * returns.
     */
    private static final int REQUEST_APP_START_PAYWALL = 702;
    /**
     * Wait in ms before adTimeoutRunnable and fallbackRunnable fire, also the longer post-ad start
     * delay used on resume.
     */
    private static final long FALLBACK_WINDOW_MS = 1500L;

    /**
     * True when the host app was installed within a window set by remote config. A value of 0 or
     * below means 24 hours, and anything above 72 is capped, so a config of 100 gives 72 h =
     * 259,200,000 ms. An install time of 0 or below always yields false.
     */
    public static boolean isFreshInstall(ContextWrapper context) {
        long hours = RemoteConfig.getLong("conf_app_loading_fast_path_install_hours");
        if (hours <= 0) {
            hours = 24;
        }
        hours = Math.min(hours, 72);
        long freshWindowMs = hours * 3600_000L;
        long installTime = InstallTimeUtil.getInstallTime(context, context.getPackageName());
        return installTime > 0 && (System.currentTimeMillis() - installTime) <= freshWindowMs;
    }

    /**
     * Posted FALLBACK_WINDOW_MS after proceedLaunch starts the notification prompt stage, and
     * cancelled by resetState.
     */
    public final ActivityRunnable fallbackRunnable = new ActivityRunnable(this, 1);

    /**
     * Polls while a dispatched launch is watched and the screen is resumed; onPause removes it and
     * onResume restarts it. It gives way to a queued request and finishes once the launch
     * succeeded or the LaunchState deadline passed. Outside a guarded wait, it also finishes 3000
     * ms after the last recorded dispatch.
     */
    public final Runnable watchdogRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!watchingLaunch || isFinishing() || isDestroyed() || !resumed) {
                return;
            }
            // Swapping to a queued request restarts the whole flow, so polling stops here.
            if (tryApplyPendingIntent()) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // With a queued request the poll just keeps going until tryApplyPendingIntent can take
            // it.
            if (pendingIntent == null) {
                if (launchDone) {
                    finish();
                    return;
                }
                LaunchState state = launchState;
                // Example: dispatch recorded at uptime 10,000 ms, no guard, no deadline: the first
                // poll at or after 13,000 finishes the screen. A deadline of 0 disables the first
                // check.
                if ((state.deadlineMs > 0 && now >= state.deadlineMs)
                        || (!launchGuard && state.lastDispatchMs > 0
                        && now - launchState.lastDispatchMs >= 3000)) {
                    finish();
                    return;
                }
            }
            // Re-arms itself; the chain ends only through the early returns above or
            // removeCallbacks.
            mainHandler.postDelayed(this, PENDING_START_POLL_MS);
        }
    };

    /**
     * Posted FALLBACK_WINDOW_MS after an interstitial is shown, or when the screen resumes with an
     * ad still showing; onAdFinished and resetState cancel it.
     */
    public final ActivityRunnable adTimeoutRunnable = new ActivityRunnable(this, 2);

    /**
     * Fires when the clone has not reported in time. It first asks LaunchChecker, so a late but
     * real start counts as success. Otherwise it opens CloneLaunchFailureActivity once per arming
     * and records the timeout.
     */
    public final Runnable launchTimeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            boolean done = launchDone;
            if (done || !launchInProgress) {
                return;
            }
            CloneInfo info = cloneInfo;
            if (info == null) {
                return;
            }
            // The first prompt of an attempt is a plain timeout; any later one follows a CONTINUE
            // request and is a wait timeout.
            final String launchReason = (promptCount == 0)
                    ? "timeout"
                    : "wait_timeout";
            // failureShown blocks a second failure screen until CONTINUE_CLONE_LAUNCH clears it.
            if (finishing || done || failureShown) {
                return;
            }
            if (LaunchChecker.isLaunched(AppLoadingActivity.this, info.packageName,
                    info.getUserId(), attemptId)) {
                onLaunchSuccess();
                return;
            }
            // Set before any other work so the receiver, onPause and later firings treat the
            // failure screen as up.
            failureShown = true;
            promptCount++;
            String pkg = cloneInfo.packageName;
            int userId = cloneInfo.getUserId();
            String launchAttemptId = attemptId;
            if (!LaunchChecker.isLaunched(AppLoadingActivity.this, pkg, userId, launchAttemptId)) {
                CloneLaunchFailureActivity.holdFor(10000L);
                Intent failureIntent = new Intent(AppLoadingActivity.this,
                        CloneLaunchFailureActivity.class);
                failureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Same extra keys that cloneReceiver reads from CONTINUE and END broadcasts and
                // that onLaunchSuccess puts into its dismiss broadcast.
                failureIntent.putExtra("extra_clone_launch_failure_package", pkg);
                failureIntent.putExtra("extra_clone_launch_failure_user_id", userId);
                failureIntent.putExtra("extra_clone_launch_failure_reason", launchReason);
                failureIntent.putExtra("extra_clone_launch_attempt_id", launchAttemptId);
                // A start failure is only reported; failureShown stays set, so this arming does
                // not try again.
                try {
                    startActivity(failureIntent);
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                }
            }
            // Only the first timeout of an attempt bumps the per-package count in
            // "DoMultiple-pref" and sends a Crashlytics non-fatal with package, user and elapsed
            // time; later ones only log the analytics event.
            if (promptCount == 1) {
                if (!timeoutRecorded && cloneInfo != null) {
                    timeoutRecorded = true;
                    // elapsed is -1 when the attempt start time is unknown (0).
                    long elapsed = attemptStartMs > 0
                            ? System.currentTimeMillis() - attemptStartMs : -1L;
                    String timeoutPkg = cloneInfo.packageName;
                    if (!TextUtils.isEmpty(timeoutPkg)) {
                        // Read from the preferences file directly and written back through
                        // PrefsUtil as previous plus one; for example, a stored 2 becomes 3.
                        String countKey = KeyFormatter.join("clone_launch_timeout_count_", timeoutPkg);
                        PrefsUtil.putInt(AppLoadingActivity.this, countKey,
                                getSharedPreferences("DoMultiple-pref", Context.MODE_PRIVATE)
                                        .getInt(countKey, 0) + 1);
                    }
                    Analytics.logEvent("clone_launch_".concat(launchReason));
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("clone_launch_pkg", cloneInfo.packageName);
                    crashlytics.setCustomKey("clone_launch_user_id", cloneInfo.getUserId());
                    crashlytics.setCustomKey("clone_launch_attempt_ms", elapsed);
                    crashlytics.recordException(
                            new IllegalStateException("clone_launch_".concat(launchReason)));
                }
            } else {
                Analytics.logEvent("clone_launch_".concat(launchReason));
            }
        }
    };

    /**
     * Matches launch-result broadcasts to this exact attempt: package, user and a non-empty
     * attempt id must all equal the current ones. Success finishes the flow, and CONTINUE re-arms
     * the timeout for a further wait. END stops waiting and either finishes or switches to a
     * queued request.
     */
    public final BroadcastReceiver cloneReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null || cloneInfo == null) {
                return;
            }
            boolean success = "multi.parallel.dualspace.cloner.action.CLONE_LAUNCH_SUCCESS"
                    .equals(intent.getAction());
            // Success and failure broadcasts name their extras differently; a missing user extra
            // defaults to the current clone's user, so then only package and attempt id decide the
            // match.
            String packageName = intent.getStringExtra(success
                    ? "extra_clone_launch_package"
                    : "extra_clone_launch_failure_package");
            int userId = intent.getIntExtra(success
                    ? "extra_clone_launch_user_id"
                    : "extra_clone_launch_failure_user_id", cloneInfo.getUserId());
            String eventAttemptId = intent.getStringExtra("extra_clone_launch_attempt_id");
            boolean sameClone = cloneInfo.packageName.equals(packageName)
                    && cloneInfo.getUserId() == userId
                    && !TextUtils.isEmpty(attemptId)
                    && TextUtils.equals(attemptId, eventAttemptId);
            if (!sameClone) {
                return;
            }
            String action = intent.getAction();
            if ("multi.parallel.dualspace.cloner.action.CLONE_LAUNCH_SUCCESS".equals(action)) {
                onLaunchSuccess();
            } else if ("multi.parallel.dualspace.cloner.action.CONTINUE_CLONE_LAUNCH".equals(action)
                    && !launchDone && launchInProgress && cloneInfo != null) {
                failureShown = false;
                mainHandler.removeCallbacks(launchTimeoutRunnable);
                // Example: config unset gives an 8000 ms wait with the failure screen held for
                // 10,000 ms; config 0 gives no guard, and the wait ends at once as with END.
                long continueMs = getConfigLong(LAUNCH_TIMEOUT_MS,
                        "clone_continue_timeout_ms");
                // guardDeadline is written even without a guard; it is only read while launchGuard
                // is true.
                launchGuard = continueMs > 0;
                guardDeadline = SystemClock.uptimeMillis() + continueMs;
                if (launchGuard) {
                    CloneLaunchFailureActivity.holdFor(continueMs + 2000);
                    mainHandler.postDelayed(launchTimeoutRunnable, continueMs);
                } else {
                    launchInProgress = false;
                    mainHandler.removeCallbacks(launchTimeoutRunnable);
                    if (pendingIntent == null) {
                        finish();
                    } else {
                        tryApplyPendingIntent();
                    }
                }
            } else if ("multi.parallel.dualspace.cloner.action.END_CLONE_LAUNCH".equals(action)) {
                launchInProgress = false;
                mainHandler.removeCallbacks(launchTimeoutRunnable);
                if (pendingIntent == null) {
                    finish();
                } else {
                    tryApplyPendingIntent();
                }
            }
        }
    };

    /**
     * Loads the clone and its source from the current intent through CloneManager; the user id
     * defaults to VUserHandle.b() when absent. On an unknown clone it shows a toast, finishes and
     * returns false so callers stop. tryApplyPendingIntent calls it again after setIntent, so the
     * fields follow the latest request.
     */
    public final boolean loadCloneInfo() {
        Intent intent = getIntent();
        if (intent != null) {
            String clonePackage = intent.getStringExtra("app_packagename");
            int userId = intent.getIntExtra("app_userid", VUserHandle.b());
            fromSource = intent.getStringExtra("extra_from");
            cloneInfo = CloneManager.get(this).getClone(userId, clonePackage);
            firstStart = intent.getBooleanExtra("first_start", false);
        }
        if (cloneInfo != null) {
            return true;
        }
        Toast.makeText(this, getString(R.string.toast_shortcut_invalid),
                Toast.LENGTH_LONG).show();
        finish();
        return false;
    }

    /**
     * Binds the views, shows the loading layout, and sets the icon with a bounce-scale animation
     * and the tip text. It also records the clone's first start time in preferences. Everything
     * after findViewById sits in a catch-all; a failure while reading the icon data leaves the
     * screen without the icon, but the tips and the first start time still follow.
     */
    public final void setupViews() {
        startingLayout = findViewById(R.id.starting_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        successBg = findViewById(R.id.img_success_bg2);
        appIcon = findViewById(R.id.img_app_icon);
        launchTipsView = findViewById(R.id.txt_launch_tips);
        firstLaunchTipsView = findViewById(R.id.txt_first_launch_tips);
        adContainer = findViewById(R.id.ad_container);
        loadingLayout.setVisibility(View.VISIBLE);
        startingLayout.setVisibility(View.GONE);
        try {
            String pkg = cloneInfo.packageName;
            int userId = cloneInfo.getUserId();
            CustomizeAppData data = null;
            try {
                data = CustomizeAppData.b(userId, pkg);
                appIcon.setImageBitmap(data.a());
            } catch (Throwable e) {
                // Without the customised data or icon the default icon stays; the tip and the
                // first-start record below still run.
            }
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(appIcon, "scaleX", 0.7f, 1.2f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(appIcon, "scaleY", 0.7f, 1.2f, 1.0f);
            AnimatorSet set = new AnimatorSet();
            set.play(scaleX).with(scaleY);
            set.setInterpolator(new BounceInterpolator());
            set.setDuration(500).start();
            set.addListener(new AnimationEndListener());
            String name = data != null && data.g ? data.e : cloneInfo.name;
            launchTipsView.setText(getString(R.string.app_starting_tips, name));
            // Overrides the intent's first_start extra: a first start means no "_first_start"
            // timestamp is stored for this clone's pref key yet. The timestamp is written right
            // after, so only the first visit sees true; shouldShowInterstitial reads the same key.
            firstStart = PrefsUtil.getLong(DualApp.instance, cloneInfo.getPrefKey() + "_first_start", -1) == -1;
            firstLaunchTipsView.setText(getString(R.string.app_starting_ad_tips));
            if (firstStart) {
                PrefsUtil.putLong(DualApp.instance, cloneInfo.getPrefKey() + "_first_start",
                        System.currentTimeMillis());
            }
            // The pulsing background repeats without end and is skipped on cold starts.
            if (!coldStart) {
                Animation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(1000);
                scaleAnimation.setRepeatMode(Animation.RESTART);
                scaleAnimation.setRepeatCount(Animation.INFINITE);
                Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setRepeatMode(Animation.RESTART);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(alphaAnimation);
                successBg.startAnimation(animationSet);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * True when the intent names the same package and user as the current clone, using the same
     * user default as loadCloneInfo; false whenever no clone is loaded.
     */
    public final boolean isSameClone(Intent intent) {
        return cloneInfo != null
                && TextUtils.equals(cloneInfo.packageName,
                        intent.getStringExtra("app_packagename"))
                && cloneInfo.getUserId() == intent.getIntExtra("app_userid",
                        VUserHandle.b());
    }

    /**
     * Timing of a dispatched launch in uptime ms; 0 in either field means not set.
     */
    public static final class LaunchState {
        /**
         * volatile because the watchdog, onPause and tryApplyPendingIntent all read it.
         */
        public volatile long lastDispatchMs;
        public long deadlineMs;
    }

    /**
     * Per-task record that outlives one activity instance. It holds a weak link to the live
     * screen, so a destroyed activity is not kept in memory. It also holds the request being
     * served and a start request queued while no live screen could take it.
     */
    public static final class LaunchOwner {
        public final String ownerId;
        public WeakReference<AppLoadingActivity> activityRef = new WeakReference<>(null);
        /**
         * Copy of the live screen's intent; deliverIntent compares against it while the screen is
         * detached.
         */
        public Intent currentIntent;
        public Intent pendingStart;
        /**
         * True only between a configuration-change destroy and the next onCreate.
         */
        public boolean detached;

        public LaunchOwner(String ownerId) {
            this.ownerId = ownerId;
        }
    }

    /**
     * Ends the attempt as a success. It stops the timeout and logs a late success if the failure
     * screen was already up. It then broadcasts, inside this package, a dismiss for that package,
     * user and attempt, and finishes or moves to a queued request.
     */
    public final void onLaunchSuccess() {
        launchDone = true;
        launchInProgress = false;
        mainHandler.removeCallbacks(launchTimeoutRunnable);
        if (failureShown) {
            Analytics.logEvent("clone_launch_late_success");
        }
        String pkg = cloneInfo.packageName;
        int userId = cloneInfo.getUserId();
        String eventAttemptId = attemptId;
        Intent broadcast = new Intent(
                "multi.parallel.dualspace.cloner.action.DISMISS_CLONE_LAUNCH_FAILURE");
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("extra_clone_launch_failure_package", pkg);
        broadcast.putExtra("extra_clone_launch_failure_user_id", userId);
        broadcast.putExtra("extra_clone_launch_attempt_id", eventAttemptId);
        sendBroadcast(broadcast);
        if (pendingIntent == null) {
            finish();
        } else {
            tryApplyPendingIntent();
        }
    }

    /**
     * Starts a new attempt generation and hands preparation to the worker thread; the result only
     * takes effect if launchSeq still matches when LaunchPrepareResult runs. Does nothing before
     * onCreate has built the handlers or when no clone is loaded.
     */
    public final void startLaunchAttempt() {
        if (cloneInfo == null || workHandler == null) {
            return;
        }
        int seq = ++launchSeq;
        workHandler.post(new LaunchPrepareTask(this,
                cloneInfo.packageName, cloneInfo.getUserId(), seq));
    }

    /**
     * Returns every per-attempt flag to its starting value and cancels all attempt timers, so a
     * new attempt or a swapped-in request starts clean. launchSeq, cloneInfo, coldStart and the
     * owner are left as they are. guardDeadline also keeps its old value but is only read while
     * launchGuard is set.
     */
    public final void resetState() {
        readyToLaunch = false;
        flowStarted = false;
        promptStarted = false;
        launchAllowed = false;
        notificationRequested = false;
        interstitialPending = false;
        delayedStart = false;
        mainHandler.removeCallbacks(fallbackRunnable);
        showInterstitial = false;
        adShowing = false;
        launchInProgress = false;
        launchDispatched = false;
        watchingLaunch = false;
        launchState = new LaunchState();
        mainHandler.removeCallbacks(watchdogRunnable);
        mainHandler.removeCallbacks(adTimeoutRunnable);
        focusLost = false;
        longDelay = false;
        retryPending = false;
        launchDone = false;
        launchGuard = false;
        failureShown = false;
        timeoutRecorded = false;
        needPaywall = false;
        paywallChecked = false;
        paywallShowing = false;
        pendingDelay = 0;
        attemptStartMs = 0;
        attemptId = null;
        promptCount = 0;
        mainHandler.removeCallbacks(launchTimeoutRunnable);
        mainHandler.removeCallbacks(interstitialRunnable);
    }

    /**
     * Fallback that shows the interstitial when proceedLaunch's scheduled moment arrives and no ad
     * is up; showInterstitialAd checks everything else.
     */
    public final Runnable interstitialRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!adShowing) {
                showInterstitialAd();
            }
        }
    };

    /**
     * Posted by continueAfterDelay after pendingDelay ms; removed when a queued request is applied
     * or when a newer screen replaces this one.
     */
    public final ActivityRunnable deferredStartRunnable = new ActivityRunnable(this, 3);

    /**
     * Last step before the clone is started. It hops to the main thread, gives way to a queued
     * request, and does nothing unless the flow has started and no launch is under way. The delay
     * is stored first, so if the UI cannot be shown now, proceedLaunch resumes it later through
     * delayedStart. A due soft paywall is shown once per attempt, and its result re-enters here.
     */
    public final void continueAfterDelay(long delay) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DelayedShowRunnable(this, delay));
            return;
        }
        if (tryApplyPendingIntent()) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!flowStarted || launchDispatched || launchInProgress) {
            return;
        }
        delayedStart = true;
        pendingDelay = delay;
        if (!canShowUi()) {
            return;
        }
        if (!paywallChecked && needPaywall) {
            paywallChecked = true;
            paywallShowing = true;
            // These two preferences feed computeNeedPaywall's interval and back-off.
            PrefsUtil.putLong(DualApp.instance, "app_start_paywall_time", System.currentTimeMillis());
            PrefsUtil.putInt(DualApp.instance, "app_start_paywall_show_count",
                    PrefsUtil.getInt(DualApp.instance, "app_start_paywall_show_count", 0) + 1);
            Intent paywallIntent = new Intent(this, VipActivity.class);
            paywallIntent.putExtra("from", "app_start_soft");
            startActivityForResult(paywallIntent, REQUEST_APP_START_PAYWALL);
            Analytics.logEvent("app_start_paywall");
            return;
        }
        delayedStart = false;
        // Marks the launch as under way so repeat calls and ad callbacks do nothing while the
        // deferred start is pending.
        launchInProgress = true;
        mainHandler.postDelayed(deferredStartRunnable, pendingDelay);
    }

    /**
     * Shows the app-start interstitial, borrowing a ready ad from another slot when this slot has
     * none. With no ad it switches to the starting layout and continues at once. Otherwise every
     * end of the ad funnels into onAdFinished with this attempt's seq: error, close, show failure,
     * focus return or timeout.
     */
    public final void showInterstitialAd() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new ActivityRunnable(this, 0));
            return;
        }
        if (isFinishing() || isDestroyed() || launchInProgress || launchDispatched) {
            return;
        }
        if (!canShowUi()) {
            // Remembered so proceedLaunch retries once the screen can show UI again.
            interstitialPending = true;
            return;
        }
        interstitialPending = false;
        // Captured so callbacks from this ad are ignored after a newer attempt starts.
        final int seq = launchSeq;
        AdSlotLoader slot = AdSlotLoader.get(this, "slot_app_start_interstitial");
        AdInstance ad = slot.getAd();
        // Borrow a ready ad of a shareable type from another slot
        if (ad == null && AdSlotLoader.shareEnabled && !AdSlotLoader.sharePolicy.isBlocked()) {
            String requesterSlot = slot.slotName;
            for (AdSlotLoader other : AdSlotLoader.loaders.values()) {
                if (requesterSlot.equals(other.slotName)) {
                    continue;
                }
                AdInstance candidate = other.getAd();
                if (candidate != null && AdSlotLoader.shareableTypes.contains(
                        candidate.getAdType())) {
                    candidate.reassign(requesterSlot);
                    ad = candidate;
                    break;
                }
            }
        }
        if (ad == null) {
            loadingLayout.setVisibility(View.GONE);
            startingLayout.setVisibility(View.VISIBLE);
            continueAfterDelay(0);
            return;
        }
        ad.setListener(new AdListener() {
            @Override
            public final void onAdImpression(AdInstance ad) {
            }

            @Override
            public final void onAdLoaded(AdInstance ad) {
            }

            @Override
            public final void onAdClicked(AdInstance ad) {
            }

            @Override
            public final void onError(String error) {
                onAdFinished(seq, 0);
            }

            @Override
            public final void onAdClosed(AdInstance ad) {
                // After a close the start waits 1500 ms when longDelay is set, otherwise not at
                // all.
                long delay = longDelay ? FALLBACK_WINDOW_MS : 0;
                onAdFinished(seq, delay);
            }
        });
        try {
            adShowing = true;
            focusLost = false;
            ad.show(this);
            // The last-shown time drives the interval check in shouldShowInterstitial.
            PrefsUtil.putLong(DualApp.instance, "app_start_last", System.currentTimeMillis());
            mainHandler.postDelayed(adTimeoutRunnable,
                    FALLBACK_WINDOW_MS);
        } catch (Throwable e) {
            ErrorReporter.report(e);
            onAdFinished(seq, 0);
        }
    }

    @Override
    public final Object getRetainedObject() {
        return launchDispatched ? launchState : null;
    }

    @Override
    public final void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_APP_START_PAYWALL && paywallShowing) {
            paywallShowing = false;
            continueAfterDelay(pendingDelay);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the intent this screen was last serving, which may differ from the one that
        // first started it after tryApplyPendingIntent swapped requests.
        if (savedInstanceState != null) {
            Intent restoredIntent = savedInstanceState.getParcelable(
                    "clone_current_start_intent");
            if (restoredIntent != null) {
                Intent launchIntent = new Intent(restoredIntent);
                launchIntent.setClass(this, AppLoadingActivity.class);
                setIntent(launchIntent);
            }
        }
        // The owner id comes from saved state on recreation, otherwise from the start intent.
        String requestLaunchOwner = savedInstanceState != null
                ? savedInstanceState.getString(EXTRA_NOTIFICATION_LAUNCH_OWNER)
                : getIntent().getStringExtra(EXTRA_NOTIFICATION_LAUNCH_OWNER);
        LaunchOwner launchOwner = launchOwners.get(getTaskId());
        // Finishes this instance when a fresh start (no saved state, no owner id) was handed to an
        // existing screen of this task by deliverIntent. It also finishes when the instance
        // carries an owner id that no longer matches the task's registered owner, because a newer
        // screen has taken over.
        if ((savedInstanceState == null && requestLaunchOwner == null
                && deliverIntent(getTaskId(), getIntent()))
                || (launchOwner != null
                        && !(savedInstanceState == null && requestLaunchOwner == null)
                        && !TextUtils.equals(launchOwner.ownerId,
                                requestLaunchOwner))) {
            finishing = true;
            finish();
            return;
        }
        // A new owner is made for fresh starts and whenever the task has none; a recreated
        // instance whose id matches keeps the existing owner and its queued request.
        if (launchOwner == null || requestLaunchOwner == null) {
            launchOwner = new LaunchOwner(requestLaunchOwner != null
                    ? requestLaunchOwner : UUID.randomUUID().toString());
            LaunchOwner previousOwner = launchOwners.put(getTaskId(), launchOwner);
            AppLoadingActivity previous = previousOwner == null
                    ? null : previousOwner.activityRef.get();
            // Shuts the replaced screen down: bumping its launchSeq drops its in-flight callbacks,
            // and clearing its handler queue stops its timers. A launch it has already dispatched
            // is left alone.
            if (previous != null && previous != this) {
                previous.finishing = true;
                previous.launchSeq++;
                previous.pendingIntent = null;
                if (previous.mainHandler != null) {
                    previous.mainHandler.removeCallbacksAndMessages(null);
                }
                if (!previous.launchDispatched) {
                    previous.launchInProgress = false;
                    previous.mainHandler.removeCallbacks(
                            previous.deferredStartRunnable);
                }
            }
        }
        this.launchOwner = launchOwner;
        launchOwner.activityRef = new WeakReference<>(this);
        launchOwner.currentIntent = new Intent(getIntent());
        launchOwner.detached = false;
        mainHandler = new Handler(Looper.getMainLooper());
        launchThread = new HandlerThread("app_launch");
        launchThread.start();
        workHandler = new Handler(launchThread.getLooper());
        // SDK 33 and later register through ReceiverCompat; older versions use the plain
        // registration.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(
                    "multi.parallel.dualspace.cloner.action.CLONE_LAUNCH_SUCCESS");
            filter.addAction("multi.parallel.dualspace.cloner.action.CONTINUE_CLONE_LAUNCH");
            filter.addAction("multi.parallel.dualspace.cloner.action.END_CLONE_LAUNCH");
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverCompat.register(this, cloneReceiver,
                        filter);
            } else {
                registerReceiver(cloneReceiver, filter);
            }
            receiverRegistered = true;
        }
        Analytics.logScreen("app_shortcut");
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        setContentView(R.layout.app_loading_activity);
        // On failure loadCloneInfo has already finished the activity; the owner and receiver are
        // released in onDestroy.
        if (!loadCloneInfo()) {
            return;
        }
        resetState();
        if (savedInstanceState != null) {
            pendingIntent = savedInstanceState.getParcelable(
                    "clone_pending_start_intent");
        }
        // A launch dispatched before recreation is not restarted. The flags are set to the
        // post-dispatch state and the watchdog takes over on resume. Only the success check and
        // the guard timer are re-armed here.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("clone_launch_dispatched")) {
            launchDispatched = true;
            launchInProgress = true;
            readyToLaunch = true;
            flowStarted = true;
            promptStarted = true;
            launchAllowed = true;
            watchingLaunch = true;
            attemptId = savedInstanceState.getString("clone_launch_attempt_id");
            attemptStartMs = savedInstanceState.getLong("clone_launch_attempt_start");
            launchGuard = savedInstanceState.getBoolean("clone_launch_guard");
            guardDeadline = savedInstanceState.getLong("clone_launch_guard_deadline");
            timeoutRecorded = savedInstanceState.getBoolean("clone_launch_timeout_recorded");
            failureShown = savedInstanceState.getBoolean("clone_launch_failure_shown");
            promptCount = savedInstanceState.getInt("clone_launch_prompt_count");
            Object retained = getLastRetainedObject();
            if (retained instanceof LaunchState) {
                launchState = (LaunchState) retained;
            } else {
                // Without a retained LaunchState there is no dispatch time, so the watchdog gets a
                // 15 s deadline instead; for example, recreated at uptime 50,000 ms, it finishes
                // at 65,000 ms unless success arrives first.
                launchState.deadlineMs = SystemClock.uptimeMillis()
                        + RESTORED_LAUNCH_DEADLINE_MS;
            }
            setupViews();
            loadingLayout.setVisibility(View.GONE);
            startingLayout.setVisibility(View.VISIBLE);
            if (LaunchChecker.isLaunched(this, cloneInfo.packageName,
                    cloneInfo.getUserId(), attemptId)) {
                onLaunchSuccess();
            } else if (launchGuard && !failureShown) {
                // Re-arms the guard with the time left, or fires at once if the deadline already
                // passed.
                long remaining = Math.max(0, guardDeadline
                        - SystemClock.uptimeMillis());
                mainHandler.postDelayed(launchTimeoutRunnable, remaining);
            }
            return;
        }
        // A restored notification request means the prompt was under way, so the prompt stage is
        // not started again.
        notificationRequested = savedInstanceState != null
                && savedInstanceState.getBoolean("clone_notification_request");
        promptStarted = notificationRequested;
        // If the flow had started, the new attempt skips straight to the delayed start, with the
        // saved delay and paywall state.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("clone_launch_flow_started")) {
            flowStarted = true;
            launchAllowed = true;
            promptStarted = true;
            paywallShowing = savedInstanceState.getBoolean("clone_paywall_showing");
            paywallChecked = savedInstanceState.getBoolean("clone_paywall_checked");
            needPaywall = savedInstanceState.getBoolean("clone_need_paywall");
            delayedStart = true;
            pendingDelay = savedInstanceState.getLong("clone_pending_delay");
        }
        startLaunchAttempt();
    }

    @Override
    public final void onDestroy() {
        LaunchOwner launchOwner = this.launchOwner;
        if (launchOwner != null && launchOwner.activityRef.get() == this) {
            launchOwner.activityRef.clear();
            launchOwner.detached = isChangingConfigurations();
            if (!launchOwner.detached) {
                launchOwner.pendingStart = null;
            }
        }
        if (receiverRegistered) {
            try {
                unregisterReceiver(cloneReceiver);
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }
            receiverRegistered = false;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(launchTimeoutRunnable);
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (workHandler != null && !launchDispatched) {
            workHandler.removeCallbacksAndMessages(null);
        }
        if (launchThread != null) {
            launchThread.quitSafely();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Single gate for showing prompts, ads or the paywall, or for starting the clone. The screen
     * must be prepared, resumed, focused, not saved and not finishing. It must also not be covered
     * by a notification request, ad, paywall or pending retry.
     */
    public final boolean canShowUi() {
        return !finishing && readyToLaunch && !stateSaved && resumed && hasWindowFocus()
                && !isFinishing() && !isDestroyed() && !notificationRequested
                && !adShowing && !paywallShowing && !retryPending;
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(watchdogRunnable);
            if (pendingIntent == null && launchDispatched
                    && (launchDone || launchState.lastDispatchMs != 0)
                    && !adShowing && !retryPending && !paywallShowing
                    && !failureShown
                    && !(launchInProgress && !launchDone && launchGuard)) {
                finish();
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4201) {
            notificationRequested = false;
            launchAllowed = true;
            proceedLaunch();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (finishing) {
            finish();
            return;
        }
        stateSaved = false;
        resumed = true;
        LaunchOwner launchOwner = this.launchOwner;
        if (launchOwner != null) {
            Intent pendingStart = launchOwner.pendingStart;
            if (pendingStart != null) {
                launchOwner.pendingStart = null;
                handleNewIntent(pendingStart);
            }
        }
        if (tryApplyPendingIntent()) {
            return;
        }
        if (watchingLaunch) {
            mainHandler.removeCallbacks(watchdogRunnable);
            mainHandler.post(watchdogRunnable);
            return;
        }
        // An ad that has not yet taken focus gets the fallback window to report closing.
        if (adShowing && !focusLost) {
            mainHandler.postDelayed(adTimeoutRunnable,
                    FALLBACK_WINDOW_MS);
        }
        // A pending retry shows the starting layout and continues, with the longer window when
        // longDelay is set.
        if (retryPending) {
            retryPending = false;
            loadingLayout.setVisibility(View.GONE);
            startingLayout.setVisibility(View.VISIBLE);
            continueAfterDelay(longDelay ? FALLBACK_WINDOW_MS : 0);
        }
        proceedLaunch();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        outState.putParcelable("clone_current_start_intent",
                new Intent(getIntent()));
        if (launchOwner != null) {
            outState.putString(EXTRA_NOTIFICATION_LAUNCH_OWNER,
                    launchOwner.ownerId);
        }
        outState.putBoolean("clone_launch_dispatched", launchDispatched);
        outState.putBoolean("clone_notification_request", notificationRequested);
        outState.putBoolean("clone_launch_flow_started", flowStarted);
        outState.putBoolean("clone_paywall_showing", paywallShowing);
        outState.putBoolean("clone_paywall_checked", paywallChecked);
        outState.putBoolean("clone_need_paywall", needPaywall);
        outState.putString("clone_launch_attempt_id", attemptId);
        outState.putLong("clone_launch_attempt_start", attemptStartMs);
        outState.putBoolean("clone_launch_guard", launchGuard);
        outState.putLong("clone_launch_guard_deadline", guardDeadline);
        outState.putBoolean("clone_launch_timeout_recorded", timeoutRecorded);
        outState.putBoolean("clone_launch_failure_shown", failureShown);
        outState.putInt("clone_launch_prompt_count", promptCount);
        outState.putLong("clone_pending_delay", pendingDelay);
        outState.putParcelable("clone_pending_start_intent", pendingIntent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && adShowing) {
            focusLost = true;
        }
        if (hasFocus && adShowing && focusLost) {
            onAdFinished(launchSeq, longDelay ? FALLBACK_WINDOW_MS : 0);
        }
        if (hasFocus) {
            proceedLaunch();
        }
    }

    /**
     * Queues a request for a different clone and tries to apply it now; the same clone, or any
     * request while finishing, is ignored. Only the latest queued request is kept.
     */
    public final void handleNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (finishing || isSameClone(intent)) {
            return;
        }
        pendingIntent = new Intent(intent);
        tryApplyPendingIntent();
    }

    /**
     * Common end of an interstitial attempt. It is dropped if it belongs to an older attempt or
     * the launch is already dispatched. Otherwise it cancels the ad timers, shows the starting
     * layout and continues after the given delay. Calls from other threads are reposted with the
     * same seq.
     */
    public final void onAdFinished(int seq, long delay) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DelayedFinishRunnable(this, seq, delay));
            return;
        }
        if (seq != launchSeq) {
            return;
        }
        if (isFinishing() || isDestroyed() || launchDispatched) {
            return;
        }
        mainHandler.removeCallbacks(adTimeoutRunnable);
        mainHandler.removeCallbacks(interstitialRunnable);
        interstitialPending = false;
        adShowing = false;
        loadingLayout.setVisibility(View.GONE);
        startingLayout.setVisibility(View.VISIBLE);
        continueAfterDelay(delay);
    }

    /**
     * Swaps this screen to a queued request when nothing covers the screen. It returns true when
     * the swap ran, including when the new clone is unknown and the screen is finishing, so
     * callers stop their own work. It waits while a dispatched launch has no recorded dispatch
     * time and its deadline, if any, has not passed.
     */
    public final boolean tryApplyPendingIntent() {
        if (finishing) {
            return false;
        }
        if (pendingIntent == null || notificationRequested || adShowing
                || paywallShowing || retryPending || !resumed || stateSaved
                || !hasWindowFocus() || isFinishing() || isDestroyed()) {
            return false;
        }
        if (launchDispatched && launchState.lastDispatchMs == 0 && (
                launchState.deadlineMs == 0
                        || SystemClock.uptimeMillis() < launchState.deadlineMs)) {
            return false;
        }
        Intent newIntent = pendingIntent;
        pendingIntent = null;
        // Drops every timer and callback of the old attempt before the new request takes over.
        mainHandler.removeCallbacksAndMessages(null);
        launchDispatched = false;
        newIntent.setClass(this, AppLoadingActivity.class);
        setIntent(newIntent);
        if (launchOwner != null) {
            launchOwner.currentIntent = new Intent(newIntent);
        }
        if (!launchDispatched) {
            launchInProgress = false;
            mainHandler.removeCallbacks(deferredStartRunnable);
        }
        // The new request gets a fresh attempt with a new seq, so results from the old one are
        // ignored.
        if (loadCloneInfo()) {
            resetState();
            startLaunchAttempt();
        }
        return true;
    }

    /**
     * Drives the pre-launch stages each time the screen becomes able to show UI. Stage one starts
     * the notification prompt check once. Stage two, once launchAllowed is set, picks the start
     * delay, decides on paywall and ads, and starts them. Later calls only resume a pending
     * interstitial or delayed start.
     */
    public final void proceedLaunch() {
        if (tryApplyPendingIntent() || !readyToLaunch || !canShowUi()) {
            return;
        }
        if (!flowStarted) {
            if (!promptStarted) {
                promptStarted = true;
                final int seq = launchSeq;
                mainHandler.postDelayed(fallbackRunnable,
                        FALLBACK_WINDOW_MS);
                final String pkgName = cloneInfo.packageName;
                final int userId = cloneInfo.getUserId();
                boolean virtualPackage = VirtualCore.p(cloneInfo.packageName);
                PromptCallback promptCallback = new PromptCallback(this, seq);
                ActivityRunnable promptDoneRunnable = new ActivityRunnable(this, 4);
                PromptRunnable promptRunnable = new PromptRunnable(this, seq, 0);
                // The check runs on its own thread only when no other check is running, the gate
                // has not prompted, virtualPackage is false and canPrompt agrees; otherwise
                // promptRunnable runs directly.
                boolean canPrompt = !NotificationPromptGate.checking && !NotificationPromptGate.prompted
                        && !virtualPackage
                        && NotificationPromptGate.canPrompt(this, promptCallback);
                if (canPrompt) {
                    NotificationPromptGate.checking = true;
                    new Thread(new NotificationPromptCheck(
                            getApplicationContext(), pkgName, userId,
                            promptRunnable,
                            this, promptCallback,
                            promptDoneRunnable),
                            "notification-prompt-check").start();
                } else {
                    promptRunnable.run();
                }
                return;
            }
            // Waits until the prompt stage grants the launch through launchAllowed, as
            // onRequestPermissionsResult does.
            if (!launchAllowed) {
                return;
            }
            flowStarted = true;
            long delay;
            // Fast path: a warm start soon after install begins with no delay for the first few
            // launches. The limit is the config value capped at 10, or 10 when unset. For example,
            // config 3 with a stored counter of 2 gives delay 0, while a counter of 3 falls back
            // to "cold_launch_delay".
            if (!coldStart && isFreshInstall(this)) {
                long limitRemote = RemoteConfig.getLong("conf_app_loading_fast_path_max");
                int limit = limitRemote <= 0 ? 10 : (int) Math.min(limitRemote, 10);
                if (limit > 0 && getSharedPreferences("DoMultiple-pref", Context.MODE_PRIVATE)
                        .getInt("pref_clone_cold_launch_fast_path_cnt", 0) < limit) {
                    delay = 0;
                } else {
                    delay = RemoteConfig.getLong("cold_launch_delay");
                }
            } else {
                delay = RemoteConfig.getLong("cold_launch_delay");
            }
            // computeNeedPaywall also increments the per-clone launch counter, so it runs once per
            // flow start.
            needPaywall = computeNeedPaywall();
            // Cold starts and paywalled starts get no app-start ads.
            showInterstitial = !coldStart && !needPaywall
                    && shouldShowInterstitial(cloneInfo.packageName, cloneInfo.getUserId(),
                            cloneInfo.getPrefKey(),
                            false);
            if (!coldStart && !needPaywall) {
                String nativePkg = cloneInfo.packageName;
                if (shouldShowNativeAd(nativePkg, false)) {
                    int seq = launchSeq;
                    longDelay = false;
                    retryPending = false;
                    AdEventLogger.logRequest("slot_loading_native");
                    slotLoader = AdSlotLoader.get(this, "slot_loading_native");
                    slotLoader.adSize = buildAdSize();
                    // Native ad request: two retries, 600 ms for the first try and 700 ms
                    // afterwards, accepting both primary and secondary ad types.
                    AdRequestConfig config = new AdRequestConfig();
                    config.retryCount = 2;
                    config.firstTimeoutMs = 600;
                    config.timeoutMs = 700;
                    config.adTypes = new HashSet<>();
                    config.adTypes.addAll(AdSlotLoader.primaryTypes);
                    config.adTypes.addAll(AdSlotLoader.secondaryTypes);
                    if (slotLoader.isEnabled()) {
                        NativeAdCallback listener = new NativeAdCallback(this, seq);
                        AdInstance ad = slotLoader.getAd();
                        // An already cached ad goes through the same callback path as a fresh
                        // load.
                        if (ad != null) {
                            ad.setListener(listener);
                            listener.onAdLoaded(ad);
                        } else {
                            slotLoader.load(this, config, listener);
                        }
                    }
                }
            }
            if (showInterstitial) {
                VirtualCore core = VirtualCore.p;
                boolean hasInterstitial = AdSlotLoader.get(
                        core.e,
                        "slot_app_start_interstitial").getAd() != null;
                mainHandler.removeCallbacks(interstitialRunnable);
                // A ready interstitial is shown after 500 ms. Otherwise it is loaded, and a
                // fallback show is scheduled at the start delay plus 2500 ms; for example, a delay
                // of 1000 gives 3500 ms.
                if (hasInterstitial) {
                    mainHandler.postDelayed(interstitialRunnable, 500);
                    return;
                }
                final int seq = launchSeq;
                AdSlotLoader loader = AdSlotLoader.get(
                        core.e,
                        "slot_app_start_interstitial");
                AdEventLogger.logRequest("slot_app_start_interstitial");
                // With the slot disabled, showInterstitialAd finds no ad of its own and continues
                // the start unless it can borrow one.
                if (!loader.isEnabled()) {
                    showInterstitialAd();
                } else {
                    mainHandler.post(new InterstitialLoadTask(this, seq, loader));
                }
                mainHandler.postDelayed(interstitialRunnable, delay + 2500);
                return;
            }
            loadingLayout.setVisibility(View.GONE);
            startingLayout.setVisibility(View.VISIBLE);
            // Without an interstitial the start waits the chosen delay, or none on a cold start.
            continueAfterDelay(coldStart ? 0 : delay);
            return;
        }
        // After the flow started, later calls resume whichever step was postponed because the UI
        // could not be shown.
        if (interstitialPending) {
            showInterstitialAd();
            return;
        }
        if (delayedStart) {
            continueAfterDelay(pendingDelay);
        }
    }

    /**
     * Decides whether the app-start interstitial is due. For a named clone it is withheld during
     * the first-launch window when configured. VIP users never get it, nor do packages for which
     * VirtualCore.p returns true. Before any show the base is install time with the ramp gap;
     * afterwards it is the last show with the regular gap. With next set, 15 minutes are added to
     * look ahead for preloading.
     */
    public static boolean shouldShowInterstitial(
            String clonePackage, int userId, String pkgKey, boolean next) {
        if (!TextUtils.isEmpty(clonePackage)) {
            long startTime = PrefsUtil.getLong(DualApp.instance,
                    pkgKey + "_first_start", -1);
            boolean avoidFirstLaunch = RemoteConfig.getBoolean("avoid_full_ads_first_clone_start");
            // A negative userId uses the package-wide success flag, otherwise the per-user
            // foreground success flag.
            boolean launchSucceeded = userId >= 0
                    ? DualApp.instance != null && !TextUtils.isEmpty(clonePackage)
                            && PrefsUtil.getBoolean(DualApp.instance,
                                    "clone_launch_foreground_success_" + clonePackage + "_" + userId, false)
                    : DualApp.instance != null && !TextUtils.isEmpty(clonePackage)
                            && PrefsUtil.getBoolean(DualApp.instance,
                                    "clone_launch_success_pkg_" + clonePackage, false);
            // No full-screen ad until the clone has started successfully or its first start is over a day old
            boolean firstLaunchWindow = !TextUtils.isEmpty(clonePackage) && avoidFirstLaunch
                    && !launchSucceeded
                    && !(startTime > 0
                    && (System.currentTimeMillis() - startTime) > 86400000L);
            if (firstLaunchWindow) {
                return false;
            }
        }
        if (PrefsUtil.isVip() || VirtualCore.p(clonePackage)) {
            return false;
        }
        long gapHour = RemoteConfig.getLong("slot_app_start_interstitial_freq_hour");
        long gap = gapHour * 3600_000L;
        long firstGapHour = RemoteConfig.getLong(
                "slot_app_start_interstitial_ramp_hour");
        long firstGap = firstGapHour * 3600_000L;
        long lastTime = PrefsUtil.getLong(DualApp.instance, "app_start_last", 0);
        // With no ad ever shown and no package, as on the preload path, it is never due.
        if (lastTime == 0 && TextUtils.isEmpty(clonePackage)) {
            return false;
        }
        long baseTime = lastTime == 0
                ? InstallTimeUtil.getInstallTime(DualApp.instance,
                        DualApp.instance.getPackageName())
                : lastTime;
        long elapsed = System.currentTimeMillis() - baseTime;
        if (next) {
            elapsed += 15 * 60_000L;
        }
        // Example: freq 2 h and last shown 1.5 h ago gives 5,400,000 < 7,200,000, not due; with
        // next the elapsed becomes 6,300,000, still not due.
        boolean due = lastTime == 0 ? (elapsed > firstGap) : (elapsed > gap);
        if (slotFilter == null) {
            slotFilter = new HashSet<>();
            String filterValue = RemoteConfig.getString("slot_app_start_filter");
            String[] filterPackages = filterValue.split(":");
            if (filterPackages != null) {
                for (String pkg : filterPackages) {
                    slotFilter.add(pkg);
                }
            }
        }
        // A null package always passes the filter.
        return due && (!(slotFilter.contains(clonePackage)) || clonePackage == null);
    }

    /**
     * Same timing rule as shouldShowInterstitial, but for the loading-screen native ad. Both
     * config values are in minutes, the last-shown key is "app_start_last_native", and only VIP
     * status blocks it outright. Example: freq 30, last show 20 min ago and next set gives 35 min
     * > 30, so it is due.
     */
    public static boolean shouldShowNativeAd(String pkg, boolean next) {
        if (PrefsUtil.isVip()) {
            return false;
        }
        long gapMin = RemoteConfig.getLong("slot_app_start_native_freq_min");
        long gap = gapMin * 60000L;
        long firstGapMin = RemoteConfig.getLong("slot_app_start_native_ramp_min");
        long firstGap = firstGapMin * 60000L;
        long lastTime = PrefsUtil.getLong(DualApp.instance, "app_start_last_native", 0);
        if (lastTime == 0 && TextUtils.isEmpty(pkg)) {
            return false;
        }
        long baseTime = lastTime == 0 ? InstallTimeUtil.getInstallTime(DualApp.instance,
                DualApp.instance.getPackageName()) : lastTime;
        long elapsed = System.currentTimeMillis() - baseTime;
        if (next) {
            elapsed += 15 * 60000L;
        }
        boolean due = lastTime == 0 ? (elapsed > firstGap) : (elapsed > gap);
        // Shares slotFilter with shouldShowInterstitial; whichever runs first builds it.
        if (slotFilter == null) {
            slotFilter = new HashSet<>();
            String filterValue = RemoteConfig.getString("slot_app_start_filter");
            String[] filterPackages = filterValue.split(":");
            if (filterPackages != null) {
                for (String filterPkg : filterPackages) {
                    slotFilter.add(filterPkg);
                }
            }
        }
        return due && (!(slotFilter.contains(pkg)) || pkg == null);
    }

    /**
     * Decides whether the soft paywall comes before this start. Each call counts one launch for
     * this clone and user, even when the paywall is then disabled. It is due once enough launches
     * happened, the install ramp has passed, and the last paywall is older than the interval.
     */
    private boolean computeNeedPaywall() {
        if (PrefsUtil.isVip()) {
            return false;
        }
        CloneInfo info = cloneInfo;
        if (info == null) {
            return false;
        }
        String launchKey = "app_start_paywall_launch_count_"
                + info.packageName + "_" + info.getUserId();
        int launchCount = PrefsUtil.getInt(DualApp.instance, launchKey, 0) + 1;
        PrefsUtil.putInt(DualApp.instance, launchKey, launchCount);
        if (!RemoteConfig.getBoolean("conf_app_start_paywall_enabled")) {
            return false;
        }
        long afterCount = RemoteConfig.getLong("conf_app_start_paywall_after_launch_count");
        if (afterCount > 0 && launchCount < afterCount) {
            return false;
        }
        long installTime = InstallTimeUtil.getInstallTime(DualApp.instance,
                DualApp.instance.getPackageName());
        long rampMs = RemoteConfig.getLong("conf_app_start_paywall_ramp_hour") * 3600_000L;
        long fixedHour = RemoteConfig.getLong("conf_app_start_paywall_interval_hour");
        long intervalMs = 0;
        // Back-off: the interval doubles for each earlier show beyond the first, capped at 336 h.
        // For example, a base of 24 h after 3 shows gives 24, 48, then 96 h. A base over 168 jumps
        // to 336 from the second show on, and a base of 0 or less disables the interval check.
        if (fixedHour > 0) {
            fixedHour = Math.min(fixedHour, 336);
            int showCount = Math.max(0, PrefsUtil.getInt(
                    DualApp.instance, "app_start_paywall_show_count", 0) - 1);
            long nextHour = fixedHour;
            for (int i = 0; i < showCount && nextHour < 336; i++) {
                nextHour = nextHour > 168 ? 336 : nextHour * 2;
            }
            intervalMs = nextHour * 3600_000L;
        }
        long now = System.currentTimeMillis();
        if ((now - installTime) < rampMs) {
            return false;
        }
        long lastPaywall = PrefsUtil.getLong(DualApp.instance, "app_start_paywall_time", 0);
        // Due when there is no interval, no paywall was ever shown, or the last one is older than
        // the interval.
        return intervalMs <= 0 || lastPaywall <= 0 || (now - lastPaywall) > intervalMs;
    }

    /**
     * Warms both app-start slots ahead of a start, using the 15-minute look-ahead and no package,
     * so the per-clone checks and the filter are skipped.
     */
    public static void preloadSlots(ContextWrapper context) {
        if (shouldShowNativeAd(null, true)) {
            AdSlotLoader loader = AdSlotLoader.get(context, "slot_loading_native");
            loader.adSize = buildAdSize();
            loader.preload(context);
        }
        if (shouldShowInterstitial(null, -1, null, true)) {
            AdSlotLoader loader = AdSlotLoader.get(context, "slot_app_start_interstitial");
            loader.adSize = buildAdSize();
            loader.preload(context);
        }
    }

    /**
     * Routes a start request to the task's existing loading screen. True means the request is
     * handled and the caller should finish. That happens when the live screen already serves that
     * clone or took the request, or, while detached by a configuration change, when the request
     * matches the current clone or was queued on the owner. False means no owner, or no live
     * screen and not detached, so the caller goes on itself.
     */
    public static boolean deliverIntent(int taskId, Intent startIntent) {
        LaunchOwner launchOwner = launchOwners.get(taskId);
        if (launchOwner == null) {
            return false;
        }
        AppLoadingActivity visible = launchOwner.activityRef.get();
        if (visible == null || visible.isFinishing()
                || visible.isDestroyed() || visible.finishing) {
            if (!launchOwner.detached) {
                return false;
            }
            Intent current = launchOwner.currentIntent;
            if (current != null && startIntent != null
                    && TextUtils.equals(current.getStringExtra("app_packagename"),
                            startIntent.getStringExtra("app_packagename"))
                    && current.getIntExtra("app_userid",
                            VUserHandle.b()) == startIntent.getIntExtra(
                            "app_userid", VUserHandle.b())) {
                return true;
            }
            launchOwner.pendingStart = new Intent(startIntent);
            return true;
        }
        if (visible.isSameClone(startIntent)) {
            return true;
        }
        visible.handleNewIntent(startIntent);
        // A screen past onSaveInstanceState cannot apply the request now, so it is also queued on
        // the owner for onResume.
        if (visible.stateSaved) {
            launchOwner.pendingStart = new Intent(startIntent);
        }
        return true;
    }

    /**
     * Opens the loading screen for a clone in a new task with the extras loadCloneInfo reads;
     * first_start is true when the clone's start count is 0, though setupViews recomputes it.
     */
    public static void launchClone(Activity home, CloneInfo app) {
        String pkg = app.packageName;
        Intent loadingIntent = new Intent(home, AppLoadingActivity.class);
        loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loadingIntent.putExtra("app_packagename", pkg);
        loadingIntent.putExtra("extra_from", "home");
        loadingIntent.putExtra("first_start", app.getStartCount().intValue() == 0);
        loadingIntent.putExtra("app_userid", app.getUserId());
        home.startActivity(loadingIntent);
        home.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Ad size in dp: 80% of screen width but at least 20 dp narrower than the screen, with a
     * 300:250 shape. For example, 360 dp wide gives min(288, 340) = 288 by 240, and 80 dp gives
     * min(64, 60) = 60 by 50.
     */
    public static AdSize buildAdSize() {
        Context context = VirtualCore.p.e;
        int width = ScreenUtil.getScreenWidth(context);
        int nativeWidth = ScreenUtil.pxToDp(context, width);
        int padding = 20;
        int adWidth = Math.min(nativeWidth * 8 / 10,
                nativeWidth - padding);
        int adHeight = adWidth * 250 / 300;
        return new AdSize(adWidth, adHeight);
    }

    /**
     * Reads a long from remote config, falling back to the default when unset or negative.
     */
    public static long getConfigLong(long defaultValue, String key) {
        ConfigStore configStore = RemoteConfig.instance.handler;
        ConfigNode activatedNode = configStore.activatedNode;
        String activatedValue = ConfigStore.getString(activatedNode, key);
        ConfigValue value;
        // Activated values win and notify config listeners; otherwise the defaults node is used.
        if (activatedValue != null) {
            configStore.notifyListeners(key, activatedNode.getContainer());
            value = new ConfigValue(activatedValue, 2);
        } else {
            ConfigNode defaultsNode = configStore.defaultsNode;
            String defaultValueString = ConfigStore.getString(defaultsNode, key);
            if (defaultValueString != null) {
                value = new ConfigValue(defaultValueString, 1);
            } else {
                value = new ConfigValue("", 0);
            }
        }
        long parsedValue;
        // A key missing from both nodes returns defaultValue, while a present value that is not a
        // number throws IllegalArgumentException instead of falling back; a parsed "-5" returns
        // defaultValue.
        if (value.source != 0) {
            String toLongStr = value.value.trim();
            try {
                parsedValue = Long.valueOf(toLongStr);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("[Value: " + toLongStr
                        + "] cannot be converted to a long.", nfe);
            }
        } else {
            parsedValue = defaultValue;
        }
        return parsedValue >= 0 ? parsedValue : defaultValue;
    }
}
