/*
 * Builds either a radio group or check boxes, chosen by the flag given to setIsMultiSelect1. That
 * flag is read only when the view is built, so it must be set before then. Single choice keeps the
 * zero-based position and the option text on the question and reports through onMcqSelected.
 * Multiple choice keeps a list of ticked positions plus a position-to-text map, both changed in
 * place, and reports every counted tick or untick through onMcqMultiSelected.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem

/**
 * A multiple-choice survey page: one option ("mcq") or several ("mcq-multi"). Positions are kept
 * zero-based on the question (userOptionIndex / userOptions); the listener gets the one-based
 * position, which is how the question's condition map names its branch targets ("-1", "-2" ...).
 */
class McqInputFragment : SurveyQuestionFragment<McqInputFragment>() {
    private var isMultiSelect = false

    /**
     * Returns the fragment so it chains with the base class setters.
     */
    fun setIsMultiSelect1(isMultiSelect: Boolean): McqInputFragment {
        this.isMultiSelect = isMultiSelect
        return this
    }

    override fun addAnswerViews(container: LinearLayout, question: QuestionItem) {
        if (isMultiSelect) addCheckBoxes(container, question) else addRadioButtons(container, question)
    }

    private fun addRadioButtons(container: LinearLayout, question: QuestionItem) {
        val group = RadioGroup(requireContext())
        group.orientation = RadioGroup.VERTICAL
        // A revisited page shows the earlier choice: the question's own, else the stored
        // one-based position.
        val earlier = question.userOptionIndex
            ?: storedAnswer(question)?.toString()?.toIntOrNull()?.let { (it - 1).toString() }
        for ((position, option) in displayedOptions(question)) {
            val button = RadioButton(requireContext())
            button.id = View.generateViewId()
            button.text = option
            group.addView(button)
            // The earlier button is checked before its listener is attached, so restoring it
            // writes the answer without reporting it.
            if (earlier == position.toString()) {
                button.isChecked = true
                question.userOptionIndex = earlier
                question.userAnswer = option
            }
            // Checking another button makes the group uncheck this one, which calls this listener
            // with false; only the newly checked button writes the answer.
            button.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    question.userOptionIndex = position.toString()
                    question.userAnswer = option
                    question.conditionMap?.let {
                        itemSelectionListener?.onMcqSelected(it, (position + 1).toString())
                    }
                }
            }
        }
        container.addView(group)
    }

    private fun addCheckBoxes(container: LinearLayout, question: QuestionItem) {
        // The list and map are created on first use and reused on later visits, which is how
        // earlier ticks reappear; the stored answer is not consulted here.
        if (question.userOptions == null) question.userOptions = ArrayList()
        if (question.userAnswers == null) question.userAnswers = HashMap()
        val selected = question.userOptions
        for ((position, option) in displayedOptions(question)) {
            val box = CheckBox(requireContext())
            box.text = option
            // Set before the listener is attached, so restored ticks are not counted or reported
            // again.
            box.isChecked = selected.contains(position.toString())
            box.setOnCheckedChangeListener { view, isChecked ->
                val key = position.toString()
                if (isChecked) {
                    // No more ticks than the question's maximum (0 means no limit).
                    if (question.checkBoxMax > 0 && selected.size >= question.checkBoxMax) {
                        // With checkBoxMax 2 and two boxes already ticked, a third tick lands here
                        // and is undone without being recorded or reported.
                        view.isChecked = false
                        return@setOnCheckedChangeListener
                    }
                    // The contains check keeps a position from being listed twice.
                    if (!selected.contains(key)) selected.add(key)
                    question.userAnswers[key] = option
                } else {
                    // A tick undone above (over the maximum) was never counted.
                    if (!selected.remove(key)) return@setOnCheckedChangeListener
                    question.userAnswers.remove(key)
                }
                // Reported with the one-based position even when the condition map is null, unlike
                // single choice.
                itemSelectionListener?.onMcqMultiSelected(question.conditionMap, (position + 1).toString(), isChecked)
            }
            container.addView(box)
        }
    }
}
