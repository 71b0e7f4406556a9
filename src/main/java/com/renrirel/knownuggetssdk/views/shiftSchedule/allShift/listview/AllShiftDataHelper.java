/*
 * Holds no state or behavior, only a public no-argument constructor.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.listview;

public class AllShiftDataHelper {


    public AllShiftDataHelper() {
    }
}
