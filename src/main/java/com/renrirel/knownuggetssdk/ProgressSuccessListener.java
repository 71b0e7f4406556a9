/*
 * After the remarks record is written, sends the saver's progress to the shared task progress when
 * it parses as a positive integer.
 */
package com.renrirel.knownuggetssdk;

import com.google.android.gms.tasks.OnSuccessListener;

class ProgressSuccessListener implements OnSuccessListener<Void> {
    private final HistoryRemarksSaver saver;

    ProgressSuccessListener(HistoryRemarksSaver remarksSaver) {
        saver = remarksSaver;
    }

    @Override
    public void onSuccess(Void aVoid) {
        // A progress of "0" or less sends no update.
        if (saver.progress != null && Integer.valueOf(saver.progress) > 0) {
            Helper.updateSharedTaskProgress(saver.context, saver.nugget, saver.position, saver.progress).onSuccess(new ProgressUpdateContinuation(this));
        }
    }
}
