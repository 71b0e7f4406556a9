/*
 * Receives the result of an address lookup for a fetched location. Success and error both store an
 * attendance event through AttendanceHelper, using the context, project id and event kind held by
 * the owning LastLocationCallback, so each lookup saves one record.
 */
package com.renrirel.knownuggetssdk;

import android.location.Location;

import attendance.AttendanceHelper;
import geocoding.AddressFetchListener;

class AddressCallback implements AddressFetchListener {
    final LastLocationCallback lastLocationCallback;
    final Location location;

    AddressCallback(LastLocationCallback lastLocationCallback, Location location) {
        this.lastLocationCallback = lastLocationCallback;
        this.location = location;
    }

    public void onAddressFetched(String address) {
        LastLocationCallback lastLocationCallback = this.lastLocationCallback;
        AttendanceHelper.saveAttendanceEvent(lastLocationCallback.context, lastLocationCallback.projectId, this.location, address, lastLocationCallback.event);
    }

    /**
     * On failure the error text takes the place of the address, so the event is still saved with
     * the same location.
     */
    public void onError(String error) {
        LastLocationCallback lastLocationCallback = this.lastLocationCallback;
        AttendanceHelper.saveAttendanceEvent(lastLocationCallback.context, lastLocationCallback.projectId, this.location, error, lastLocationCallback.event);
    }
}
