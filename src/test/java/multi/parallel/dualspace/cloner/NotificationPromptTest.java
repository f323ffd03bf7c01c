/*
 * Checks under Robolectric how the loading screen asks for POST_NOTIFICATIONS before starting a
 * clone. A clone that declares the permission gets one request. A denial still lets the screen
 * start the clone's package and finish. After that first answer, a second clone that also declares
 * the permission starts without being asked, and a clone that declares nothing is never asked.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationPromptTest {
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

    @Before
    public void setUp() {
        Clones.reset();
    }

    /**
     * Registers a clone whose package and display name are both pkg, with the given declared
     * permissions, and returns the loading screen opened for it.
     */
    private AppLoadingActivity open(String pkg, String... permissions) {
        return Clones.open(Clones.add(pkg, pkg, 1, true, permissions)).get();
    }

    /**
     * Waits until the screen has handed the start over, then requires that this screen never made
     * any permission request.
     */
    private void assertStartsUnasked(AppLoadingActivity screen) {
        assertTrue(Clones.runUntil(() -> screen.launchDispatched));
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void theCloneAsksOnceAndADenialStillStartsIt() {
        AppLoadingActivity screen = open("com.example.talk", NOTIFY);

        assertTrue(Clones.runUntil(() -> screen.notificationRequested));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(4201, request.requestCode);
        assertArrayEquals(new String[]{NOTIFY}, request.requestedPermissions);
        // Feeds the denial back the way the system would, with the same request code and
        // permissions; the start must go on regardless.
        screen.onRequestPermissionsResult(4201, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(Clones.runUntil(screen::isFinishing));
        assertEquals("com.example.talk", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getPackageName());

        assertStartsUnasked(open("com.example.call", NOTIFY));
    }

    @Test
    public void aCloneThatDoesNotWantNotificationsIsNotAsked() {
        assertStartsUnasked(open("com.example.calc"));
    }
}
