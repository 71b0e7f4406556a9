package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardView2

class QuizCard {
    /**
     * Reveals the answers as soon as audio starts, and only when autoReveal is set; the end of
     * playback does nothing.
     */
    class AudioCallbackListener(
        private val autoReveal: Boolean,
        private val quizCardClass: QuizCard,
        private val optionsCallbackHashmap: HashMap<String, Any>?
    ) : CourseCardView2.AudioPlaybackListener {
        override fun onAudioStarted() {
            if (autoReveal) {
                revealAnswers(quizCardClass, optionsCallbackHashmap, autoReveal)
            }
        }

        override fun onAudioEnded() {
            // noop
        }
    }
}
