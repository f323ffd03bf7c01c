/*
 * Stand-in for the Facebook Audience Network SDK (not served here): every request is filled with
 * a plain placeholder ad, nothing is fetched.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in's own base of the non-view ads: a load is filled at once, on the main thread.
 */
abstract class PlaceholderAd implements Ad {
    AdListener listener;

    @Override
    public void loadAd(AdListener adListener) {
        listener = adListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(PlaceholderAd.this);
                }
            }
        });
    }

    void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
