/*
 * Supplies one fragment per survey question to a view pager, choosing the fragment class from the
 * question's type string. getItem builds each page on demand and hands every page the same
 * selection listener, so all answers and navigation events go to one receiver. getItemPosition
 * makes the pager treat every existing page as stale, so a data-set change rebuilds pages from
 * questionItemList.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem
import java.util.Locale

class SurveyPageAdapter(fragmentManager: FragmentManager, val questionItemList: List<QuestionItem>, val surveyItemSelectionListener: SurveyItemSelectionListener) : FragmentStatePagerAdapter(fragmentManager, 1) {

    override fun getCount(): Int {
        return questionItemList.size
    }

    override fun getItem(position: Int): Fragment {
        // Each time a page is built, order is written onto the shared QuestionItem, so the item
        // carries the index of its page.
        with(questionItemList[position]) {
            order = position
            // Lowercasing with Locale.ROOT makes "NPS" and "nps" match alike on any device locale.
            // For example, "NPS" gives a RatingFragment with isNPS1(true). Any type not listed,
            // including a misspelled one, falls back to a text input page.
            when (type.lowercase(Locale.ROOT)) {
                "titledescription" -> return TitleDescriptionFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener)
                "mcq" -> return McqInputFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener).setIsMultiSelect1(false)
                "mcq-multi" -> return McqInputFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener).setIsMultiSelect1(true)
                "mcq-image" -> return ImageChoiceFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener)
                "rating" -> return RatingFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener).isNPS1(false)
                "nps" -> return RatingFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener).isNPS1(true)
                "text" -> return TextInputFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener)
                else -> return TextInputFragment().setQuestionItem1(this).setItemSelectionListener1(surveyItemSelectionListener)
            }
        }
    }

    /**
     * Because this is returned for every page, notifyDataSetChanged discards and recreates all
     * pages, not just the changed ones.
     */
    override fun getItemPosition(`object`: Any): Int {
        // -2 is POSITION_NONE
        return -2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
    }

    /**
     * The same implementation is passed to every page fragment built in getItem.
     */
    interface SurveyItemSelectionListener {
        fun onProceedClicked(questionItem: QuestionItem, onAuto: Boolean = false)
        fun onAnswered(position: Int): Any?
        fun onPreviousClicked(questionItem: QuestionItem)
        fun onMcqSelected(condition: HashMap<String, Any>, index: String)
        fun onMcqMultiSelected(condition: HashMap<String, Any>?, index: String, isSelected: Boolean)
        fun onRatingSelected(condition: HashMap<String, Any>?, rating: String, isNPS: Boolean)
        fun onPreviousButtonCheck(position: Int): Boolean
        fun onSurveyQuestionLoaded(questionItem: QuestionItem)
    }

    fun getQuestions(): List<QuestionItem> {
        return questionItemList
    }
}
