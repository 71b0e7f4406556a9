/*
 * Receives the last known location during a check-in that already has a captured image. With no
 * location, it resets the pending state, re-enables the primary button and hands the image to
 * processImageBytes. With a location, it schedules checkInWithLocation to run half a second later.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;
import android.os.Handler;

import com.renrirel.knownuggetssdk.utils.NamedFileLogger;

import geolocation.LocationFetcher;

class AttendanceView$39 implements LocationFetcher.LastLocationListener {
    final AttendanceView attendanceView;

    final byte[] imageBytes;

    AttendanceView$39(AttendanceView view, byte[] imageBytes) {
        this.attendanceView = view;
        this.imageBytes = imageBytes;
    }

    @Override
    public void onLastLocation(Location location, boolean fromDevice) {
        NamedFileLogger.writeLogFile("AttendanceView onLocation callback", "know camera log.txt");
        if (location == null) {
            AttendanceView.resetPendingState(this.attendanceView);
            AttendanceView.getPrimaryButton(this.attendanceView).setEnabled(true);
            AttendanceView.processImageBytes(this.attendanceView, this.imageBytes, this.attendanceView.getContext());
            return;
        }
        // A Handler built with no arguments uses the calling thread's Looper, so the delayed
        // check-in runs on that thread after a fixed 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new AttendanceView$39$1(this, location, fromDevice), 500L);
    }
}
