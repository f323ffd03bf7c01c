/*
 * Covers both ends of opening a clone from its loading screen. A stored clone gets a tip naming it
 * and is started by package, a dismiss-failure broadcast goes out, and the screen finishes once
 * the start is reported. An intent for a package with no stored clone shows the invalid-shortcut
 * toast and finishes at once.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.CloneInfo;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenCloneTest {
    @Before
    public void setUp() {
        Clones.reset();
    }

    @Test
    public void opensTheCloneAndFinishesOnItsReport() {
        CloneInfo clone = Clones.add("com.example.notes", "Notes", 3, true);
        AppLoadingActivity screen = Clones.open(clone).get();

        assertTrue(Clones.runUntil(screen::isFinishing));
        assertEquals("Starting Notes…", screen.launchTipsView.getText().toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.notes", started.getComponent().getPackageName());
        // Only the action's suffix is matched, so the test holds whatever prefix the app puts
        // before DISMISS_CLONE_LAUNCH_FAILURE.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("DISMISS_CLONE_LAUNCH_FAILURE")));
    }

    @Test
    public void anUnknownCloneToastsAndFinishes() {
        // The intent is built by hand because no clone was added for this package, so the lookup
        // by the app_packagename extra finds nothing.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AppLoadingActivity.class)
                .putExtra("app_packagename", "com.example.gone");
        AppLoadingActivity screen =
                Robolectric.buildActivity(AppLoadingActivity.class, start).setup().get();

        assertEquals(screen.getString(R.string.toast_shortcut_invalid),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
