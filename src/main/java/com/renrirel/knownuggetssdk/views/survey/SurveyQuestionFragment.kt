/*
 * Builds every page in code: a scrolling column with the question's title and text, then the
 * subclass's addAnswerViews, and a navigation bar fixed below. The self-referencing type parameter
 * T lets the chained setters return the concrete subclass, so a caller can go on to call
 * setIsMultiSelect1 or isNPS1. The question and listener must be set before onCreateView; without
 * a question the page is only an empty scroll area. Subclasses write answers straight into the
 * QuestionItem, read earlier ones through storedAnswer, and take their option order from
 * displayedOptions, which is cached per fragment instance.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem

/**
 * One page of the survey pager (SurveyPageAdapter): shows a question, keeps the user's answer on
 * the QuestionItem (which SurveyCard reads when the user proceeds) and reports selections and the
 * previous / next taps to the SurveyItemSelectionListener. The setters return the fragment itself
 * so the adapter can chain them.
 */
abstract class SurveyQuestionFragment<T : SurveyQuestionFragment<T>> : Fragment() {
    protected var questionItem: QuestionItem? = null
    /**
     * A null listener leaves the page working but silent: nothing is reported, storedAnswer gives
     * null and no previous button appears.
     */
    protected var itemSelectionListener: SurveyPageAdapter.SurveyItemSelectionListener? = null

    @Suppress("UNCHECKED_CAST")
    fun setQuestionItem1(questionItem: QuestionItem): T {
        this.questionItem = questionItem
        // The unchecked cast holds because each subclass passes itself as T.
        return this as T
    }

    @Suppress("UNCHECKED_CAST")
    fun setItemSelectionListener1(listener: SurveyPageAdapter.SurveyItemSelectionListener): T {
        this.itemSelectionListener = listener
        return this as T
    }

    /** Adds the page's own answer views below the question text. */
    protected abstract fun addAnswerViews(container: LinearLayout, question: QuestionItem)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(context)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        val padding = dp(16)
        content.setPadding(padding, padding, padding, padding)
        scroll.addView(content)
        // Height 0 with weight 1 gives the scroll area whatever space the navigation bar leaves,
        // so the bar stays visible under long content.
        page.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val question = questionItem
        if (question != null) {
            val title = question.title
            if (!title.isNullOrEmpty()) {
                content.addView(textView(title, 20f))
            }
            val text = question.text
            if (!text.isNullOrEmpty()) {
                content.addView(textView(text, 18f))
            }
            addAnswerViews(content, question)
            page.addView(navigationBar(question))
        }
        return page
    }

    /** The page that becomes current asks the host to load the question's audio. */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so coming back to a page reports its question
        // again.
        questionItem?.let { itemSelectionListener?.onSurveyQuestionLoaded(it) }
    }

    /** The answer the host stored for this question, shown again when the page is revisited. */
    protected fun storedAnswer(question: QuestionItem): Any? = itemSelectionListener?.onAnswered(question.order)

    private fun navigationBar(question: QuestionItem): View {
        val context = requireContext()
        val bar = LinearLayout(context)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.END
        val padding = dp(16)
        // Half padding on top, because the content column above already ends in padding.
        bar.setPadding(padding, padding / 2, padding, padding)
        // The previous button only shows when there is a page or a section to go back to.
        if (itemSelectionListener?.onPreviousButtonCheck(question.order) == true) {
            val previous = Button(context)
            previous.setText(R.string.lms_card_previous)
            previous.setOnClickListener { itemSelectionListener?.onPreviousClicked(question) }
            bar.addView(previous)
        }
        val next = Button(context)
        next.setText(R.string.lms_card_next)
        // Next is always shown; whether the answer allows moving on is left to the listener.
        next.setOnClickListener { itemSelectionListener?.onProceedClicked(question) }
        bar.addView(next)
        return bar
    }

    protected fun textView(text: CharSequence, sizeSp: Float): TextView {
        val view = TextView(requireContext())
        view.text = text
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        view.setPadding(0, 0, 0, dp(12))
        return view
    }

    /**
     * Truncates to whole pixels: 10dp at density 2.625 is 26.25, which gives 26.
     */
    protected fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The question's options with their positions in the question, shuffled for display when the
     * question asks for random order; answers always store the original position.
     */
    protected fun displayedOptions(question: QuestionItem): List<Pair<Int, String>> {
        // Shuffled once per page, so recreating the page's view keeps the order.
        optionOrder?.let { return it }
        // A question without options gives an empty list, so no choices are shown.
        val options = (question.options ?: emptyList<String>()).mapIndexed { index, option -> Pair(index, option) }
        // The shuffle moves whole pairs, so each option keeps its original index for the stored
        // answer.
        val order = if (question.isIsRandomiseOption) options.shuffled() else options
        optionOrder = order
        return order
    }

    /**
     * Null until displayedOptions first runs; it is not saved with the fragment's state, so a new
     * instance shuffles afresh.
     */
    private var optionOrder: List<Pair<Int, String>>? = null
}
