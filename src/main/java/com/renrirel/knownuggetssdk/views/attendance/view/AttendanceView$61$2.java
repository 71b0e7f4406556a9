/*
 * Listener for the recognition-failed dialog that has no details. OK runs the secondary action.
 * Cancel sets the override flag on the extra map when one exists, then passes the image to
 * handleImageBytes.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

class AttendanceView$61$2 implements AlertDialogHelper.OkCancelListener {
    final AttendanceView$61 this$1;

    AttendanceView$61$2(AttendanceView$61 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onOkClicked() {
        AttendanceView.runSecondaryAction(this.this$1.attendanceView);
    }

    @Override
    public void onCancelClicked() {
        HashMap map = AttendanceView.getExtraMap(this.this$1.attendanceView);
        if (map != null) {
            map.put("mlOverride", Boolean.TRUE);
        }
        AttendanceView.handleImageBytes(this.this$1.attendanceView, this.this$1.imageBytes);
    }
}
