/*
 * Robolectric tests of a start request that reaches the loading screen while it is already
 * handling a clone. A request for a different clone is handed to the live screen, which restarts
 * with it and starts only that clone. The same clone again changes nothing. While the paywall is
 * up, the request is kept as pendingIntent and taken over once the paywall returns.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import io.CloneInfo;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnotherCloneRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloneInfo maps;
    private CloneInfo music;

    @Before
    public void setUp() {
        Clones.reset();
        // A 1000 ms start delay keeps each start in progress long enough to send a second request.
        Clones.startDelay(1000);
        maps = Clones.add("com.example.maps", "Maps", 1, true);
        music = Clones.add("com.example.music", "Music", 1, true);
    }

    /**
     * Builds the intent the loading screen reads, carrying the package name and user id.
     */
    private Intent startOf(CloneInfo clone) {
        return new Intent(app, AppLoadingActivity.class)
                .putExtra("app_packagename", clone.packageName)
                .putExtra("app_userid", clone.getUserId());
    }

    /**
     * The package of the next clone the engine started, skipping other screens.
     */
    private String nextStartedClone() {
        // Drains started activities in order, skipping any whose package is not a test clone.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getPackageName().startsWith("com.example.")) {
                return next.getComponent().getPackageName();
            }
        }
        return null;
    }

    @Test
    public void aStartForAnotherCloneIsHandedToTheLiveScreen() {
        AppLoadingActivity screen = Clones.open(maps).get();
        assertTrue(Clones.runUntil(() -> screen.launchInProgress));

        // The second screen finishes at once after handing its request over.
        AppLoadingActivity second =
                Robolectric.buildActivity(AppLoadingActivity.class, startOf(music)).setup().get();

        assertTrue(second.isFinishing());
        // The live screen now holds the music clone instead of maps.
        assertEquals("com.example.music", screen.cloneInfo.packageName);
        assertTrue(Clones.runUntil(() -> screen.launchInProgress));
        Clones.pass(1000);
        assertTrue(Clones.runUntil(screen::isFinishing));
        assertEquals("com.example.music", nextStartedClone());
        // Only music was started; the replaced maps start never ran.
        assertNull(nextStartedClone());
    }

    @Test
    public void theSameCloneAgainIsIgnored() {
        AppLoadingActivity screen = Clones.open(maps).get();
        assertTrue(Clones.runUntil(() -> screen.launchInProgress));
        int seq = screen.launchSeq;

        // An unchanged launch sequence and an empty pendingIntent show the duplicate was dropped.
        Robolectric.buildActivity(AppLoadingActivity.class, startOf(maps)).setup();

        assertNull(screen.pendingIntent);
        assertEquals(seq, screen.launchSeq);
    }

    @Test
    public void aRequestWaitsWhileThePaywallCoversTheScreen() {
        Clones.config("conf_app_start_paywall_enabled", true);
        Clones.config("conf_app_start_paywall_interval_hour", 24);
        ActivityController<AppLoadingActivity> controller = Clones.open(maps);
        AppLoadingActivity screen = controller.get();
        assertTrue(Clones.runUntil(() -> screen.paywallShowing));

        // Delivered while the paywall is showing, the request waits and the clone stays maps.
        controller.newIntent(startOf(music));

        assertNotNull(screen.pendingIntent);
        assertEquals("com.example.maps", screen.cloneInfo.packageName);
        // Cancelling the paywall result releases the waiting request.
        Intent paywall = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(paywall, Activity.RESULT_CANCELED, null);
        assertEquals("com.example.music", screen.cloneInfo.packageName);
        assertFalse(screen.paywallShowing);
        assertTrue(Clones.runUntil(() -> screen.launchInProgress));
        Clones.pass(1000);
        assertTrue(Clones.runUntil(screen::isFinishing));
        assertEquals("com.example.music", nextStartedClone());
    }
}
