/*
 * Bolts continuation that passes a finished check-in task, whatever its outcome, to
 * handleCheckInErrorFor on the enclosing view and returns null.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

class ShiftAttendanceView$44 implements Continuation {
   final ShiftAttendanceView this$0;

   ShiftAttendanceView$44(ShiftAttendanceView view) {
      this.this$0 = view;
   }

   @Override
   public Object then(Task task2) {
      ShiftAttendanceView.handleCheckInErrorFor(this.this$0, task2);
      return null;
   }
}
