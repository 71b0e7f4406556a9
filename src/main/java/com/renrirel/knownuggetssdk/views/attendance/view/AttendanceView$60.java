/*
 * Reacts to image recognition on a captured photo. On success it records the label and a
 * whole-percentage confidence in the view's extra map, when one exists, and passes the photo to
 * processCameraImage. On recognition failure it shows a dialog with retry and proceed labels, and
 * that dialog's listener either resumes check-out or processes the photo anyway with an override
 * flag. When the model download starts, the progress view appears at 90% opacity. When the
 * download fails, the progress view is hidden and a message chosen by network state is shown.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.view.View;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import java.util.HashMap;

import app.calmenia.MaskRecognizer;

class AttendanceView$60 implements MaskRecognizer.ImageRecognitionCallback {
    final AttendanceView attendanceView;
    /**
     * The captured photo, handed unchanged to whichever step runs next.
     */
    final byte[] imageBytes;

    AttendanceView$60(AttendanceView view, byte[] imageBytes) {
        this.attendanceView = view;
        this.imageBytes = imageBytes;
    }

    @Override
    public void onImageRecognitionFailed(String label, float confidence) {
        AlertDialogHelper.showTitleMessageDialog(this.attendanceView.getContext(), ResourceIds3.imageRecognitionFailedTitle, ResourceIds3.imageRecognitionFailedMessage, ResourceIds3.imageRecognitionRetryLabel, ResourceIds3.imageRecognitionProceedLabel, true, true,
                new AttendanceView$60$1(this, label, confidence));
    }

    public void onImageRecognitionFailed() {
        AlertDialogHelper.showTitleMessageDialog(this.attendanceView.getContext(), ResourceIds3.imageRecognitionFailedTitle, ResourceIds3.imageRecognitionFailedMessage, ResourceIds3.imageRecognitionRetryLabel, ResourceIds3.imageRecognitionProceedLabel, true, true,
                new AttendanceView$60$2(this));
    }

    @Override
    public void onModelDownloadFailed() {
        // With a connected network, the failure is reported as a recognition problem; without one,
        // it is reported as a connectivity problem.
        if (NetworkUtils.isOnWifiOrMobile(attendanceView.getContext())) {
            AttendanceView.showMessage(attendanceView, "Failed to recognise");
        } else {
            AttendanceView.showMessage(attendanceView, "Failed to download config. Please check your internet connection");
        }
        attendanceView.findViewById(ResourceIds.imageRecognitionProgress).setVisibility(View.GONE);
    }

    @Override
    public void onImageRecognitionSuccess(String message, float accuracy) {
        // With no extra map, nothing is recorded, but the photo is still processed.
        if (AttendanceView.getExtraMap(attendanceView) != null) {
            HashMap<String, Object> mlDetails = new HashMap<>();
            mlDetails.put("label", message);
            mlDetails.put("confidence", (int) (accuracy * 100.0F));
            AttendanceView.getExtraMap(attendanceView).put("mlDetails", mlDetails);
        }
        AttendanceView.processCameraImage(attendanceView, imageBytes);
    }

    @Override
    public void onModelDownloadStarted() {
        attendanceView.findViewById(ResourceIds.imageRecognitionProgress).setVisibility(View.VISIBLE);
        attendanceView.findViewById(ResourceIds.imageRecognitionProgress).setAlpha(0.9f);
    }
}
