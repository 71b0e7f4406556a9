/*
 * Bolts continuation over the attendance-event query. When the face-check flag is set, it passes
 * the task's Boolean to handleSelfie. Otherwise it calls processFaceResult with that Boolean
 * negated and the stored timestamp.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

class AttendanceView$98$1 implements Continuation {
    final AttendanceView$98 this$1;

    AttendanceView$98$1(AttendanceView$98 outer) {
        this.this$1 = outer;
    }

    @Override
    public Object then(Task task) {
        // A null result skips both branches.
        if (task.getResult() != null)
            if (this.this$1.isFaceCheck) {
                if ((Boolean) task.getResult()) {
                    AttendanceView.handleSelfie(this.this$1.attendanceView, true, this.this$1.isSelfie, this.this$1.imageBytes);
                } else {
                    AttendanceView.handleSelfie(this.this$1.attendanceView, false, this.this$1.isSelfie, this.this$1.imageBytes);
                }
            } else {
                // A true result is passed here as false, and the last argument is always true.
                AttendanceView.processFaceResult(this.this$1.attendanceView, this.this$1.imageBytes, !(Boolean) task.getResult(), this.this$1.timestamp, true);
            }
        return null;
    }
}
