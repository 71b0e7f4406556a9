/*
 * Draws one quiz option and forwards taps on it. bind sets the option content and the single- or
 * multi-select selection style. It then either applies the correct-answer styling or restores the
 * text colour and single-choice icon captured at construction. Last, it attaches a click listener
 * that asks the adapter's callback for the opposite of the option's current isSelected value.
 */
package app.quiz.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemQuizMultiTypeBinding
import app.quiz.AnswerState
import app.quiz.QuizMultiTypeModel
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.coursecards.QuizOptionsView

class QuizMultiTypeViewHolder(private val rootViewBinding: ItemQuizMultiTypeBinding) : RecyclerView.ViewHolder(rootViewBinding.root) {
    // The option's text colour and icon as inflated, which the correct styling replaces.
    private val optionText: TextView? = rootViewBinding.quizView.findViewById(R.id.option_text)
    /**
     * Null when the text view is not found, in which case restoring the colour is skipped.
     */
    private val defaultTextColors = optionText?.textColors
    private val optionImage: ImageView? = rootViewBinding.quizView.findViewById(R.id.plus_option_image)
    private val defaultIcon = optionImage?.background

    /**
     * Requests the opposite of the current flag; the adapter decides what actually changes.
     */
    private fun onItemClicked(onItemSelected: (QuizMultiTypeModel, Boolean) -> Unit, quizMultiTypeModel: QuizMultiTypeModel, view: View?) {
        onItemSelected(quizMultiTypeModel, !quizMultiTypeModel.isSelected)
    }

    fun bind(quizMultiTypeModel: QuizMultiTypeModel, onItemSelected: (QuizMultiTypeModel, Boolean) -> Unit, questionType: QuizOptionsView.QuestionType) {
        rootViewBinding.quizView.setQuizContent(quizMultiTypeModel.questionText)
        // Selection is applied before answer styling, so anything both touch ends with the answer
        // styling's value.
        setSelectedState(quizMultiTypeModel.isSelected, questionType)
        // CORRECT applies the correct styling. Any other state undoes what setSelectedState does
        // not reset (the text colour and the single-choice icon), so a recycled holder does not
        // keep it.
        if (quizMultiTypeModel.isAnswer == AnswerState.CORRECT) {
            rootViewBinding.quizView.applyAnswerState(true, questionType == QuizOptionsView.QuestionType.MULTI_SELECT)
        } else {
            defaultTextColors?.let { optionText?.setTextColor(it) }
            if (questionType != QuizOptionsView.QuestionType.MULTI_SELECT) {
                optionImage?.background = defaultIcon
            }
        }
        // A new listener on each bind captures this bind's model, so a recycled holder reports the
        // option it now shows.
        rootViewBinding.quizView.setOnClickListener { view: View? ->
            this.onItemClicked(onItemSelected, quizMultiTypeModel, view)
        }
    }

    /**
     * Multi-select uses the checkbox style and every other question type the single-choice style.
     */
    fun setSelectedState(selected: Boolean, questionType: QuizOptionsView.QuestionType) {
        if (questionType == QuizOptionsView.QuestionType.MULTI_SELECT) {
            rootViewBinding.quizView.setQuizSelectedCheckBox(selected)
        } else {
            rootViewBinding.quizView.setQuizSelected(selected)
        }
    }

}
