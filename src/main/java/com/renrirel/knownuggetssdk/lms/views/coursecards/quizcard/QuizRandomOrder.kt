/*
 * Records the shuffle applied to one quiz session: question order, option order per question and
 * answers per question. It converts that to and from the nested map stored under "map" in
 * Firebase.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

data class QuizRandomOrder(
    val questionOrder: List<Int>,
    val optionOrders: Map<Int, List<Int>>,
    val answers: Map<Int, String> = emptyMap()
) {
    /**
     * Int keys become strings, so optionOrders {0: [2, 0, 1]} is written as {"0": [2, 0, 1]}.
     */
    fun toFirebaseMap(): Map<String, Any> {
        val rootKey = "map"

        val optionOrdersFirebase = optionOrders.mapKeys { it.key.toString() }
        val answersFirebase = answers.mapKeys { it.key.toString() }

        return hashMapOf(
            rootKey to mapOf(
                "questionOrder" to questionOrder,
                "optionOrders" to optionOrdersFirebase,
                "answers" to answersFirebase
            )
        )
    }

    override fun toString(): String =
        "RandomMap(questionOrder=$questionOrder, optionOrders=$optionOrders, answers=$answers)"

    companion object {

        /**
         * Reads the stored form back. Numbers must be Long and are narrowed to Int, and others are
         * dropped. optionOrders and answers must be lists, with list position as the question key,
         * so [[1, 0], "x"] gives {0: [1, 0]}.
         */
        fun fromMap(map: Map<String, Any>): QuizRandomOrder {
            val questionOrder = (map["questionOrder"] as? List<*> ?: emptyList<Int>())
                .mapNotNull { (it as? Long)?.toInt() }

            val optionOrders = mutableMapOf<Int, List<Int>>()
            val optionList = map["optionOrders"] as? List<*> ?: emptyList<Any>()
            for ((i, value) in optionList.withIndex()) {
                val list = (value as? List<*>)?.mapNotNull { (it as? Long)?.toInt() }
                if (list != null) optionOrders[i] = list
            }

            val answers = mutableMapOf<Int, String>()
            val answerList = map["answers"] as? List<*> ?: emptyList<Any>()
            for ((i, value) in answerList.withIndex()) {
                (value as? String)?.let { answers[i] = it }
            }

            return QuizRandomOrder(questionOrder, optionOrders, answers)
        }
    }


}
