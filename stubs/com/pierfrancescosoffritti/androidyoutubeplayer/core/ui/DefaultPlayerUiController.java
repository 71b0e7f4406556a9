// Stand-in for the android-youtube-player library (com.pierfrancescosoffritti.androidyoutubeplayer:core),
// which no registry here serves: the player's own controls, reduced to a bar whose parts can be hidden.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class DefaultPlayerUiController {

    private final LinearLayout rootView;
    private final View fullscreenButton;
    private final View youTubeButton;
    private final View currentTime;
    private final View duration;
    private final View menuButton;
    private final View videoTitle;

    /**
     * youTubePlayer is never used: the library's controller listens to the player and drives it
     * from its buttons, but this one only builds a bar of blank parts that draw nothing.
     */
    public DefaultPlayerUiController(YouTubePlayerView youTubePlayerView, YouTubePlayer youTubePlayer) {
        rootView = new LinearLayout(youTubePlayerView.getContext());
        fullscreenButton = part();
        youTubeButton = part();
        currentTime = part();
        duration = part();
        menuButton = part();
        videoTitle = part();
    }

    private View part() {
        View view = new View(rootView.getContext());
        rootView.addView(view);
        return view;
    }

    private DefaultPlayerUiController show(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public DefaultPlayerUiController showFullscreenButton(boolean show) {
        return show(fullscreenButton, show);
    }

    public DefaultPlayerUiController showYouTubeButton(boolean show) {
        return show(youTubeButton, show);
    }

    public DefaultPlayerUiController showCurrentTime(boolean show) {
        return show(currentTime, show);
    }

    public DefaultPlayerUiController showDuration(boolean show) {
        return show(duration, show);
    }

    public DefaultPlayerUiController showMenuButton(boolean show) {
        return show(menuButton, show);
    }

    public DefaultPlayerUiController showVideoTitle(boolean show) {
        return show(videoTitle, show);
    }

    public View getRootView() {
        return rootView;
    }
}
