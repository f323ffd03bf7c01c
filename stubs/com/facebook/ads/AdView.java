/*
 * Stand-in for the Facebook Audience Network SDK (not served here): every request is filled with
 * a plain placeholder ad, nothing is fetched.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner: a 50 dp strip that says "Ad".
 */
public class AdView extends TextView implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void loadAd(AdListener adListener) {
        listener = adListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoaded(this);
                listener.onLoggingImpression(this);
            }
        });
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
