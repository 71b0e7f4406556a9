/*
 * Shows the same take-me-there dialog as NewMessageView.showNuggetCreatedDialog when a
 * gamification reward is acknowledged, acting on the view in messageView. OK with a non-empty key
 * marks that view as created and hands the key to its listener, and both buttons finish the
 * activity. messageView must be set before the callback fires; otherwise the exception is caught
 * and no dialog appears.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import android.app.Activity;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;

class NewMessageViewOkCallback implements GamificationNotifier.OkCallback{
    /**
     * Set by whoever creates the callback; it gives access to the view's package-private listener,
     * nuggetKey, isCreated and finishActivity.
     */
    NewMessageView messageView;

    @Override
    public void onOkClicked() {
        try {
            if (!((Activity) messageView.getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(
                        messageView.getContext(),
                        R.string.dialog_title,
                        R.string.dialog_message,
                        R.string.take_me_there,
                        R.string.dismiss,
                        true, false,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                if (messageView.listener != null) {
                                    if (null != messageView.nuggetKey && !messageView.nuggetKey.isEmpty()) {
                                        messageView.isCreated = true;
                                        messageView.listener.onNewMessageCreated(messageView.nuggetKey);
                                    }
                                }
                                messageView.finishActivity();
                            }

                            @Override
                            public void onCancelClicked() {
                                messageView.finishActivity();
                            }
                        });
            }
        } catch (Exception e) {

        }
    }

}
