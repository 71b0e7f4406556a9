/*
 * Pauses story content on the hosting card when a comment sheet is dismissed, casting the given
 * fragment to StoriesCardFragment.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import androidx.fragment.app.Fragment

import app.stories.comments.CommentSheet

class PauseAndResumeDismissListener(private val fragment: Fragment) : CommentSheet.DismissListener {
    override fun onDismiss() {
        (fragment as StoriesCardFragment).onPauseContent(isOnClickEvent = true)
    }
}
