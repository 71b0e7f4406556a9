/*
 * Deferred task that starts the location-based check-in with the stored location, its source flag
 * and the outer listener's image bytes. Unlike checkInWithLocation, startLocationCheckIn takes the
 * flag before the image.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;

class AttendanceView$51$1 implements Runnable {
    final AttendanceView$51 this$1;
    final Location val$location;
    final boolean val$fromDevice;

    AttendanceView$51$1(AttendanceView$51 outer, Location location, boolean fromDevice) {
        this.this$1 = outer;
        this.val$location = location;
        this.val$fromDevice = fromDevice;
    }

    @Override
    public void run() {
        AttendanceView.startLocationCheckIn(this.this$1.attendanceView, this.val$location, this.val$fromDevice, this.this$1.imageBytes);
    }
}
