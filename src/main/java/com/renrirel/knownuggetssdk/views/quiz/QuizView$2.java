/*
 * Handles a dialog button by sending a back press to the activity that hosts the quiz view,
 * whether or not the quiz is in a playlist.
 */
package com.renrirel.knownuggetssdk.views.quiz;

import android.app.Activity;
import android.content.DialogInterface;

class QuizView$2 implements DialogInterface.OnClickListener {
    QuizView this$0;

    /**
     * Passes the back action to the host activity.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (QuizView.isInPlaylist(this$0)) {
            try {
                // The cast fails if the view's context is not an Activity; that exception, like
                // any thrown by onBackPressed, is printed and not rethrown, so the click does not
                // crash the dialog.
                Activity hostActivity = (Activity) this$0.getContext();

                if (hostActivity != null) {
                    hostActivity.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Activity hostActivity = (Activity) this$0.getContext();

                if (hostActivity != null) {
                    hostActivity.onBackPressed();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }
}
