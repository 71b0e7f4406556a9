/*
 * Dialog button handler: when finishOnClick is true, a click calls onBackPressed on the Activity
 * that is the view's context; otherwise the click does nothing.
 */
package com.renrirel.knownuggetssdk.views.task;

import android.app.Activity;
import android.content.DialogInterface;

class NewTaskViewDialogClickListener implements DialogInterface.OnClickListener {
    NewTaskView view;
    boolean finishOnClick;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (finishOnClick) {
            ((Activity) view.getContext()).onBackPressed();
        }
    }
}
