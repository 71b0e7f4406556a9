/*
 * Player states from unstarted through playing, paused, buffering, cued and ended, plus UNKNOWN.
 */
package player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlayerState {
    UNKNOWN,
    UNSTARTED,
    ENDED,
    PLAYING,
    PAUSED,
    BUFFERING,
    VIDEO_CUED;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
