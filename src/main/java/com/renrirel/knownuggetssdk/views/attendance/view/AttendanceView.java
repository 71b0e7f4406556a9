package com.renrirel.knownuggetssdk.views.attendance.view;

import android.content.DialogInterface;

/**
 * The attendance screen's callback types. The shift screen (ShiftAttendanceView), the presenter
 * and AttendanceRecorder hand these to each other: a check-in / check-out reports its stored
 * attendance key or an error, and the face-check selfie upload reports the uploaded image's URL.
 */
public class AttendanceView {

    public interface AttendanceMultiCallbacks {
        void multiCheckedIn(String storedAttendanceUid);

        void multiCheckedOut(String storedAttendanceUid);

        void onError();
    }

    public interface FacialRecognitionImageUploadCallback {
        void onImageUploaded(String url);

        void onImageUploadFailed();
    }

    /**
     * Does nothing on click, so the dialog is simply dismissed with no further action.
     */
    static class NoOpDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }
}
