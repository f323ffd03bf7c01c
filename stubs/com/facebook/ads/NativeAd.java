/*
 * Stand-in for the Facebook Audience Network SDK (not served here): every request is filled with
 * a plain placeholder ad, nothing is fetched.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * A native ad whose headline says it is a placeholder; a click opens its (empty) landing page.
 */
public class NativeAd extends PlaceholderAd {
    public NativeAd(Context context, String placementId) {
    }

    public String getAdHeadline() {
        return "Sponsored: placeholder ad";
    }

    /**
     * Counts the impression and makes view clickable.
     */
    public void registerViewForInteraction(View view, MediaView mediaView) {
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
            Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"));
            landing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                v.getContext().startActivity(landing);
            } catch (RuntimeException e) {
                // no browser on this device
            }
        });
        post(() -> {
            if (listener != null) {
                listener.onLoggingImpression(this);
            }
        });
    }
}
