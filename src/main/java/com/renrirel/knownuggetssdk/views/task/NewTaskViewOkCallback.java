/*
 * Gamification OK callback that only fetches the view's upload listener through the package
 * accessor.
 */
package com.renrirel.knownuggetssdk.views.task;

import com.renrirel.knownuggetssdk.utils.GamificationNotifier;

class NewTaskViewOkCallback implements GamificationNotifier.OkCallback {
    NewTaskView view;

    @Override
    public void onOkClicked() {
        view.getUploadListener(view);
    }
}
