/*
 * Closes the dialog it was given, then asks the attendance view to refresh its status.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class AttendanceView$13 implements View.OnClickListener {
    AlertDialog dialog;
    AttendanceView attendanceView;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        AttendanceView.refreshStatus(attendanceView);
    }
}
