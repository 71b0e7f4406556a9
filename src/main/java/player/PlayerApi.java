/*
 * Controls a video player: loading or cueing a video by id at a start time in seconds, playing,
 * pausing, seeking, and adding or removing listeners, which return a boolean.
 */
package player;

import listener.PlayerListener;

public interface PlayerApi {
    void seekTo(float seconds);

    boolean addListener(PlayerListener youTubePlayerListener);

    boolean removeListener(PlayerListener youTubePlayerListener);

    void cueVideo(String videoId, float startSeconds);

    void loadVideo(String videoId, float startSeconds);

    void pause();

    void play();
}
