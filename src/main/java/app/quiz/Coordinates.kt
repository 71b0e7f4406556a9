/*
 * Holds a point's position, its answer state and an optional answer id, with value equality over
 * all four fields.
 */
package app.quiz

class Coordinates(var x: Float, var y: Float,val answerType: AnswerState,val answerID:Int?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coordinates) return false

        // Float.compareTo is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f,
        // which stays consistent with Float.hashCode.
        if (x.compareTo(other.x) != 0) return false
        if (y.compareTo(other.y) != 0) return false
        if (answerType != other.answerType) return false
        if (answerID != other.answerID) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + answerType.hashCode()
        result = 31 * result + (answerID?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Coordinates(x=$x, y=$y, answerType=$answerType, answerID=$answerID)"
    }
}
