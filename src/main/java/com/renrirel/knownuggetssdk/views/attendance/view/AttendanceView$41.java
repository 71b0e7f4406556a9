/*
 * Bolts continuation that takes a project id from the previous task, saves a cached check-in for
 * the given action, and then records that action through setSpecialFieldValue.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import app.attendance.AttendanceRecorder;

class AttendanceView$41 implements Continuation {
    String action;
    AttendanceView attendanceView;

    @Override
    public Object then(Task task) {
        String projectId = (String) task.getResult();
        // Latitude and longitude are passed as 0.0 with a null fifth argument. Every other value
        // is read from the view's state at the moment this runs, so later edits to the notes field
        // are not captured.
        AttendanceRecorder.saveCachedCheckIn(projectId, attendanceView.getContext(), 0.0D, 0.0D, null, action, AttendanceView.getPendingCheckIns(attendanceView), AttendanceView.getNearestBeacon(attendanceView), false, AttendanceView.isFetchDeviceTime(attendanceView), AttendanceView.getNotesEditText(attendanceView).getText().toString().trim(), AttendanceView.getLocationText(attendanceView), "", AttendanceView.getCurrentUser(attendanceView).getKey(), AttendanceView.getNotes(attendanceView), AttendanceView.getPendingData(attendanceView), AttendanceView.getSelectedProject(attendanceView), AttendanceView.getExtraMap(attendanceView));
        AttendanceView.setSpecialFieldValue(this.attendanceView, action);
        return null;
    }
}
