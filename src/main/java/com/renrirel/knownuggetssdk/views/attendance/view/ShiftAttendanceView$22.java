/*
 * Relays project-selection events to the enclosing ShiftAttendanceView. Clearing the selection
 * resets the check-in timer and the selected user. Picking a project stores its name, refreshes
 * the date text, marks a project as selected and may query the attendance cache before stopping
 * the check timer.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import totalDurationView.ProjectSelectionListener;

import com.renrirel.knownuggetssdk.modelClasses.Project;

class ShiftAttendanceView$22 implements ProjectSelectionListener.Callback {
    final ShiftAttendanceView this$0;

    ShiftAttendanceView$22(ShiftAttendanceView view) {
        this.this$0 = view;
    }

    @Override
    public void onClearSelectionClicked() {
        ShiftAttendanceView.clearCheckInTimer(this.this$0);
        ShiftAttendanceView.clearSelectedUser(this.this$0);
    }

    @Override
    public void onProjectSelected(Project project) {
        ShiftAttendanceView.setCheckInProject(this.this$0, project.getName());
        ShiftAttendanceView.getDateText(this.this$0).setText(ShiftAttendanceView.getUserId3(this.this$0));
        ShiftAttendanceView.setProjectSelected(this.this$0, true);
        // The cache is queried only when no check-out is pending, a check-out is under way and a
        // user is selected; the lookup key is getUserId3 followed directly by getSelectionKey.
        if (!ShiftAttendanceView.isCheckOutPending(this.this$0) && ShiftAttendanceView.isCheckingOut(this.this$0) && ShiftAttendanceView.getSelectedUser(this.this$0) != null) {
            ShiftAttendanceView.queryAttendanceCacheFor(this.this$0, ShiftAttendanceView.getUserId3(this.this$0) + ShiftAttendanceView.getSelectionKey(this.this$0), ShiftAttendanceView.getSelectedUser(this.this$0));
        }

        // stopCheckTimer runs whether or not the cache was queried.
        ShiftAttendanceView.stopCheckTimer(this.this$0);
    }
}
