/*
 * Reacts to image recognition on a captured photo. On success it stores the label and a
 * whole-percentage confidence in the extra map, if present, and passes the photo to
 * handleImageBytes. On recognition failure it opens a dialog with retake and proceed labels, where
 * OK runs the view's secondary action and cancel proceeds with the photo and marks an override.
 * When a model download starts, the progress view appears at 90% opacity; when the download fails,
 * the view is hidden and a message that depends on whether a network is connected is shown.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.view.View;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import java.util.HashMap;

import app.calmenia.MaskRecognizer;

class AttendanceView$61 implements MaskRecognizer.ImageRecognitionCallback {
    final AttendanceView attendanceView;
    /**
     * The captured photo, reused by every follow-up step.
     */
    final byte[] imageBytes;

    AttendanceView$61(AttendanceView view, byte[] imageBytes) {
        this.attendanceView = view;
        this.imageBytes = imageBytes;
    }

    @Override
    public void onImageRecognitionFailed(String label, float confidence) {
        AlertDialogHelper.showTitleMessageDialog(this.attendanceView.getContext(), ResourceIds3.imageRecognitionFailedTitle, ResourceIds3.imageRecognitionFailedMessage, ResourceIds3.imageRecognitionRetakeLabel, ResourceIds3.imageRecognitionProceedLabel, true, true,
                new AttendanceView$61$1(this, label, confidence));
    }

    public void onImageRecognitionFailed() {
        AlertDialogHelper.showTitleMessageDialog(this.attendanceView.getContext(), ResourceIds3.imageRecognitionFailedTitle, ResourceIds3.imageRecognitionFailedMessage, ResourceIds3.imageRecognitionRetakeLabel, ResourceIds3.imageRecognitionProceedLabel, true, true,
                new AttendanceView$61$2(this));
    }

    @Override
    public void onModelDownloadFailed() {
        // Network availability decides the message: recognition failure when a network is
        // connected, a connectivity hint otherwise.
        if (NetworkUtils.isOnWifiOrMobile(attendanceView.getContext())) {
            AttendanceView.showMessage(attendanceView, "Failed to recognise");
        } else {
            AttendanceView.showMessage(attendanceView, "Failed to download config. Please check your internet connection");
        }
        attendanceView.findViewById(ResourceIds.imageRecognitionProgress).setVisibility(View.GONE);
    }

    @Override
    public void onImageRecognitionSuccess(String message, float accuracy) {
        // If there is no extra map, the details are dropped, but the photo still goes to
        // handleImageBytes.
        if (AttendanceView.getExtraMap(attendanceView) != null) {
            HashMap<String, Object> mlDetails = new HashMap<>();
            mlDetails.put("label", message);
            mlDetails.put("confidence", (int) (accuracy * 100.0F));
            AttendanceView.getExtraMap(attendanceView).put("mlDetails", mlDetails);
        }
        AttendanceView.handleImageBytes(attendanceView, imageBytes);
    }

    @Override
    public void onModelDownloadStarted() {
        attendanceView.findViewById(ResourceIds.imageRecognitionProgress).setVisibility(View.VISIBLE);
        attendanceView.findViewById(ResourceIds.imageRecognitionProgress).setAlpha(0.9f);
    }
}
