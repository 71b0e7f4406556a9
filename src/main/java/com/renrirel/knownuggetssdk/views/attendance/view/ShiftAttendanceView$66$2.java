/*
 * Dialog listener for a check-in recognition failure that has no label or confidence. Cancel marks
 * an override and continues with the same image, and OK re-enters onCheckInBtnClicked.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

class ShiftAttendanceView$66$2 implements AlertDialogHelper.OkCancelListener {
   final ShiftAttendanceView$66 this$1;

   ShiftAttendanceView$66$2(ShiftAttendanceView$66 outer) {
      this.this$1 = outer;
   }

   @Override
   public void onCancelClicked() {
      if (ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0) != null) {
         ShiftAttendanceView.clearCachedMapFor(this.this$1.this$0);
         // Only mlOverride is set, because this path has no label or confidence to store as
         // mlDetails.
         ShiftAttendanceView.getUserPropertyCache(this.this$1.this$0).put("mlOverride", true);
      }

      // The check-in continues even if the property cache was null.
      ShiftAttendanceView.processCheckInImage(this.this$1.this$0, this.this$1.val$image);
   }

   @Override
   public void onOkClicked() {
      this.this$1.this$0.onCheckInBtnClicked(ShiftAttendanceView.getShiftListItem(this.this$1.this$0), ShiftAttendanceView.getServiceOrdersList(this.this$1.this$0), ShiftAttendanceView.getBeacon(this.this$1.this$0), ShiftAttendanceView.getCacheKey(this.this$1.this$0), ShiftAttendanceView.getAttendanceEvent(this.this$1.this$0));
   }
}
