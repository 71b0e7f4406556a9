// Stand-in for the SDK's copy of an older YouTube player library (its ui interface, missing): what a
// player's controls offer, as KnowDefaultPlayerUIController implements it.
package com.renrirel.knownuggetssdk.youtubePlayer.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.renrirel.knownuggetssdk.youtubePlayer.ui.menu.YouTubePlayerMenu;

public interface PlayerUIController {
    void setVideoTitle(String title);

    void setPdfAttachment();

    void showYouTubeButton(boolean show);

    void showMenuButton(boolean show);

    void showUI(boolean show);

    void showVideoTitle(boolean show);

    void showSeekBar(boolean show);

    void showBufferingProgress(boolean show);

    void showPlayPauseButton(boolean show);

    void showCurrentTime(boolean show);

    void showDuration(boolean show);

    void showFullscreenButton(boolean show);

    void enableLiveVideoUI(boolean show);

    void setCustomFullScreenButtonClickListener(View.OnClickListener listener);

    void setCustomMenuButtonClickListener(View.OnClickListener listener);

    void setMenu(YouTubePlayerMenu menu);

    YouTubePlayerMenu getMenu();

    void addView(View view);

    void removeView(View view);

    void setCustomAction1(Drawable icon, View.OnClickListener listener);

    void showCustomAction1(boolean show);

    void setCustomAction2(Drawable icon, View.OnClickListener listener);

    void showCustomAction2(boolean show);
}
