/*
 * Mutable holder for five boolean flags about a check-in or check-out attempt: direction, in
 * anyway, out anyway, retry and cancelled. The one-argument constructor sets only the direction.
 * The others change only through their setters.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class AttendanceGeoActivityEvent {

    /**
     * All five start false, so any flag the sender leaves unset reads as false.
     */
    private boolean isCheckIn = false, isCheckInAnyway = false, isCheckOutAnyway = false, isRetry = false, isCancelled = false;

    public AttendanceGeoActivityEvent() {
    }

    public AttendanceGeoActivityEvent(boolean isCheckIn) {
        this.isCheckIn = isCheckIn;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isCheckIn() {
        return isCheckIn;
    }

    public boolean isCheckInAnyway() {
        return isCheckInAnyway;
    }

    public boolean isCheckOutAnyway() {
        return isCheckOutAnyway;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public void setCheckIn(boolean checkIn) {
        isCheckIn = checkIn;
    }

    public void setCheckInAnyway(boolean checkInAnyway) {
        isCheckInAnyway = checkInAnyway;
    }

    public void setCheckOutAnyway(boolean checkOutAnyway) {
        isCheckOutAnyway = checkOutAnyway;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }
}
