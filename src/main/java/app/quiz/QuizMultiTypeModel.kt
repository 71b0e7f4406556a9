/*
 * One selectable question option with its selection and answer state.
 */
package app.quiz

data class QuizMultiTypeModel(val id: Int, val questionText: String,var isSelected:Boolean,var isAnswer:AnswerState)
