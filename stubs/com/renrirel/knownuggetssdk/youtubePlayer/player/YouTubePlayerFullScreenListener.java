// Stand-in for the SDK's copy of an older YouTube player library (youtubePlayer.player.*, missing
// whole): told when the player goes full screen and back.
package com.renrirel.knownuggetssdk.youtubePlayer.player;

public interface YouTubePlayerFullScreenListener {
    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
