/*
 * One drag-and-match item; its mutable fields record what was matched to it and its answer state.
 */
package app.quiz

data class QuizDragNMatchModel(
    val id: String,
    val text: String?,
    val imageUrl: String?,
    val isSource: Boolean,
    var sourceValue: QuizDragNMatchModel?,
    var answerType:AnswerState,
    var isAnswered:Boolean,
    var coordinates:FloatArray?,
    val withPair: Boolean
)
