/*
 * A single static helper that reads the resources' display metrics and keeps no state.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Screen measures for views that size their items to the screen. */
public class DisplayUtils {

    /** The width of the activity's display, in pixels. */
    public static int measure(Activity activity) {
        // Taken from the current configuration, so the value swaps with the height when the screen
        // rotates.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
