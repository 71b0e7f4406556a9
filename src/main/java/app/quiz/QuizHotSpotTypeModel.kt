/*
 * A hotspot region as vertices, plus the point the user marked, if any.
 */
package app.quiz

data class QuizHotSpotTypeModel(
    val id: Int,
    var coordinates:List<Coordinates>,
    var markedCoordinates:Coordinates?)
