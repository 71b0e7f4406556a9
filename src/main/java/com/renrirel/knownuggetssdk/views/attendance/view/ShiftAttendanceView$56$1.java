/*
 * Runnable posted by the check-out location callback; it calls submitLocationAttendance with the
 * captured location and flag and the outer instance's image.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;

class ShiftAttendanceView$56$1 implements Runnable {
    final ShiftAttendanceView$56 this$1;
    final boolean val$flag;
    final Location val$location;

    ShiftAttendanceView$56$1(ShiftAttendanceView$56 outer, Location location, boolean flag) {
        this.this$1 = outer;
        this.val$location = location;
        this.val$flag = flag;
    }

    @Override
    public void run() {
        // The argument order differs from the check-in runnable: here the flag comes before the
        // image.
        ShiftAttendanceView.submitLocationAttendance(this.this$1.this$0, this.val$location, this.val$flag, this.this$1.val$image);
    }
}
