/*
 * Robolectric tests of what happens when a clone never reports that it started. After the wait,
 * the loading screen opens the failure screen with package, user, reason and attempt id, counts
 * the timeout and logs it. The tests then drive that screen: keep waiting, a zero continue time,
 * the hold running out, an end broadcast for another attempt, and a late success report.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import io.CloneInfo;
import io.LaunchChecker;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;
import multi.parallel.dualspace.cloner.components.ui.CloneLaunchFailureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchFailureTest {
    private static final String PKG = "com.example.stuck";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppLoadingActivity screen;

    @Before
    public void setUp() {
        Clones.reset();
        // no launcher activity: the engine cannot start it, so it never reports
        CloneInfo clone = Clones.add(PKG, "Stuck", 1, false);
        screen = Clones.open(clone).get();
        // Each test starts after the launch was dispatched, so the timeout clock is running.
        assertTrue(Clones.runUntil(() -> screen.launchDispatched));
    }

    private Intent timeout() {
        // Eight seconds of looper time passes the wait for a report; the started activity is the
        // failure screen.
        Clones.pass(8000);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Timeouts are counted per package in the app's shared preferences.
     */
    private int timeoutCount() {
        return app.getSharedPreferences("DoMultiple-pref", Context.MODE_PRIVATE)
                .getInt("clone_launch_timeout_count_" + PKG, 0);
    }

    private CloneLaunchFailureActivity failureScreen(Intent intent) {
        return Robolectric.buildActivity(CloneLaunchFailureActivity.class, intent).setup().get();
    }

    @Test
    public void noReportInTimeOpensTheFailureScreen() {
        Intent failure = timeout();

        assertEquals(CloneLaunchFailureActivity.class.getName(), failure.getComponent().getClassName());
        assertEquals(PKG, failure.getStringExtra("extra_clone_launch_failure_package"));
        assertEquals(0, failure.getIntExtra("extra_clone_launch_failure_user_id", -1));
        assertEquals("timeout", failure.getStringExtra("extra_clone_launch_failure_reason"));
        assertEquals(screen.attemptId, failure.getStringExtra("extra_clone_launch_attempt_id"));
        assertEquals(1, timeoutCount());
        // The timeout is logged as an exception with the message clone_launch_timeout.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log ->
                log.throwable != null && "clone_launch_timeout".equals(log.throwable.getMessage())));
        // The loading screen stays open behind the failure screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void keepWaitingHoldsTheScreenAndASecondTimeoutIsAWaitTimeoutNotCounted() {
        CloneLaunchFailureActivity failure = failureScreen(timeout());

        failure.findViewById(R.id.btn_keep_waiting).performClick();
        // After keep waiting, 7000 ms bring no new failure screen, and the failure screen stays
        // up.
        Clones.pass(7000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(failure.isFinishing());
        // The next timeout is reported as wait_timeout and does not raise the count.
        Intent again = timeout();

        assertEquals("wait_timeout", again.getStringExtra("extra_clone_launch_failure_reason"));
        assertEquals(1, timeoutCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void keepWaitingWithNoContinueTimeEndsTheStart() {
        // A continue time of 0 leaves nothing to wait for, so keep waiting ends the start.
        Clones.config("clone_continue_timeout_ms", 0);
        CloneLaunchFailureActivity failure = failureScreen(timeout());

        failure.findViewById(R.id.btn_keep_waiting).performClick();

        assertTrue(Clones.runUntil(screen::isFinishing));
    }

    @Test
    public void closeOrTheHoldRunningOutEndsTheStart() {
        CloneLaunchFailureActivity failure = failureScreen(timeout());

        // Ten seconds with no answer outlast the hold: the failure screen ends the start and the
        // loading screen finishes.
        Clones.pass(10000);

        assertTrue(failure.isFinishing());
        assertTrue(Clones.runUntil(screen::isFinishing));
    }

    @Test
    public void anEndForAnotherAttemptIsIgnored() {
        Intent failure = timeout();
        // Same extras but a different attempt id, so the loading screen must ignore it.
        Intent end = new Intent("multi.parallel.dualspace.cloner.action.END_CLONE_LAUNCH")
                .setPackage(app.getPackageName())
                .putExtras(failure)
                .putExtra("extra_clone_launch_attempt_id", "another");

        app.sendBroadcast(end);
        Clones.pass(100);

        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLateSuccessDismissesTheFailureScreen() {
        CloneLaunchFailureActivity failure = failureScreen(timeout());

        // A success for this attempt dismisses the failure screen and closes the loading screen.
        LaunchChecker.reportLaunched(app, PKG, 0, screen.attemptId);

        assertTrue(Clones.runUntil(failure::isFinishing));
        assertTrue(screen.isFinishing());
    }
}
