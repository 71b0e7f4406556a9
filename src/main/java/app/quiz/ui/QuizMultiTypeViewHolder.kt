package app.quiz.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemQuizMultiTypeBinding
import app.quiz.AnswerState
import app.quiz.QuizMultiTypeModel
import com.renrirel.knownuggetssdk.lms.views.coursecards.QuizOptionsView

/**
 * Binds one answer choice. The click sends the opposite of the current selection to the adapter,
 * which decides the final state.
 */
class QuizMultiTypeViewHolder(private val rootViewBinding: ItemQuizMultiTypeBinding) : RecyclerView.ViewHolder(rootViewBinding.root) {
    private fun onItemClicked(onItemSelected: (QuizMultiTypeModel, Boolean) -> Unit, quizMultiTypeModel: QuizMultiTypeModel, view: View?) {
        // In single-select, tapping the chosen item passes false, but applySelection ignores the
        // flag and keeps it selected.
        onItemSelected(quizMultiTypeModel, !quizMultiTypeModel.isSelected)
    }

    fun bind(quizMultiTypeModel: QuizMultiTypeModel, onItemSelected: (QuizMultiTypeModel, Boolean) -> Unit, questionType: QuizOptionsView.QuestionType) {
        rootViewBinding.quizView.setQuizContent(quizMultiTypeModel.questionText)
        setSelectedState(quizMultiTypeModel.isSelected, questionType)
        // Only CORRECT changes the view, and nothing here undoes it, so a recycled holder can keep
        // the correct styling.
        if (quizMultiTypeModel.isAnswer == AnswerState.CORRECT) {
            rootViewBinding.quizView.applyAnswerState(true, questionType == QuizOptionsView.QuestionType.MULTI_SELECT)
        }
        rootViewBinding.quizView.setOnClickListener { view: View? ->
            this.onItemClicked(onItemSelected, quizMultiTypeModel, view)
        }
    }

    /**
     * Multi-select uses the checkbox style, and every other question type uses the single-choice
     * style.
     */
    fun setSelectedState(selected: Boolean, questionType: QuizOptionsView.QuestionType) {
        if (questionType == QuizOptionsView.QuestionType.MULTI_SELECT) {
            rootViewBinding.quizView.setQuizSelectedCheckBox(selected)
        } else {
            rootViewBinding.quizView.setQuizSelected(selected)
        }
    }

}
