/*
 * Builds a row of equal-width value cells and a local showSelection that colours the cell whose
 * text equals the chosen value. An optional second row shows the scale's end labels. The flag from
 * isNPS1 fixes the scale to 0 to 10 and is passed with every choice to onRatingSelected; it is
 * read only when the view is built.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem

/**
 * A rating survey page: one button per value from the question's minimum to its maximum rating
 * ("rating"), or 0 to 10 for a net-promoter question ("nps"), with the scale's end labels below.
 * The chosen value is kept as the question's userRating (and userAnswer).
 */
class RatingFragment : SurveyQuestionFragment<RatingFragment>() {
    private var isNPS = false

    fun isNPS1(isNPS: Boolean): RatingFragment {
        this.isNPS = isNPS
        return this
    }

    override fun addAnswerViews(container: LinearLayout, question: QuestionItem) {
        val rating = question.rating
        // With minRating 7 and maxRating 4, the maximum falls back to maxOf(5, 7) = 7, leaving a
        // single cell.
        val min = if (isNPS) 0 else (rating?.minRating ?: 1)
        // A question without a usable scale rates 1 to 5 (or its minimum to 5).
        val max = if (isNPS) 10 else (rating?.maxRating?.takeIf { it > min } ?: maxOf(5, min))
        // Values are matched as text, so an earlier answer outside the scale is kept but no cell
        // is highlighted.
        val earlier = question.userRating ?: storedAnswer(question)?.toString()

        val row = LinearLayout(requireContext())
        row.orientation = LinearLayout.HORIZONTAL
        val values = ArrayList<TextView>()

        fun showSelection(selected: String?) {
            for (view in values) {
                val chosen = view.text.toString() == selected
                view.setBackgroundColor(if (chosen) Color.parseColor("#1E88E5") else Color.parseColor("#EEEEEE"))
                view.setTextColor(if (chosen) Color.WHITE else Color.BLACK)
            }
        }

        for (value in min..max) {
            val view = TextView(requireContext())
            view.text = value.toString()
            view.gravity = Gravity.CENTER
            view.setPadding(0, dp(10), 0, dp(10))
            // Zero width with weight 1 shares the row equally among the cells, eleven of them for
            // NPS.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            params.setMargins(dp(2), 0, dp(2), 0)
            row.addView(view, params)
            values.add(view)
            view.setOnClickListener {
                question.userRating = value.toString()
                question.userAnswer = value.toString()
                showSelection(question.userRating)
                itemSelectionListener?.onRatingSelected(question.conditionMap, value.toString(), isNPS)
            }
        }
        // Restoring writes the answer back without calling the listener.
        if (earlier != null) {
            question.userRating = earlier
            question.userAnswer = earlier
        }
        // Runs even with no earlier answer, so every cell gets the unselected colours.
        showSelection(earlier)
        container.addView(row)

        val minLabel = rating?.labelMinRating
        val maxLabel = rating?.labelMaxRating
        // Shown when either label is set; a missing label becomes an empty but still weighted
        // text, so the other label stays at its edge.
        if (!minLabel.isNullOrEmpty() || !maxLabel.isNullOrEmpty()) {
            val labels = LinearLayout(requireContext())
            labels.orientation = LinearLayout.HORIZONTAL
            val start = textView(minLabel ?: "", 12f)
            val end = textView(maxLabel ?: "", 12f)
            end.gravity = Gravity.END
            labels.addView(start, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            labels.addView(end, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            container.addView(labels)
        }
    }
}
