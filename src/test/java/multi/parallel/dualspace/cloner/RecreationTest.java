/*
 * Checks that the loading screen survives a configuration change in the middle of a start without
 * losing or repeating work. The recreate helper drives the old activity through the teardown steps
 * and carries its saved Bundle and non-configuration instance into a new activity. In one test,
 * the new screen must keep the start in progress, its pending delay and a launch count of one. In
 * the other, a start already handed over keeps its attempt id and is not started again; the screen
 * finishes only when that attempt is reported.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import io.CloneInfo;
import io.CloneManager;
import io.LaunchChecker;
import io.PrefsUtil;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecreationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Clones.reset();
    }

    /**
     * The host's configuration change, step by step as ActivityController.recreate() takes it,
     * with a frame to attach the new window before it gets focus.
     */
    private AppLoadingActivity recreate(ActivityController<AppLoadingActivity> controller) {
        AppLoadingActivity old = controller.get();
        Bundle state = new Bundle();
        // With mChangingConfigurations set, isChangingConfigurations() returns true while the old
        // activity is torn down, as in a real configuration change.
        ReflectionHelpers.setField(Activity.class, old, "mChangingConfigurations", true);
        controller.pause().saveInstanceState(state).stop();
        // Called before destroy, while the old activity still holds what it passes on; the result
        // is what the new activity gets as its last non-configuration instance.
        Object retained = ReflectionHelpers.callInstanceMethod(Activity.class, old,
                "retainNonConfigurationInstances");
        controller.destroy();
        ActivityController<AppLoadingActivity> fresh =
                Robolectric.buildActivity(AppLoadingActivity.class, old.getIntent());
        // The controller's non-public attach is what lets the new activity see the saved state,
        // the retained object and the old configuration.
        ReflectionHelpers.callInstanceMethod(fresh, "attach",
                ClassParameter.from(Bundle.class, state),
                ClassParameter.from(Object.class, retained),
                ClassParameter.from(Configuration.class, old.getResources().getConfiguration()));
        fresh.create(state).start().restoreInstanceState(state).postCreate(state).resume()
                .visible();
        Clones.frame();
        fresh.windowFocusChanged(true);
        Clones.frame();
        return fresh.get();
    }

    @Test
    public void aRecreatedScreenKeepsTheAttemptsFlowAndDelay() {
        Clones.startDelay(1000);
        ActivityController<AppLoadingActivity> controller =
                Clones.open(Clones.add("com.example.photos", "Photos", 1, true));
        assertTrue(Clones.runUntil(() -> controller.get().launchInProgress));

        AppLoadingActivity screen = recreate(controller);

        assertTrue(Clones.runUntil(() -> screen.launchInProgress));
        // The full 1000 ms configured by startDelay must still be pending after recreation, so the
        // screen finishes only once that time has passed.
        assertEquals(1000, screen.pendingDelay);
        // One launch counted for package and user 0 means the recreation did not count it a second
        // time.
        assertEquals(1, PrefsUtil.getInt(app,
                "app_start_paywall_launch_count_com.example.photos_0", 0));
        Clones.pass(1000);
        assertTrue(Clones.runUntil(screen::isFinishing));
    }

    @Test
    public void aStartHandedOverIsNotStartedAgain() {
        CloneInfo clone = Clones.add("com.example.stuck", "Stuck", 1, false);
        ActivityController<AppLoadingActivity> controller = Clones.open(clone);
        assertTrue(Clones.runUntil(() -> controller.get().launchDispatched));
        String attempt = controller.get().attemptId;

        AppLoadingActivity screen = recreate(controller);
        Clones.pass(100);

        assertEquals(attempt, screen.attemptId);
        assertEquals(2, CloneManager.get(app).getClone(0, clone.packageName)
                .getStartCount().intValue());
        // After 100 ms the new screen must still be waiting, because the handed-over attempt has
        // not been reported.
        assertFalse(screen.isFinishing());
        // Reports the original attempt id, as the clone process would; only then may the recreated
        // screen finish.
        LaunchChecker.reportLaunched(app, clone.packageName, 0, attempt);
        assertTrue(Clones.runUntil(screen::isFinishing));
    }
}
