/*
 * Last-location listener on the check-out side. A missing location refreshes the view, re-enables
 * the check-out button and offers a location override dialog for the image. A found location makes
 * startLocationCheckIn run 500 ms later on the thread that created the Handler.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;
import android.os.Handler;

import geolocation.LocationFetcher;

class AttendanceView$51 implements LocationFetcher.LastLocationListener {
    final AttendanceView attendanceView;

    final byte[] imageBytes;

    AttendanceView$51(AttendanceView view, byte[] imageBytes) {
        this.attendanceView = view;
        this.imageBytes = imageBytes;
    }

    @Override
    public void onLastLocation(Location location, boolean fromDevice) {
        if (location == null) {
            AttendanceView.refreshAfterAction(this.attendanceView);
            AttendanceView.getCheckOutButton(this.attendanceView).setEnabled(true);
            AttendanceView.showLocationOverrideDialogFor(this.attendanceView, this.attendanceView.getContext(), imageBytes);
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new AttendanceView$51$1(this, location, fromDevice), 500L);
    }
}
