/*
 * Handles the outcome of uploading a face image. After a successful upload, it asks
 * FacialRecognitionRequest to verify the face at the returned URL against the key, and
 * AttendanceView$97$1 handles the answer. If the upload fails, it runs the refresh action, sets
 * pending-clear to false and reports a connection problem.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import app.facerecognition.FacialRecognitionRequest;

class AttendanceView$97 implements AttendanceView.FacialRecognitionImageUploadCallback {
    final AttendanceView attendanceView;
    final String key;
    final byte[] imageBytes;
    final boolean fromDevice;

    AttendanceView$97(final AttendanceView view, final String key, final byte[] imageBytes, final boolean fromDevice) {
        this.attendanceView = view;
        this.key = key;
        this.imageBytes = imageBytes;
        this.fromDevice = fromDevice;
    }

    @Override
    public void onImageUploaded(String imageUrl) {
        FacialRecognitionRequest.INSTANCE.verifyFace(imageUrl, key, new AttendanceView$97$1(this), this.attendanceView.getContext());
    }

    @Override
    public void onImageUploadFailed() {
        AttendanceView.runRefreshAction(this.attendanceView);
        AttendanceView.setPendingClear(this.attendanceView, false);
        AttendanceView.showMessage(this.attendanceView, "Failed to upload image. Check your internet connection!");
    }
}
