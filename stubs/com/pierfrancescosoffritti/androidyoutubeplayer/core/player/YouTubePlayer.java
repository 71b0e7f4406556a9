// Stand-in for the android-youtube-player library (com.pierfrancescosoffritti.androidyoutubeplayer:core),
// which no registry here serves: the player's calls that the project makes, with no video engine behind them.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void seekTo(float time);
}
