/*
 * Wraps one Facebook Audience Network ad as an AdInstance. create picks the SDK ad class from the
 * slot's type string, and load starts it with this object as the SDK listener. SDK callbacks are
 * then forwarded to the instance's AdListener. Interstitials go through show, while native and
 * banner ads go through showIn. Interstitial display and dismissal also flip the shared
 * SharePolicy onScreen flag.
 */
package com.telmeno.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;

import io.AdInstance;
import io.AdSize;
import io.AdSlotLoader;

/**
 * Facebook Audience Network ads of the three types a slot may list: "fb_native", "fb_banner" and
 * "fb_interstitial". The slot's name is the placement id.
 */
public final class FacebookAd extends AdInstance implements InterstitialAdListener {
    public static final String NATIVE = "fb_native";
    public static final String BANNER = "fb_banner";
    public static final String INTERSTITIAL = "fb_interstitial";

    private final String type;
    private final Ad ad;

    private FacebookAd(String type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    /**
     * Any type other than NATIVE or BANNER, including null or an unknown string, yields an
     * InterstitialAd.
     */
    public static FacebookAd create(Context context, String type, String placementId) {
        Ad ad;
        if (NATIVE.equals(type)) {
            ad = new NativeAd(context, placementId);
        } else if (BANNER.equals(type)) {
            ad = new AdView(context, placementId);
        } else {
            ad = new InterstitialAd(context, placementId);
        }
        return new FacebookAd(type, ad);
    }

    public void load() {
        ad.loadAd(this);
    }

    @Override
    public String getAdType() {
        return type;
    }

    @Override
    public void show(Activity activity) {
        // A native or banner instance fails here, before it is taken out of its slot.
        if (!(ad instanceof InterstitialAd)) {
            throw new IllegalStateException(type + " is not a full-screen ad");
        }
        taken();
        ((InterstitialAd) ad).show(activity);
    }

    @Override
    public void showIn(ViewGroup container, AdSize size) {
        // Clears the slot's ready reference first, so the same ad is not handed out again.
        taken();
        View view;
        // A native ad has no view of its own. A vertical layout with the headline and a media view
        // is built and registered with the SDK for interaction, whereas a banner's AdView is used
        // as it is.
        if (ad instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) ad;
            LinearLayout layout = new LinearLayout(container.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(container.getContext());
            title.setText(nativeAd.getAdHeadline());
            RatioFacebookMediaView media = new RatioFacebookMediaView(container.getContext());
            layout.addView(title);
            layout.addView(media);
            nativeAd.registerViewForInteraction(layout, media);
            view = layout;
        } else {
            view = (View) ad;
        }
        // size is in dp. For example, a width of 320 at density 2.0 gives a 640 px wide view, and
        // the height wraps its content.
        float density = container.getResources().getDisplayMetrics().density;
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams((int) (size.width * density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void destroy() {
        // With the listener dropped first, the null checks below ignore any SDK callback that
        // arrives after destroy.
        listener = null;
        ad.destroy();
    }

    @Override
    public void onAdLoaded(Ad loaded) {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    @Override
    public void onError(Ad failed, AdError error) {
        if (listener != null) {
            listener.onError(error.getErrorMessage());
        }
    }

    @Override
    public void onAdClicked(Ad clicked) {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    @Override
    public void onLoggingImpression(Ad shown) {
        if (listener != null) {
            listener.onAdImpression(this);
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad shown) {
        AdSlotLoader.sharePolicy.onScreen = true;
    }

    @Override
    public void onInterstitialDismissed(Ad closed) {
        AdSlotLoader.sharePolicy.onScreen = false;
        if (listener != null) {
            listener.onAdClosed(this);
        }
    }
}
