package multi.parallel.dualspace.cloner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.CloneInfo;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric (not part of the test run): stores the clone given by
 * -Dclone.package and -Dclone.name, puts that package on the host with a launcher activity, opens
 * the loading screen for it and prints what the screen shows and how the start ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoadingScreen {
    @Test
    public void start() {
        Clones.reset();
        String pkg = System.getProperty("clone.package", "com.example.notes");
        String name = System.getProperty("clone.name", "Notes");
        CloneInfo clone = Clones.add(pkg, name, 1, true);
        AppLoadingActivity screen = Clones.open(clone).get();
        boolean finished = Clones.runUntil(screen::isFinishing);
        System.out.println("Loading screen shows: " + screen.launchTipsView.getText());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Engine started: " + (started == null ? "nothing" : started.getComponent()));
        System.out.println(finished ? "The clone reported its start; the loading screen finished."
                : "The loading screen is still waiting.");
    }
}
