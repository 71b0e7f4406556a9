/*
 * Runnable posted by the check-in location callback; when run, it submits attendance with the
 * captured location and flag and the outer callback's image bytes.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;

class ShiftAttendanceView$43$1 implements Runnable {
    final ShiftAttendanceView$43 this$1;
    final boolean val$flag;
    final Location val$location;

    ShiftAttendanceView$43$1(ShiftAttendanceView$43 outer, Location location, boolean flag) {
        this.this$1 = outer;
        this.val$location = location;
        this.val$flag = flag;
    }

    @Override
    public void run() {
        // The image is read from the outer instance's val$image rather than from a field of its
        // own.
        ShiftAttendanceView.submitAttendanceAtLocation(this.this$1.this$0, this.val$location, this.this$1.val$image, this.val$flag);
    }
}
