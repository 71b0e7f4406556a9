/*
 * Switches an activity into immersive full screen and hides or shows a fixed set of views along
 * with it. enterFullScreen sets the hide-navigation, fullscreen and sticky immersive flags on the
 * window's decor view and sets each view to GONE. exitFullScreen resets the flags to layout-stable
 * alone and makes every view VISIBLE, whatever its visibility was before entering.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.utils;

import android.app.Activity;
import android.view.View;

public class FullScreenManager {

    private Activity activity;
    private View[] views;

    public FullScreenManager(Activity activity, View ... views) {
        this.activity = activity;
        this.views = views;
    }

    private void applyFullScreenFlags(View decorView) {
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void clearFullScreenFlags(View decorView) {
        // This call replaces the whole flag value, so any other system UI flags set elsewhere are
        // dropped as well.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void enterFullScreen() {
        applyFullScreenFlags(activity.getWindow().getDecorView());
        for (View view: views) {
            view.setVisibility(View.GONE);
            view.invalidate();
        }
    }

    public void exitFullScreen() {
        clearFullScreenFlags(activity.getWindow().getDecorView());
        for (View view: views) {
            view.setVisibility(View.VISIBLE);
            view.invalidate();
        }
    }
}
