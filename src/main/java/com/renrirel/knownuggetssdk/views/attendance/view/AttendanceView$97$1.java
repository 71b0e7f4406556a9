/*
 * Receives the face verification outcome. Both outcomes first run the view's refresh action. On
 * success it calls setPendingClear with true and forwards the result map, image and source flag to
 * processAttendanceResult. On failure it calls setPendingClear with false and shows a connection
 * message.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import app.facerecognition.FacialRecognitionCallback;

import java.util.HashMap;

class AttendanceView$97$1 implements FacialRecognitionCallback {
    final AttendanceView$97 this$1;

    AttendanceView$97$1(AttendanceView$97 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onSuccess(HashMap<?, ?> oResult) {
        AttendanceView.runRefreshAction(this.this$1.attendanceView);
        AttendanceView.setPendingClear(this.this$1.attendanceView, true);
        AttendanceView.processAttendanceResult(this.this$1.attendanceView, oResult, this.this$1.imageBytes, this.this$1.fromDevice);
    }

    @Override
    public void onFailed() {
        AttendanceView.runRefreshAction(this.this$1.attendanceView);
        AttendanceView.setPendingClear(this.this$1.attendanceView, false);
        AttendanceView.showMessage(this.this$1.attendanceView, "Failed to upload image to check. Check your interent connection!");
    }
}
