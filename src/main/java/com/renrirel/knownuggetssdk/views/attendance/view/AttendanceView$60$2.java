/*
 * Answers the recognition-failed dialog when no label or confidence is available. OK resumes
 * check-out. Cancel sets the override flag on the extra map, when one exists, and then processes
 * the captured image.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

class AttendanceView$60$2 implements AlertDialogHelper.OkCancelListener {
    final AttendanceView$60 this$1;

    AttendanceView$60$2(AttendanceView$60 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onOkClicked() {
        AttendanceView.resumeCheckOut(this.this$1.attendanceView);
    }

    @Override
    public void onCancelClicked() {
        HashMap map = AttendanceView.getExtraMap(this.this$1.attendanceView);
        if (map != null) {
            map.put("mlOverride", Boolean.TRUE);
        }
        AttendanceView.processCameraImage(this.this$1.attendanceView, this.this$1.imageBytes);
    }
}
