// Stand-in for the android-youtube-player library (com.pierfrancescosoffritti.androidyoutubeplayer:core),
// which no registry here serves: the player's states and the value types its listener is handed.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public final class PlayerConstants {
    private PlayerConstants() {
    }

    public enum PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

    /**
     * These three enums hold only UNKNOWN here, while the library names each quality, rate and
     * error.
     */
    public enum PlaybackQuality { UNKNOWN }

    public enum PlaybackRate { UNKNOWN }

    public enum PlayerError { UNKNOWN }
}
