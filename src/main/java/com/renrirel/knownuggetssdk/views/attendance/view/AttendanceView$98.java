/*
 * Bolts continuation that takes a looked-up user, stores it as the view's current user and applies
 * it as the kiosk user. It then queries that user's attendance events and chains
 * AttendanceView$98$1, which acts on the query result using the stored flags, image and timestamp.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import com.renrirel.knownuggetssdk.modelClasses.User;

class AttendanceView$98 implements Continuation {
    final AttendanceView attendanceView;
    final boolean isFaceCheck;
    final boolean isSelfie;
    final byte[] imageBytes;
    final long timestamp;

    AttendanceView$98(AttendanceView view, boolean isFaceCheck, boolean isSelfie, byte[] imageBytes, long timestamp) {
        this.attendanceView = view;
        this.isFaceCheck = isFaceCheck;
        this.isSelfie = isSelfie;
        this.imageBytes = imageBytes;
        this.timestamp = timestamp;
    }

    @Override
    public Object then(Task task) {
        if (task.getResult() != null) {
            AttendanceView.setCurrentUser(this.attendanceView, (User) task.getResult());
            // The user is read back through the getter before use. If the getter returns null, no
            // kiosk user is applied and no query runs.
            User user = AttendanceView.getCurrentUser(this.attendanceView);
            if (user != null) {
                AttendanceView.applyKioskUser(this.attendanceView, user);
                AttendanceView.queryAttendanceEvents(this.attendanceView, AttendanceView.getCurrentUser(this.attendanceView)).continueWith(new AttendanceView$98$1(this));
            }
        }
        return null;
    }
}
