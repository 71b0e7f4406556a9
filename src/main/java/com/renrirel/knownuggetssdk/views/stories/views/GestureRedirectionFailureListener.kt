package com.renrirel.knownuggetssdk.views.stories.views

import app.redirect.NuggetRedirector

/**
 * A failed redirect resumes or pauses the card's content as a click would.
 */
class GestureRedirectionFailureListener(private val fragment: StoriesCardFragment) :
    NuggetRedirector.RedirectionFailureListener {
    override fun onRedirectionFailure() {
        fragment.onPauseContent(isOnClickEvent = true)
    }

    fun onRedirectionSuccess() {
        // Do nothing on redirection success for this specific listener
    }
}
