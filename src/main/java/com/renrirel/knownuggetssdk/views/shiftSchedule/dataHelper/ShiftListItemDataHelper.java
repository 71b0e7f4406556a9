/*
 * Reads the break length from a shift's property map, returning 0 when the map is null, the
 * "breakDuration" entry is missing, or the entry isn't a Long.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.dataHelper;

import java.util.HashMap;

public class ShiftListItemDataHelper {

    public static long getBreakTime(HashMap<String,Object> map) {
        if(map == null){
            return 0;
        }
        if(map.get("breakDuration") == null){
            return 0;
        }
        if(map.get("breakDuration") instanceof Long){
            return (long) map.get("breakDuration");
        }
        return 0;
    }
}
