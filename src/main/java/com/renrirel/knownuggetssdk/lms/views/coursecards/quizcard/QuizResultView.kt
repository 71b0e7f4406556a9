/*
 * Builds a vertical result panel in code from three centred TextViews: a passed or not-passed
 * status, a score and attempts line, and one action button. showResult sets the texts and the
 * click action at once. It then starts a progress fetch and prepends the saved score to the score
 * line when the fetch completes, so the panel first appears without a score.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.renrirel.knownuggetssdk.R

/**
 * Result panel that QuizCard shows over its questions once an attempt is over: the score saved
 * for the card, whether the result is final, and OK (final) or Retry (attempts left).
 */
class QuizResultView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Only one of these fires per button press, chosen by the validated flag given to showResult.
     */
    interface QuizResultListener {
        fun onOkClicked()
        fun onRetryClicked()
    }

    private val statusText = TextView(context)
    private val scoreText = TextView(context)
    private val actionButton = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // 24 dp converted to pixels; half of it is the top margin between rows and a third of it
        // is the button's vertical padding.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        statusText.textSize = 20f
        scoreText.textSize = 16f
        actionButton.setPadding(pad, pad / 3, pad, pad / 3)
        actionButton.setTextColor(0xFFFFFFFF.toInt())
        actionButton.setBackgroundColor(resources.getColor(R.color.lms_icon_accent))
        listOf(statusText, scoreText, actionButton).forEach {
            it.gravity = Gravity.CENTER
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = pad / 2 })
        }
    }

    /**
     * [validated] is QuizCard's final-result flag. The score is the "s" ("correct/total") entry of
     * the card's saved progress, read under the same path QuizCard saves attempts to; [checkNow]
     * is true right after a submission and false when a finished attempt is restored.
     */
    fun showResult(
        cardData: HashMap<String, Any?>?,
        journeyId: String?,
        courseId: String?,
        moduleId: String?,
        sectionId: String?,
        attemptsLeft: Long,
        validated: Boolean,
        listener: QuizResultListener,
        checkNow: Boolean
    ) {
        statusText.setText(if (validated) R.string.quiz_result_passed else R.string.quiz_result_not_passed)
        // The attempts line appears only when the quiz is not passed and at least one attempt is
        // left.
        scoreText.text = if (validated || attemptsLeft <= 0) "" else
            context.getString(R.string.quiz_result_attempts_left, attemptsLeft)
        actionButton.setText(if (validated) R.string.quiz_okay_got_it else R.string.quiz_retry)
        actionButton.setOnClickListener {
            if (validated) listener.onOkClicked() else listener.onRetryClicked()
        }
        // Without a string key in cardData the score lookup is skipped, and only the texts above
        // are shown.
        val quizId = cardData?.get("key") as? String ?: return
        // With a journey the path is journey/section/course, otherwise course/section; for
        // example, course c1 and section s2 give "c1/s2".
        val sessionKey = if (!journeyId.isNullOrEmpty()) "$journeyId/$sectionId/$courseId" else "$courseId/$sectionId"
        QuizFbHelper.fetchProgress(context, sessionKey, moduleId, quizId).continueWith { task ->
            val score = (task.result as? HashMap<*, *>)?.get("s") as? String
            if (score != null) {
                val line = context.getString(R.string.quiz_result_score, score)
                // The score line goes first; with 2 attempts left, for example, the text reads the
                // score line, a newline, then the attempts line.
                scoreText.text = if (scoreText.text.isNullOrEmpty()) line else line + "\n" + scoreText.text
            }
            null
        }
    }
}
