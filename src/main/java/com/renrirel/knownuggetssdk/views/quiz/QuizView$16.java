package com.renrirel.knownuggetssdk.views.quiz;

import android.app.Activity;

import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;

/**
 * Confirmation handler for a gamification notice; the same behaviour is repeated in the sibling
 * handler.
 */
class QuizView$16 implements GamificationNotifier.OkCallback {
    QuizView this$0;

    /**
     * Inside a playlist, moves to the next position and finishes the activity;
     * otherwise goes back.
     */
    @Override
    public void onOkClicked() {
        if (QuizView.isInPlaylist(this$0)) {
            // Index plus one targets the following playlist entry; finishing afterwards closes the
            // current quiz screen.
            PlaylistActivity.instance.navigateTo(QuizView.getPlaylistIndex(this$0) + 1, true, false);
            ((Activity) this$0.getContext()).finish();
        } else {
            this$0.onBackPressed();
        }
    }
}
