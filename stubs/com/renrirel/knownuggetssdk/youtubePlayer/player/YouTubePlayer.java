// Stand-in for the SDK's copy of an older YouTube player library (youtubePlayer.player.*, missing
// whole; no registry here serves it): the player calls that the project makes, no video engine behind them.
package com.renrirel.knownuggetssdk.youtubePlayer.player;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void cueVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void seekTo(float time);

    boolean addListener(YouTubePlayerListener listener);
}
