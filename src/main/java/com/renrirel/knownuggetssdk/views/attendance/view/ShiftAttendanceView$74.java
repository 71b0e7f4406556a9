/*
 * Click listener for a location dialog button: it dismisses the dialog and opens the system
 * location source settings screen through the stored context.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ShiftAttendanceView$74 implements View.OnClickListener {
    AlertDialog dialog;
    Context context;

    ShiftAttendanceView$74(AlertDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        // The dialog is dismissed first, so it is already gone when the settings activity starts.
        context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
