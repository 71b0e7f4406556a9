package com.renrirel.knownuggetssdk.views.attendance.view;

import android.view.View;

import androidx.appcompat.app.c_2;

/**
 * Click listener that only dismisses the given dialog.
 */
class ShiftAttendanceView$75 implements View.OnClickListener {
    c_2 dialog;

    ShiftAttendanceView$75(c_2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
