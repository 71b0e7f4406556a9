/*
 * Answers the dialog shown when image recognition fails with a label and a confidence. OK resumes
 * check-out. Cancel records the recognition details and an override flag, then continues with the
 * captured image.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

class AttendanceView$60$1 implements AlertDialogHelper.OkCancelListener {
    final AttendanceView$60 this$1;
    final String val$label;
    final float val$confidence;

    AttendanceView$60$1(AttendanceView$60 outer, String label, float confidence) {
        this.this$1 = outer;
        this.val$label = label;
        this.val$confidence = confidence;
    }

    @Override
    public void onOkClicked() {
        AttendanceView.resumeCheckOut(this.this$1.attendanceView);
    }

    @Override
    public void onCancelClicked() {
        // The details and flag are written only when the view has an extra map, but the image is
        // processed in either case.
        if (AttendanceView.getExtraMap(this.this$1.attendanceView) != null) {
            HashMap<String, Object> mlDetails = new HashMap<>();
            mlDetails.put("label", this.val$label);
            // Confidence is saved as a whole percentage truncated toward zero, so 0.875 becomes
            // 87.
            mlDetails.put("confidence", (int) (this.val$confidence * 100.0F));
            AttendanceView.getExtraMap(this.this$1.attendanceView).put("mlDetails", mlDetails);
            AttendanceView.getExtraMap(this.this$1.attendanceView).put("mlOverride", Boolean.TRUE);
        }
        AttendanceView.processCameraImage(this.this$1.attendanceView, this.this$1.imageBytes);
    }
}
