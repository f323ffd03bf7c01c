/*
 * Exercises the soft paywall that the loading screen can show before starting a clone, with the
 * paywall switched on for every test. When the paywall is due, the screen opens VipActivity for a
 * result tagged app_start_soft. It also stores a show count and time in preferences and holds the
 * start until the result comes back. Closing the paywall lets the clone start without raising the
 * count again. Three cases must start without any paywall: the launch count not yet reached, the
 * interval not yet over, and a VIP user.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import io.PrefsUtil;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;
import multi.parallel.dualspace.cloner.components.ui.VipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private static final String PKG = "com.example.mail";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Clones.reset();
        // Every test starts with the paywall enabled, so each no-paywall case tests one other rule
        // on its own.
        Clones.config("conf_app_start_paywall_enabled", true);
    }

    private AppLoadingActivity open() {
        return Clones.open(Clones.add(PKG, "Mail", 2, true)).get();
    }

    @Test
    public void thePaywallComesBeforeTheStartOnce() {
        AppLoadingActivity screen = open();
        assertTrue(Clones.runUntil(() -> screen.paywallShowing));
        Intent paywall = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VipActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("app_start_soft", paywall.getStringExtra("from"));
        assertEquals(1, PrefsUtil.getInt(app, "app_start_paywall_show_count", 0));
        assertTrue(PrefsUtil.getLong(app, "app_start_paywall_time", 0) > 0);
        assertFalse(screen.launchDispatched);

        VipActivity vip = Robolectric.buildActivity(VipActivity.class, paywall).setup().get();
        vip.findViewById(R.id.btn_vip_close).performClick();
        assertTrue(vip.isFinishing());
        // The two activities are built separately, so the cancelled result is handed to the screen
        // explicitly.
        shadowOf(screen).receiveResult(paywall, Activity.RESULT_CANCELED, null);

        assertTrue(Clones.runUntil(screen::isFinishing));
        assertEquals(PKG, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, PrefsUtil.getInt(app, "app_start_paywall_show_count", 0));
    }

    private void assertStartsWithoutPaywall() {
        AppLoadingActivity screen = open();
        assertTrue(Clones.runUntil(() -> screen.launchDispatched));
        assertFalse(screen.paywallShowing);
        // Drains every started intent, since a VipActivity at any position would mean the paywall
        // was shown.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(VipActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void beforeTheLaunchCountThereIsNoPaywall() {
        Clones.config("conf_app_start_paywall_after_launch_count", 2);
        assertStartsWithoutPaywall();
    }

    @Test
    public void eachEarlierShowDoublesTheInterval() {
        // With the rule this test names, two earlier shows double 24 hours twice to 96, and 30
        // hours since the last show falls short of that, so no paywall is due.
        Clones.config("conf_app_start_paywall_interval_hour", 24);
        PrefsUtil.putInt(app, "app_start_paywall_show_count", 2);
        PrefsUtil.putLong(app, "app_start_paywall_time",
                System.currentTimeMillis() - 30 * 3600_000L);
        assertStartsWithoutPaywall();
    }

    @Test
    public void aVipNeverSeesIt() {
        // Marks the user as VIP by writing is_vip straight into the DoMultiple-pref preferences,
        // which the paywall check is expected to read.
        app.getSharedPreferences("DoMultiple-pref", Context.MODE_PRIVATE).edit()
                .putBoolean("is_vip", true).apply();
        assertStartsWithoutPaywall();
    }
}
