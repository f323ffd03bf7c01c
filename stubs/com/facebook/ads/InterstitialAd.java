/*
 * Stand-in for the Facebook Audience Network SDK (not served here): every request is filled with
 * a plain placeholder ad, nothing is fetched.
 */
package com.facebook.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-screen dialog that says "Ad" with a Close button.
 */
public class InterstitialAd extends PlaceholderAd {
    private Dialog dialog;

    /**
     * Both arguments are ignored here, while the SDK's InterstitialAd uses the placement ID to
     * request a real ad.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void show(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        Button close = new Button(activity);
        close.setText("Close");
        close.setId(android.R.id.closeButton);
        layout.addView(label);
        layout.addView(close);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener instanceof InterstitialAdListener) {
                ((InterstitialAdListener) listener).onInterstitialDismissed(this);
            }
        });
        dialog.show();
        if (listener instanceof InterstitialAdListener) {
            ((InterstitialAdListener) listener).onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
