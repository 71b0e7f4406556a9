/*
 * Deferred task that, when run, performs the check-in with a location fix, its source flag, and
 * the image bytes held by the outer location listener.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;

class AttendanceView$39$1 implements Runnable {
    final AttendanceView$39 this$1;
    final Location val$location;
    final boolean val$fromDevice;

    AttendanceView$39$1(AttendanceView$39 outer, Location location, boolean fromDevice) {
        this.this$1 = outer;
        this.val$location = location;
        this.val$fromDevice = fromDevice;
    }

    @Override
    public void run() {
        AttendanceView.checkInWithLocation(this.this$1.attendanceView, this.val$location, this.this$1.imageBytes, this.val$fromDevice);
    }
}
