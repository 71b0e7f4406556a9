/*
 * Click listener that only dismisses the AlertDialog it was built with.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ShiftAttendanceView$75 implements View.OnClickListener {
    AlertDialog dialog;

    ShiftAttendanceView$75(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
