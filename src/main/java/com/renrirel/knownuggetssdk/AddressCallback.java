package com.renrirel.knownuggetssdk;

import android.location.Location;

import attendance.AttendanceHelper;
import geocoding.AddressFetchListener;

/**
 * Saves the attendance event once geocoding ends, whether it succeeded or failed.
 */
class AddressCallback implements AddressFetchListener {
    final LastLocationCallback lastLocationCallback;
    final Location location;

    AddressCallback(LastLocationCallback lastLocationCallback2, Location location2) {
        this.lastLocationCallback = lastLocationCallback2;
        this.location = location2;
    }

    public void onAddressFetched(String str) {
        LastLocationCallback lastLocationCallback2 = this.lastLocationCallback;
        AttendanceHelper.saveAttendanceEvent(lastLocationCallback2.context, lastLocationCallback2.projectId, this.location, str, lastLocationCallback2.event);
    }

    public void onError(String str) {
        LastLocationCallback lastLocationCallback2 = this.lastLocationCallback;
        // On error the string passed to the callback is stored in the address slot, so the event
        // is saved anyway.
        AttendanceHelper.saveAttendanceEvent(lastLocationCallback2.context, lastLocationCallback2.projectId, this.location, str, lastLocationCallback2.event);
    }
}
