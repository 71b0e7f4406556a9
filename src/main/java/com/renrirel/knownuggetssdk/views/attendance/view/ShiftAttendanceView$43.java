/*
 * Location callback for the check-in flow. On a null location it closes the check-in dialog,
 * re-enables the check-in button and offers a photo retry with the same image. Otherwise it
 * submits through ShiftAttendanceView$43$1 after a short delay.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.location.Location;
import android.os.Handler;

import com.renrirel.knownuggetssdk.utils.NamedFileLogger;

import location.LocationHelper;

class ShiftAttendanceView$43 implements LocationHelper.LocationCallback {
    final ShiftAttendanceView this$0;
    final byte[] val$image;

    ShiftAttendanceView$43(ShiftAttendanceView view, byte[] image) {
        this.this$0 = view;
        this.val$image = image;
    }

    @Override
    public void onLastLocation(Location location, boolean flag) {
        NamedFileLogger.writeLogFile("AttendanceView onLocation callback", "know camera log.txt");
        // A null fix aborts the submission, and re-enabling the button lets the user try again; a
        // non-null fix is submitted 500 ms later on a Handler bound to the calling thread's
        // looper.
        if (location == null) {
            ShiftAttendanceView.dismissCheckInDialogFor(this.this$0);
            ShiftAttendanceView.getCheckInButton(this.this$0).setEnabled(true);
            ShiftAttendanceView.retryPhotoDialog(this.this$0, this.val$image, this.this$0.getContext(), true);
        } else {
            (new Handler()).postDelayed(new ShiftAttendanceView$43$1(this, location, flag), 500L);
        }

    }
}
