/*
 * Carries one shift list item, which is null until setShiftListItem is called.
 */
package com.renrirel.knownuggetssdk.bus.events;

import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;

public class ShiftSuccessEvent {
    private ShiftListItem shiftListItem;

    public ShiftListItem getShiftListItem() {
        return shiftListItem;
    }

    public void setShiftListItem(ShiftListItem shiftListItem) {
        this.shiftListItem = shiftListItem;
    }
}
