/*
 * Handles the two buttons of the dialog shown when check-in recognition fails with a label and
 * confidence. Cancel continues the check-in, recording the result and an override flag. OK
 * restarts the check-in through the view's button handler.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

class ShiftAttendanceView$66$1 implements AlertDialogHelper.OkCancelListener {
   final ShiftAttendanceView$66 this$1;
   final float val$confidence;
   final String val$label;

   ShiftAttendanceView$66$1(ShiftAttendanceView$66 outer, String label, float confidence) {
      this.this$1 = outer;
      this.val$label = label;
      this.val$confidence = confidence;
   }

   @Override
   public void onCancelClicked() {
      // Continue with the check-in, marking the recognition result as overridden
      if (ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0) != null) {
         ShiftAttendanceView.clearCachedMapFor(this.this$1.this$0);
         HashMap details = new HashMap();
         details.put("label", this.val$label);
         // Confidence is stored as a truncated whole percentage, so 0.876 becomes 87.
         details.put("confidence", (int)(this.val$confidence * 100.0F));
         ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0).put("mlDetails", details);
         ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0).put("mlOverride", true);
      }

      // processCheckInImage runs even when the property cache is null, in which case no override
      // is recorded.
      ShiftAttendanceView.processCheckInImage(this.this$1.this$0, this.this$1.val$image);
   }

   @Override
   public void onOkClicked() {
      // OK restarts check-in with the view's current shift item, service orders, beacon, cache key
      // and attendance event.
      this.this$1.this$0.onCheckInBtnClicked(ShiftAttendanceView.getShiftListItem(this.this$1.this$0), ShiftAttendanceView.getServiceOrdersList(this.this$1.this$0), ShiftAttendanceView.getBeacon(this.this$1.this$0), ShiftAttendanceView.getCacheKey(this.this$1.this$0), ShiftAttendanceView.getAttendanceEvent(this.this$1.this$0));
   }
}
