package com.renrirel.knownuggetssdk.views.attendance.view;

import android.content.DialogInterface;

/**
 * Does nothing on click, so the dialog is simply dismissed with no further action.
 */
class AttendanceView$68 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
