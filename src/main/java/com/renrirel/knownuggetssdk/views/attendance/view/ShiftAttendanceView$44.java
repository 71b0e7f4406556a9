package com.renrirel.knownuggetssdk.views.attendance.view;

import B5.e_2;
import B5.f_2;

/**
 * Hands the finished projects task to the view, whatever its outcome.
 */
class ShiftAttendanceView$44 implements e_2 {
   final ShiftAttendanceView this$0;

   ShiftAttendanceView$44(ShiftAttendanceView view) {
      this.this$0 = view;
   }

   @Override
   public Object then(f_2 task2) {
      ShiftAttendanceView.handleProjectsResult2(this.this$0, task2);
      return null;
   }
}
