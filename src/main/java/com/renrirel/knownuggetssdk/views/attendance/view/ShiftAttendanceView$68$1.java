/*
 * Handles the two buttons of the dialog shown when check-out recognition fails with a label and
 * confidence. Cancel continues the check-out, recording the result and an override flag. OK
 * restarts the check-out through the view's button handler.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

class ShiftAttendanceView$68$1 implements AlertDialogHelper.OkCancelListener {
   final ShiftAttendanceView$68 this$1;
   final float val$confidence;
   final String val$label;

   ShiftAttendanceView$68$1(ShiftAttendanceView$68 outer, String label, float confidence) {
      this.this$1 = outer;
      this.val$label = label;
      this.val$confidence = confidence;
   }

   @Override
   public void onCancelClicked() {
      // Continue with the check-out, marking the recognition result as overridden
      if (ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0) != null) {
         ShiftAttendanceView.clearCachedMapFor(this.this$1.this$0);
         HashMap details = new HashMap();
         details.put("label", this.val$label);
         // Confidence is kept as a truncated percentage, so 0.876 becomes 87.
         details.put("confidence", (int)(this.val$confidence * 100.0F));
         ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0).put("mlDetails", details);
         ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0).put("mlOverride", true);
      }

      // checkOutWithLocationFor runs even when the property cache is null, in which case no
      // override is recorded.
      ShiftAttendanceView.checkOutWithLocationFor(this.this$1.this$0, this.this$1.val$image);
   }

   @Override
   public void onOkClicked() {
      // OK restarts check-out with the view's current shift item, service orders, beacon, cache
      // key and attendance event.
      this.this$1.this$0.onCheckOutBtnClicked(ShiftAttendanceView.getShiftListItem(this.this$1.this$0), ShiftAttendanceView.getServiceOrdersList(this.this$1.this$0), ShiftAttendanceView.getBeacon(this.this$1.this$0), ShiftAttendanceView.getCacheKey(this.this$1.this$0), ShiftAttendanceView.getAttendanceEvent(this.this$1.this$0));
   }
}
