/*
 * Playback speeds from 0.25 to 2 times in quarter steps, plus UNKNOWN; entries holds the constants
 * in declaration order.
 */
package player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlaybackRate {
    UNKNOWN,
    RATE_0_25,
    RATE_0_5,
    RATE_0_75,
    RATE_1,
    RATE_1_25,
    RATE_1_5,
    RATE_1_75,
    RATE_2;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
