package com.renrirel.knownuggetssdk.activities.shiftSchedule;

import android.os.Bundle;

import com.renrirel.knownuggetssdk.views.shiftSchedule.createShift.CreateShiftView;

import java.util.HashMap;

import base.BaseActivity;

/**
 * Hosts the edit shift screen (CreateShiftView) that AllShiftDetailView opens for a user's shift
 * (extras shiftId, shiftDay and, for a leave entry, isLeave). After a successful edit it finishes
 * with RESULT_OK, which AllShiftDetailView takes as the cue to refresh.
 */
public class CreateShiftActivity extends BaseActivity implements CreateShiftView.CreateShiftViewListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreateShiftView createShiftView = new CreateShiftView(this);
        createShiftView.setCreateShiftViewListener(this);
        setContentView(createShiftView);
        setupBaseActivity();
    }

    @Override
    public void onEdited() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSaved() {
    }

    @Override
    public void onRPCresponse(HashMap<String, Object> payload, boolean success) {
    }
}
