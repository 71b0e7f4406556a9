// Stand-in for the SDK's copy of an older YouTube player library (youtubePlayer.player.*, missing
// whole): the callbacks a player hands its events to, as KnowDefaultPlayerUIController implements them.
// States are the IFrame API's numbers (-1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued).
package com.renrirel.knownuggetssdk.youtubePlayer.player;

public interface YouTubePlayerListener {
    void onReady();

    void onStateChange(int state);

    void onPlaybackQualityChange(String playbackQuality);

    void onPlaybackRateChange(String playbackRate);

    void onError(int error);

    void onApiChange();

    void onCurrentSecond(float second);

    void onVideoDuration(float duration);

    void onVideoLoadedFraction(float loadedFraction);

    void onVideoId(String videoId);
}
