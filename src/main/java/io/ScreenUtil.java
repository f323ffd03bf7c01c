/*
 * Reads the display width in pixels, and converts pixels to dp with rounding.
 */
package io;

import android.content.Context;

/**
 * Screen measures.
 */
public final class ScreenUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int pxToDp(Context context, int px) {
        // Adding 0.5 before the cast rounds the result: 301 px at density 2 gives 150.5 + 0.5,
        // which becomes 151.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
