package com.renrirel.knownuggetssdk.views.attendance.view;

import tasks.Continuation2;
import tasks.Task2;

/**
 * Passes a finished task to the view's result handler and always returns null.
 */
class AttendanceView$40 implements Continuation2 {
    AttendanceView attendanceView;

    @Override
    public Object then(Task2 model) {
        AttendanceView.handleResult(attendanceView, model);
        return null;
    }
}
