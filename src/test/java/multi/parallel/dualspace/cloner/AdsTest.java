/*
 * Robolectric tests of the loading screen's start ads, driven through Clones. Each test resets
 * static state, sets remote config keys and prefs, opens the screen for one clone, then runs the
 * main looper until a condition holds. They cover the interstitial and native ads on the screen,
 * the media view's ratio, and preloading. They also cover the static rules that decide whether an
 * ad is due (install ramp, frequency, package filter, first clone start), and starts where no ad
 * may load at all.
 */
package multi.parallel.dualspace.cloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.telmeno.ad.adapters.RatioFacebookMediaView;

import io.AdSlotLoader;
import io.PrefsUtil;

import multi.parallel.dualspace.cloner.components.ui.AppLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String PKG = "com.example.chat";
    /**
     * One hour in milliseconds, used to back-date install and last-shown times.
     */
    private static final long HOUR = 3600_000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Clones.reset();
    }

    /**
     * startCount is the clone's stored start count; 0 makes a cold start, which gets no ads.
     */
    private ActivityController<AppLoadingActivity> open(int startCount) {
        return Clones.open(Clones.add(PKG, "Chat", startCount, true));
    }

    /**
     * The next activity started on the app belongs to the clone's package, meaning the start went
     * on.
     */
    private void assertEngineStarted() {
        assertEquals(PKG, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theStartInterstitialShowsAndItsCloseGoesOnWithTheStart() {
        Clones.config("slot_app_start_interstitial", "fb_interstitial");
        AppLoadingActivity screen = open(1).get();

        assertTrue(Clones.runUntil(() -> screen.adShowing));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Showing the interstitial records its time under app_start_last.
        assertTrue(PrefsUtil.getLong(app, "app_start_last", 0) > 0);
        // While the ad is up, the clone launch is held back.
        assertFalse(screen.launchDispatched);
        ad.findViewById(android.R.id.closeButton).performClick();

        // Closing the ad lets the start go on, so the screen finishes and the clone is started.
        assertTrue(Clones.runUntil(screen::isFinishing));
        assertFalse(ad.isShowing());
        assertEngineStarted();
    }

    @Test
    public void theNativeAdShowsOnTheScreenAndAClickLeavesUntilItsReturn() {
        Clones.config("slot_loading_native", "fb_native");
        // A 1000 ms start delay keeps the screen up long enough for the native ad to load.
        Clones.startDelay(1000);
        ActivityController<AppLoadingActivity> controller = open(1);
        AppLoadingActivity screen = controller.get();

        assertTrue(Clones.runUntil(() -> screen.adContainer.getChildCount() == 1
                && PrefsUtil.getLong(app, "app_start_last_native", 0) > 0));
        ViewGroup ad = (ViewGroup) screen.adContainer.getChildAt(0);
        assertTrue(ad.getChildAt(1) instanceof RatioFacebookMediaView);
        assertTrue(screen.longDelay);
        // A click sets retryPending; pausing and resuming, as when the user comes back from the
        // ad, clears it.
        ad.performClick();
        assertTrue(screen.retryPending);
        controller.pause().resume();

        assertFalse(screen.retryPending);
        // Once the delay passes, the start goes on and the screen finishes.
        Clones.pass(1000);
        assertTrue(Clones.runUntil(screen::isFinishing));
    }

    @Test
    public void theMediaViewKeepsTheRatio() {
        RatioFacebookMediaView media = new RatioFacebookMediaView(app);
        // Width is fixed at 1080 px and height left free, so the view derives the height from its
        // ratio: 1080 gives 565, about 1.91 to 1.
        media.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(565, media.getMeasuredHeight());
    }

    @Test
    public void preloadingFillsBothSlotsWhenDue() {
        Clones.config("slot_loading_native", "fb_native");
        Clones.config("slot_app_start_interstitial", "fb_interstitial");
        // Both last-shown times are an hour back, so both slots count as due.
        PrefsUtil.putLong(app, "app_start_last", System.currentTimeMillis() - HOUR);
        PrefsUtil.putLong(app, "app_start_last_native", System.currentTimeMillis() - HOUR);

        AppLoadingActivity.preloadSlots(app);

        assertTrue(Clones.runUntil(() ->
                AdSlotLoader.get(app, "slot_loading_native").getAd() != null
                && AdSlotLoader.get(app, "slot_app_start_interstitial").getAd() != null));
    }

    @Test
    public void theInterstitialWaitsTheRampThenTheFrequencyWithALookAhead() {
        PackageInfo self = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Installed an hour ago with a two-hour ramp, the app is still inside the ramp, so no
        // interstitial; installed three hours ago, it is allowed.
        self.firstInstallTime = System.currentTimeMillis() - HOUR;
        Clones.config("slot_app_start_interstitial_ramp_hour", 2);
        Clones.config("slot_app_start_interstitial_freq_hour", 2);
        assertFalse(AppLoadingActivity.shouldShowInterstitial(PKG, 0, PKG + "_0", false));
        self.firstInstallTime = System.currentTimeMillis() - 3 * HOUR;
        assertTrue(AppLoadingActivity.shouldShowInterstitial(PKG, 0, PKG + "_0", false));

        // Last shown 110 minutes ago with a two-hour frequency: 110 is under 120, so none is due.
        PrefsUtil.putLong(app, "app_start_last", System.currentTimeMillis() - 110 * 60_000L);
        assertFalse(AppLoadingActivity.shouldShowInterstitial(PKG, 0, PKG + "_0", false));
        // With no package, user -1 and the last argument true, it still answers true at the same
        // times.
        assertTrue(AppLoadingActivity.shouldShowInterstitial(null, -1, null, true));
    }

    @Test
    public void filteredPackagesGetNoStartAds() {
        // The filter lists packages split by a colon. A listed package gets neither ad type; an
        // unlisted one still gets a native ad.
        Clones.config("slot_app_start_filter", "com.example.bank:" + PKG);
        assertFalse(AppLoadingActivity.shouldShowInterstitial(PKG, 0, PKG + "_0", false));
        assertFalse(AppLoadingActivity.shouldShowNativeAd(PKG, false));
        assertTrue(AppLoadingActivity.shouldShowNativeAd("com.example.maps", false));
    }

    @Test
    public void noFullScreenAdBeforeTheCloneFirstStarted() {
        Clones.config("avoid_full_ads_first_clone_start", true);
        // A recorded first start without a foreground success blocks the interstitial; once the
        // success flag is stored, it is allowed.
        PrefsUtil.putLong(app, PKG + "_0_first_start", System.currentTimeMillis());
        assertFalse(AppLoadingActivity.shouldShowInterstitial(PKG, 0, PKG + "_0", false));
        PrefsUtil.putBoolean(app, "clone_launch_foreground_success_" + PKG + "_0", true);
        assertTrue(AppLoadingActivity.shouldShowInterstitial(PKG, 0, PKG + "_0", false));
    }

    private void assertNoAdBeforeTheStart(AppLoadingActivity screen) {
        // Waits until the start was dispatched or the paywall covers the screen, then gives 100 ms
        // for any late ad.
        assertTrue(Clones.runUntil(() -> screen.launchDispatched || screen.paywallShowing));
        Clones.pass(100);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, screen.adContainer.getChildCount());
        // No slot loader was even created.
        assertTrue(AdSlotLoader.loaders.isEmpty());
    }

    @Test
    public void aColdStartOrADuePaywallGetsNoAds() {
        Clones.config("slot_loading_native", "fb_native");
        Clones.config("slot_app_start_interstitial", "fb_interstitial");
        // Start count 0 is a cold start.
        assertNoAdBeforeTheStart(open(0).get());

        Clones.reset();
        Clones.config("slot_loading_native", "fb_native");
        Clones.config("slot_app_start_interstitial", "fb_interstitial");
        // With the paywall due on a warm start, ads are also kept back.
        Clones.config("conf_app_start_paywall_enabled", true);
        assertNoAdBeforeTheStart(Clones.open(Clones.add("com.example.news", "News", 1, true)).get());
    }

    @Test
    public void aDisabledSlotLetsTheStartGoOnAtOnce() {
        // No slot is configured, so nothing shows and the launch is dispatched without waiting.
        AppLoadingActivity screen = open(1).get();

        assertTrue(Clones.runUntil(() -> screen.launchDispatched));
        // The interstitial loader is still created even though its slot is off.
        assertNotNull(AdSlotLoader.loaders.get("slot_app_start_interstitial"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
