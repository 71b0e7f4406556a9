/*
 * Location callback for the check-out flow, following the same pattern as ShiftAttendanceView$43
 * but using the loading dialog, the check-out button and the location error dialog.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;
import android.os.Handler;

import location.LocationHelper;

class ShiftAttendanceView$56 implements LocationHelper.LocationCallback {
    final ShiftAttendanceView this$0;
    final byte[] val$image;

    ShiftAttendanceView$56(ShiftAttendanceView view, byte[] image) {
        this.this$0 = view;
        this.val$image = image;
    }

    @Override
    public void onLastLocation(Location location, boolean flag) {
        // Without a location the check-out is abandoned and the button re-enabled; with one,
        // submission is delayed 500 ms through a Handler on the current thread's looper.
        if (location == null) {
            ShiftAttendanceView.dismissLoadingDialogFor(this.this$0);
            ShiftAttendanceView.getCheckOutButton(this.this$0).setEnabled(true);
            ShiftAttendanceView.showLocationErrorDialogFor(this.this$0, this.this$0.getContext(), this.val$image);
        } else {
            (new Handler()).postDelayed(new ShiftAttendanceView$56$1(this, location, flag), 500L);
        }

    }
}
