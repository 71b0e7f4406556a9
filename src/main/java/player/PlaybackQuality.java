/*
 * Playback quality levels a player can report, from SMALL to HIGH_RES, plus UNKNOWN and DEFAULT;
 * entries holds the constants in declaration order.
 */
package player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlaybackQuality {
    UNKNOWN,
    SMALL,
    MEDIUM,
    LARGE,
    HD720,
    HD1080,
    HIGH_RES,
    DEFAULT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
