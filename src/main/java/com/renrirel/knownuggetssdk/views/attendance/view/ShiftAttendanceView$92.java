/*
 * Upload callback that starts facial recognition once an image has been uploaded. If the upload
 * fails, it updates the timer, clears the retry flag and shows a connection message without
 * attempting recognition.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import app.facerecognition.FacialRecognitionRequest;

class ShiftAttendanceView$92 implements AttendanceView.FacialRecognitionImageUploadCallback {
   final ShiftAttendanceView this$0;
   final boolean val$flag;
   final byte[] val$image;
   /**
    * Local path of the image, sent to recognize along with the returned URL.
    */
   final String val$imagePath;

   ShiftAttendanceView$92(ShiftAttendanceView view, String imagePath, byte[] image, boolean flag) {
      this.this$0 = view;
      this.val$imagePath = imagePath;
      this.val$image = image;
      this.val$flag = flag;
   }

   @Override
   public void onImageUploadFailed() {
      ShiftAttendanceView.updateTimer(this.this$0);
      ShiftAttendanceView.setRetryFlag(this.this$0, false);
      ShiftAttendanceView.showMessage(this.this$0, "Failed to upload image. Check your internet connection!");
   }

   /**
    * The nested ShiftAttendanceView$92$1 reads val$image and val$flag from this instance when
    * recognition answers.
    */
   @Override
   public void onImageUploaded(String url) {
      // Run facial recognition against the uploaded image
      FacialRecognitionRequest.Companion.recognize(url, this.val$imagePath, new ShiftAttendanceView$92$1(this), this.this$0.getContext());
   }
}
