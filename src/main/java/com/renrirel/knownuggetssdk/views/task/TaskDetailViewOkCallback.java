/*
 * Marks the held view's current task done when the reward dialog's OK is pressed.
 */
package com.renrirel.knownuggetssdk.views.task;

import com.renrirel.knownuggetssdk.utils.GamificationNotifier;

class TaskDetailViewOkCallback implements GamificationNotifier.OkCallback {
    TaskDetailView view;

    @Override
    public void onOkClicked() {
        view.markTaskDone();
    }
}
