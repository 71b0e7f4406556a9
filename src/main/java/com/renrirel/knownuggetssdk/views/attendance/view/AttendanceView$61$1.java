/*
 * Listener for the recognition-failed dialog that carries a label and a confidence. OK runs the
 * view's secondary action. Cancel stores the recognition details plus an override flag in the
 * extra map, if there is one, and then hands the image to handleImageBytes.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

class AttendanceView$61$1 implements AlertDialogHelper.OkCancelListener {
    final AttendanceView$61 this$1;
    final String val$label;
    final float val$confidence;

    AttendanceView$61$1(AttendanceView$61 outer, String label, float confidence) {
        this.this$1 = outer;
        this.val$label = label;
        this.val$confidence = confidence;
    }

    @Override
    public void onOkClicked() {
        AttendanceView.runSecondaryAction(this.this$1.attendanceView);
    }

    @Override
    public void onCancelClicked() {
        if (AttendanceView.getExtraMap(this.this$1.attendanceView) != null) {
            HashMap<String, Object> mlDetails = new HashMap<>();
            mlDetails.put("label", this.val$label);
            // Truncated to an int percentage, so a confidence of 0.875 is saved as 87.
            mlDetails.put("confidence", (int) (this.val$confidence * 100.0F));
            AttendanceView.getExtraMap(this.this$1.attendanceView).put("mlDetails", mlDetails);
            AttendanceView.getExtraMap(this.this$1.attendanceView).put("mlOverride", Boolean.TRUE);
        }
        AttendanceView.handleImageBytes(this.this$1.attendanceView, this.this$1.imageBytes);
    }
}
