/*
 * Facial recognition callback for an uploaded image. Both outcomes call updateTimer. A failure
 * clears the retry flag and shows a connection message. A success sets the flag and passes the
 * result map, with the outer image and flag, to handleFacialResult.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import app.facerecognition.FacialRecognitionCallback;

import java.util.HashMap;

class ShiftAttendanceView$92$1 implements FacialRecognitionCallback {
   final ShiftAttendanceView$92 this$1;

   ShiftAttendanceView$92$1(ShiftAttendanceView$92 outer) {
      this.this$1 = outer;
   }

   @Override
   public void onFailed() {
      ShiftAttendanceView.updateTimer(this.this$1.this$0);
      ShiftAttendanceView.setRetryFlag(this.this$1.this$0, false);
      ShiftAttendanceView.showMessage(this.this$1.this$0, "Failed to upload image to check. Check your interent connection!");
   }

   @Override
   public void onSuccess(HashMap<?, ?> hashMap) {
      ShiftAttendanceView.updateTimer(this.this$1.this$0);
      // In both branches, updateTimer runs before the retry flag changes.
      ShiftAttendanceView.setRetryFlag(this.this$1.this$0, true);
      ShiftAttendanceView.handleFacialResult(this.this$1.this$0, hashMap, this.this$1.val$image, this.this$1.val$flag);
   }
}
