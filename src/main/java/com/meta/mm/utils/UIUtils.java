package com.meta.mm.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and unit conversion helpers.
 */
public class UIUtils {

    private UIUtils() {
    }

    public static int getScreenWidth(Context context) {
        return PhoneUtils.getScreenDisplayMetrics(context).widthPixels;
    }

    public static float dpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts pixels to scaled pixels, the unit TextView.setTextSize(float) takes.
     */
    public static float pixelToSp(float px, Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / metrics.scaledDensity;
    }
}
