/*
 * Adds the description as 16sp text below the base page's title and text, or nothing when it is
 * empty. It writes no answer to the question and reports nothing to the listener.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.widget.LinearLayout
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem

/**
 * A survey page ("titleDescription") that only shows text: the title and question text come from
 * the base page, the description is added below. It needs no answer to proceed.
 */
class TitleDescriptionFragment : SurveyQuestionFragment<TitleDescriptionFragment>() {

    override fun addAnswerViews(container: LinearLayout, question: QuestionItem) {
        val description = question.description
        if (!description.isNullOrEmpty()) {
            container.addView(textView(description, 16f))
        }
    }
}
