/*
 * Abstract base class with no members, so it defines no behavior.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.detailview;

public abstract class AllShiftDetailBase {
}
