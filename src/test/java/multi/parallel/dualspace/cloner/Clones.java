package multi.parallel.dualspace.cloner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.AdSlotLoader;
import io.CloneInfo;
import io.CloneManager;
import io.NotificationPromptGate;
import io.PrefsUtil;
import io.RemoteConfig;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What the tests and the start class give the app as input: clone rows, packages on the host,
 * config values, time passing.
 */
public final class Clones {
    /**
     * Clears what the app keeps in static state between two tests of one JVM. Frames follow the
     * clock only, so the endless pulse animation does not keep idle() running.
     */
    public static void reset() {
        ShadowChoreographer.setPaused(true);
        AppLoadingActivity.launchOwners.clear();
        AppLoadingActivity.slotFilter = null;
        NotificationPromptGate.checking = false;
        NotificationPromptGate.prompted = false;
        AdSlotLoader.loaders.clear();
        AdSlotLoader.sharePolicy.onScreen = false;
        RemoteConfig.instance = new RemoteConfig();
    }

    /**
     * Stores a clone row and, when launchable, puts its package on the host with a launcher
     * activity.
     */
    public static CloneInfo add(String pkg, String name, int startCount, boolean launchable,
            String... permissions) {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("package_name", pkg);
        row.put("user_id", 0);
        row.put("name", name);
        row.put("start_count", startCount);
        row.put("locker", 0);
        CloneManager.get(app).getWritableDatabase().insert("clones", null, row);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        return CloneManager.get(app).getClone(0, pkg);
    }

    /**
     * Puts a value into the activated remote config, as a fetch would.
     */
    public static void config(String key, Object value) {
        try {
            RemoteConfig.instance.handler.activatedNode.getContainer().put(key, String.valueOf(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A start delay of delayMs; an interstitial was just shown, so none is due to skip the delay.
     */
    public static void startDelay(long delayMs) {
        config("cold_launch_delay", delayMs);
        config("slot_app_start_interstitial_freq_hour", 1);
        PrefsUtil.putLong(RuntimeEnvironment.getApplication(), "app_start_last",
                System.currentTimeMillis());
    }

    /**
     * Opens the loading screen the way the home screen does, with the host's focus.
     */
    public static ActivityController<AppLoadingActivity> open(CloneInfo clone) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppLoadingActivity.launchClone(home, clone);
        Intent start = shadowOf(home).getNextStartedActivity();
        ActivityController<AppLoadingActivity> controller =
                Robolectric.buildActivity(AppLoadingActivity.class, start).setup();
        frame();
        controller.windowFocusChanged(true);
        frame();
        return controller;
    }

    /**
     * Lets one frame pass: traversals attach the window and apply its focus.
     */
    public static void frame() {
        pass(20);
    }

    /**
     * Lets ms of time pass on the main looper.
     */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper, letting the worker threads answer and time pass 1 ms a step (a frame
     * lifts the traversal's barrier), until done holds; false when it does not within five seconds
     * of real time.
     */
    public static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            pass(1);
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
