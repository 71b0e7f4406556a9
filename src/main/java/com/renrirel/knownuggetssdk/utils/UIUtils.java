package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Sizes of the screen and conversions from dp.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /** Pixels for a length in dp on the resources' display. */
    public static float dp2px(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int getScreenWidth(Activity activity) {
        return displayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return displayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics displayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
