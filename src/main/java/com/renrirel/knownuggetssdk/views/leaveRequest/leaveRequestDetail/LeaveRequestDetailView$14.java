/*
 * Callback object that keeps a reference to the detail view and reads its flags and host activity
 * through static accessors, so the dialog's OK press follows the view's own exit rules.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail;

import android.app.Activity;

import com.renrirel.knownuggetssdk.utils.GamificationNotifier;

/**
 * Dismiss handler for the gamification dialog. It finishes the host activity with RESULT_OK,
 * or goes back when neither flag is set.
 */
class LeaveRequestDetailView_14 implements GamificationNotifier.OkCallback {
    final LeaveRequestDetailView detailView;

    LeaveRequestDetailView_14(LeaveRequestDetailView leaveRequestDetailView) {
        this.detailView = leaveRequestDetailView;
    }

    @Override
    public void onOkClicked() {
        // The return-result flag is checked first, but both flag branches act the same way. A null
        // host activity makes either branch do nothing, with no fallback to back navigation.
        if (LeaveRequestDetailView.shouldReturnResult(this.detailView)) {
            if (LeaveRequestDetailView.getHostActivity(this.detailView) != null) {
                LeaveRequestDetailView.getHostActivity(this.detailView).setResult(Activity.RESULT_OK);
                LeaveRequestDetailView.getHostActivity(this.detailView).finish();
            }
        } else if (LeaveRequestDetailView.shouldFinishActivity(this.detailView)) {
            if (LeaveRequestDetailView.getHostActivity(this.detailView) != null) {
                LeaveRequestDetailView.getHostActivity(this.detailView).setResult(Activity.RESULT_OK);
                LeaveRequestDetailView.getHostActivity(this.detailView).finish();
            }
        } else {
            // Back navigation happens only when both flags are false.
            this.detailView.onBackPressed();
        }
    }
}
