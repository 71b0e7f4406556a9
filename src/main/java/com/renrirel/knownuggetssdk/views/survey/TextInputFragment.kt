/*
 * Adds a multi-line text field that starts from the question's answer, or else the stored one.
 * Every edit is written back to userAnswer, so the question holds the current text whenever the
 * user moves on.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem

/**
 * A free-text survey page ("text", and the fallback for unknown types): the typed text is kept as
 * the question's userAnswer.
 */
class TextInputFragment : SurveyQuestionFragment<TextInputFragment>() {

    override fun addAnswerViews(container: LinearLayout, question: QuestionItem) {
        val input = EditText(requireContext())
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // The field is three lines tall even when empty.
        input.minLines = 3
        // A revisited page shows the earlier answer: the question's own, else the stored one.
        val earlier = question.userAnswer ?: storedAnswer(question)?.toString()
        if (!earlier.isNullOrEmpty()) {
            // Set before the watcher is attached, so restoring does not trigger afterTextChanged.
            input.setText(earlier)
            question.userAnswer = earlier
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A cleared field stores an empty string rather than null, so a revisit shows it
                // empty instead of falling back to the stored answer.
                question.userAnswer = s?.toString() ?: ""
            }
        })
        container.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
