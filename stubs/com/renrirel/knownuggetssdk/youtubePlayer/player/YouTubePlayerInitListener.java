// Stand-in for the SDK's copy of an older YouTube player library (youtubePlayer.player.*, missing
// whole): told once the view's player is made.
package com.renrirel.knownuggetssdk.youtubePlayer.player;

public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}
