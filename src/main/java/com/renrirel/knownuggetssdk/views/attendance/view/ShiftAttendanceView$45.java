/*
 * Continuation that stores a check-in locally once a task yields its String result, then shows an
 * error message built from the image path. It gathers the notes, user list, beacon, selected user
 * key and property cache from the enclosing view.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import app.attendance.AttendanceRecorder;

class ShiftAttendanceView$45 implements Continuation {
    /**
     * Path of the captured image, saved with the cached check-in and passed to showErrorMessage.
     */
    String imagePath;
    final ShiftAttendanceView this$0;

    ShiftAttendanceView$45(ShiftAttendanceView view, String imagePath) {
        this.this$0 = view;
        this.imagePath = imagePath;
    }

    @Override
    public Object then(Task task2) {
        String result = (String)task2.getResult();
        // Coordinates are passed as 0.0 and 0.0, and several fields as null or empty.
        // getSelectedUser must be non-null here or getKey throws, and notes are trimmed before
        // saving.
        AttendanceRecorder.saveCachedCheckIn(result, this.this$0.getContext(), 0.0D, 0.0D, (String)null, this.imagePath, ShiftAttendanceView.getUsersList(this.this$0), ShiftAttendanceView.getBeacon(this.this$0), false, ShiftAttendanceView.isCheckedIn(this.this$0), ShiftAttendanceView.getNotesEditText(this.this$0).getText().toString().trim(), ShiftAttendanceView.beaconNameOf(this.this$0), "", ShiftAttendanceView.getSelectedUser(this.this$0).getKey(), (String)null, (String)null, (String)null, ShiftAttendanceView.getUserPropertyCache(this.this$0));
        ShiftAttendanceView.showErrorMessage(this.this$0, this.imagePath);
        return null;
    }
}
