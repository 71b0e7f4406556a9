/*
 * Handles mask-recognition results for the check-out selfie. A failure opens a dialog that either
 * continues the check-out as an override or restarts it through onCheckOutBtnClicked. A success
 * writes mlDetails into the property cache before proceeding. Model download start and failure
 * toggle the recognition progress overlay, and a failure shows a message chosen by connectivity.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.view.View;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import java.util.HashMap;

import app.calmenia.MaskRecognizer;

/**
 * Recognition callback for the check-out selfie, mirroring the check-in callback but ending in
 * checkOutWithLocationFor.
 */
class ShiftAttendanceView$68 implements MaskRecognizer.ImageRecognitionCallback {
   final ShiftAttendanceView this$0;
   final byte[] val$image;

   ShiftAttendanceView$68(ShiftAttendanceView view, byte[] image) {
      this.this$0 = view;
      this.val$image = image;
   }

   @Override
   public void onImageRecognitionFailed(String label, float confidence) {
      // Uses the check-out action text, and the listener keeps the label and confidence for the
      // override record.
      AlertDialogHelper.showTitleMessageDialog(this.this$0.getContext(), ResourceIds3.recognitionFailedTitle, ResourceIds3.recognitionFailedMessage, ResourceIds3.recognitionCheckOutAction, ResourceIds3.recognitionOverrideAction, true, true, new ShiftAttendanceView$68$1(this, label, confidence));
   }

   /**
    * Not an override of the interface method; its listener records only mlOverride.
    */
   public void onImageRecognitionFailed() {
      AlertDialogHelper.showTitleMessageDialog(this.this$0.getContext(), ResourceIds3.recognitionFailedTitle, ResourceIds3.recognitionFailedMessage, ResourceIds3.recognitionCheckOutAction, ResourceIds3.recognitionOverrideAction, true, true, new ShiftAttendanceView$68$2(this));
   }

   @Override
   public void onImageRecognitionSuccess(String label, float confidence) {
      if (ShiftAttendanceView.getUserPropertyCache(this.this$0) != null) {
         ShiftAttendanceView.clearCachedMapFor(this.this$0);
         HashMap details = new HashMap();
         details.put("label", label);
         // Confidence becomes a truncated integer percentage, so 0.5 gives 50.
         details.put("confidence", (int)(confidence * 100.0F));
         ShiftAttendanceView.getUserPropertyCache(this.this$0).put("mlDetails", details);
      }

      // Check-out with location proceeds whether or not the property cache was present.
      ShiftAttendanceView.checkOutWithLocationFor(this.this$0, this.val$image);
   }

   @Override
   public void onModelDownloadStarted() {
      // The progress overlay is shown slightly translucent.
      this.this$0.findViewById(ResourceIds.recognitionProgressView).setVisibility(View.VISIBLE);
      this.this$0.findViewById(ResourceIds.recognitionProgressView).setAlpha(0.9F);
   }

   @Override
   public void onModelDownloadFailed() {
      // Connectivity decides the message: a connected device sees a recognition failure, and
      // otherwise the user is told to check the internet connection.
      if (NetworkUtils.isOnWifiOrMobile(this.this$0.getContext())) {
         ShiftAttendanceView.showMessage(this.this$0, "Failed to recognise");
      } else {
         ShiftAttendanceView.showMessage(this.this$0, "Failed to download config. Please check your internet connection");
      }

      // The overlay is hidden after either message.
      this.this$0.findViewById(ResourceIds.recognitionProgressView).setVisibility(View.GONE);
   }
}
