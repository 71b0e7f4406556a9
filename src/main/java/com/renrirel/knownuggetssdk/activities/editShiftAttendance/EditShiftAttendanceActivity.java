package com.renrirel.knownuggetssdk.activities.editShiftAttendance;

import android.os.Bundle;

import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditShiftAttendanceView;

import base.BaseActivity;

/**
 * Hosts EditShiftAttendanceView for one user's shift (opened from AllShiftDetailView's item
 * options). The view reads the shift from this activity's intent extras (shiftId, shiftDay,
 * startTime, endTime, userId, userName, avatar, locationId, slotId) and finishes it after a save.
 */
public class EditShiftAttendanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new EditShiftAttendanceView(this));
        setupBaseActivity();
    }
}
