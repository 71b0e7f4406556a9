package com.renrirel.knownuggetssdk.activities.shiftSchedule;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The create / edit shift screen that AllShiftDetailView opens for a user's shift (extras shiftId,
 * shiftDay and, for a leave entry, isLeave). The screen's body (the CreateShiftView screen) is not
 * in the project, so this activity shows only the common screen setup.
 */
public class CreateShiftActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBaseActivity();
    }
}
