/*
 * Bolts continuation that passes the finished task to handleResult and always returns null to any
 * following step.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

class AttendanceView$40 implements Continuation {
    AttendanceView attendanceView;

    @Override
    public Object then(Task model) {
        AttendanceView.handleResult(attendanceView, model);
        return null;
    }
}
