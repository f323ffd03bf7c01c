/*
 * Facebook ad media view whose height is always set from its width, divided by 1.91, whatever
 * height the parent offers.
 */
package com.telmeno.ad.adapters;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.ads.MediaView;

public class RatioFacebookMediaView extends MediaView {
public RatioFacebookMediaView(Context context) {
        super(context);
    }

    public RatioFacebookMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioFacebookMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passes through unchanged; the height becomes an exact size, truncated to
        // an int, so 382 px wide gives 200 px tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec)/1.91f), MeasureSpec.EXACTLY));
    }

}
