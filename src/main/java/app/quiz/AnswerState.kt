/*
 * The declared order gives ordinals NO_ANSWER 0, WRONG 1, CORRECT 2.
 */
package app.quiz

/** The state of one answer of a quiz question: not answered yet, answered wrong, answered right. */
enum class AnswerState {
    NO_ANSWER,
    WRONG,
    CORRECT
}
