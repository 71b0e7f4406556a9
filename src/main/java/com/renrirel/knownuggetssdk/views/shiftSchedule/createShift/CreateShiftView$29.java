package com.renrirel.knownuggetssdk.views.shiftSchedule.createShift;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

/**
 * Both buttons are empty, so the dialog that uses this listener only informs the user.
 */
class CreateShiftView$29 implements AlertDialogHelper.OkCancelListener {
@Override
public void onOkClicked() {
    }

@Override
public void onCancelClicked() {
    }
}
