/*
 * A single text answer option, drawn as a card with an indicator image. Its background and
 * indicator change with the option's state: selected or not for radio options, checked or not for
 * checkboxes, and correct or wrong once answered.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.utils.UIUtils

/**
 * The layout is inflated in init; attrs given to the constructor reach only the RelativeLayout
 * superclass.
 */
class QuizTextOptionView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {
    private var optionText: TextView? = null
    private var optionImage: ImageView? = null
    private var cardView: CardView? = null

    init {
        initView(context, null)
    }

    private fun initView(context: Context?, attrs: AttributeSet?) {

        val root = LayoutInflater.from(context).inflate(R.layout.quiz_text_option, this, true)
        bindViews(root!!)
    }

    private fun bindViews(root: View) {
        optionImage = root.findViewById(R.id.plus_option_image)
        optionText = root.findViewById(R.id.option_text)
        cardView = root.findViewById(R.id.card_view)
    }

    //set data to the views
    fun setQuizContent(option: String) {
        optionText?.text = option
    }

    /**
     * Radio state: the selected state goes to the indicator image, and deselecting also sets the
     * card elevation to 5 dp.
     */
    fun setQuizSelected(selected: Boolean) {
        if (selected) {
            cardView?.background = context.resources.getDrawable(R.drawable.quiz_option_selected_bg)
            optionImage?.isSelected = true
        } else {
            cardView?.background = context.resources.getDrawable(R.drawable.quiz_option_default_bg)
            cardView?.cardElevation = UIUtils.dp2px(context.resources, 5f)
            optionImage?.isSelected = false
        }
    }

    /**
     * Checkbox state swaps the indicator drawable, and deselecting also resets the card elevation.
     */
    fun setQuizSelectedCheckBox(selected: Boolean) {
        if (selected) {
            cardView?.background = context.resources.getDrawable(R.drawable.quiz_option_selected_bg)
            optionImage?.background = context.resources.getDrawable(R.drawable.ic_checkbox_checked)
        } else {
            cardView?.background = context.resources.getDrawable(R.drawable.quiz_option_default_bg)
            cardView?.cardElevation = 5f
            optionImage?.background = context.resources.getDrawable(R.drawable.ic_checkbox_unchecked)
        }
    }

    /**
     * Answered state: the text takes the answered colour. A correct option gets the correct
     * background and the indicator for its kind. A wrong one gets the wrong background, with the
     * wrong checkbox indicator or, for radio, no indicator.
     */
    fun applyAnswerState(isCorrectAnswer: Boolean, isCheckBox: Boolean) {
        optionText?.setTextColor(context.resources.getColor(R.color.quiz_option_answered_text))
        if (isCorrectAnswer) {
            cardView?.background = context.resources.getDrawable(R.drawable.quiz_option_correct_bg)
            if (isCheckBox) {
                optionImage?.background = context.resources.getDrawable(R.drawable.ic_checkbox_correct)
            } else {
                optionImage?.background = context.resources.getDrawable(R.drawable.ic_radio_correct)
            }
        } else {
            cardView?.background = context.resources.getDrawable(R.drawable.quiz_option_wrong_bg)
            if (isCheckBox) {
                optionImage?.background = context.resources.getDrawable(R.drawable.ic_checkbox_wrong)
            } else {
                optionImage?.background = null
            }
        }
    }
}
