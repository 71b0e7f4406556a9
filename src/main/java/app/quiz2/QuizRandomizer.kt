/*
 * Shuffles a quiz payload's questions, and the options of most question types, and records the
 * permutation in a QuizRandomOrder that can translate the shuffled form back. shuffleQuiz produces
 * the shuffled payload together with that order. remapResponse turns a learner's shuffled question
 * index and 1-based option numbers into original positions. remapQuestions rebuilds the shuffled
 * question list from the original payload and a saved order. Option orders and answers are keyed
 * by shuffled question index, so the order from shuffleQuiz must be reused as is.
 */
package app.quiz2

import com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard.QuizRandomOrder

class QuizRandomizer {
    /**
     * Remaps a response from shuffled ordering to original ordering using QuizRandomOrder
     * @param answerMap The answer Map holding the shuffled question index and the chosen options (shuffled order)
     * @param randomOrder The QuizRandomOrder containing the mapping information
     * @return A new response Map with original ordering for both questions and options
     */
    fun remapResponse(
        answerMap: HashMap<String, Any?>,
        randomOrder: QuizRandomOrder
    ): HashMap<String, Any?> {
        // A missing or non-Int "question", or an index outside questionOrder (as with the empty
        // order of an unrandomized quiz), returns the input map itself.
        val shuffledQuestionIdx = answerMap["question"] as? Int ?: return answerMap
        val originalQuestionIdx = randomOrder.questionOrder.getOrNull(shuffledQuestionIdx)
            ?: return answerMap

        // Works on a copy, so the caller's map keeps its shuffled values.
        val remapped = HashMap(answerMap)
        remapped["question"] = originalQuestionIdx

        // Questions whose options were not shuffled have no entry, so only their question index is
        // translated.
        val optionOrder = randomOrder.optionOrders[shuffledQuestionIdx] ?: return remapped

        // Responses are 1-based option numbers
        val responseKey = answerMap["response"]
        if (responseKey is String) {
            if (responseKey.isBlank()) return remapped
            // optionOrder[shuffledPos] is the original index. Example: with order [2,0,1], "1,3"
            // gives 0→2 and 2→1, so the result is "3,2". Unparsable numbers, and numbers outside
            // the order, are dropped silently.
            val mapped = responseKey
                .split(",")
                .mapNotNull { it.trim().toIntOrNull()?.minus(1) }
                .mapNotNull { idx -> optionOrder.getOrNull(idx) }
                .map { (it + 1).toString() }
            remapped["response"] = mapped.joinToString(",")
            return remapped
        }

        if (responseKey is List<*>) {
            // Same translation for a list of number strings; non-string elements are dropped, and
            // a response of any other type keeps its shuffled value.
            val mapped = responseKey
                .mapNotNull { (it as? String)?.trim()?.toIntOrNull()?.minus(1) }
                .mapNotNull { idx -> optionOrder.getOrNull(idx) }
                .map { (it + 1).toString() }
            remapped["response"] = mapped
        }

        return remapped
    }

    fun remapQuestions(
        originalPayload: Map<String, Any>,
        randomOrder: QuizRandomOrder
    ): Map<String, Any> {
        val payload = originalPayload["payload"] as? Map<String, Any?> ?: return originalPayload
        val originalQuestions = payload["questions"] as? List<Map<String, Any?>> ?: return originalPayload

        // Output position i takes original question questionOrder[i]; an order pointing past the
        // original list throws here.
        val reorderedQuestions = randomOrder.questionOrder.mapIndexed { shuffledIndex, originalQuestionIndex ->
            val question = originalQuestions[originalQuestionIndex].toMutableMap()

            val optionOrder = randomOrder.optionOrders[shuffledIndex]
            if (optionOrder != null && question["options"] is List<*>) {
                val options = question["options"] as List<*>
                // An option index the question lacks becomes an empty string.
                val reorderedOptions = optionOrder.map { optionIndex ->
                    options.getOrNull(optionIndex) ?: ""
                }
                question["options"] = reorderedOptions
            }

            // Answers that shuffleQuiz renumbered replace the stored answer.
            randomOrder.answers[shuffledIndex]?.let { question["answer"] = it }

            question
        }

        return originalPayload.toMutableMap().apply {
            // Top-level keys are kept, but the new inner payload holds only "questions".
            this["payload"] = mapOf("questions" to reorderedQuestions)
        }
    }

    fun shuffleQuiz(
        originalPayload: Map<String, Any?>
    ): Pair<Map<String, Any?>, QuizRandomOrder> {
        // An absent or non-Boolean flag counts as false, and the payload is returned with an empty
        // order.
        val isRandomized = originalPayload["isRandomizeQuiz"] as? Boolean ?: false
        if (!isRandomized) {
            return Pair(originalPayload, QuizRandomOrder(emptyList(), emptyMap()))
        }

        val payload = originalPayload["payload"] as? Map<String, Any?> ?: return Pair(originalPayload, QuizRandomOrder(emptyList(), emptyMap()))
        val questions = payload["questions"] as? List<Any?> ?: return Pair(originalPayload, QuizRandomOrder(emptyList(), emptyMap()))

        // Pairing each question with its original index before shuffling yields
        // questionOrder[shuffledIndex] = originalIndex.
        val indexedQuestions = questions.mapIndexed { index, question -> Pair(index, question) }
        val shuffledIndexedQuestions = indexedQuestions.shuffled()

        val reorderedQuestions = mutableListOf<Map<String, Any?>>()
        val questionOrder = ArrayList<Int>()
        val originalAnswerMappings = mutableMapOf<Int, List<Int>>()
        val shuffledAnswerMappings = mutableMapOf<Int, String>()

        // A question that is not a map throws ClassCastException.
        shuffledIndexedQuestions.forEachIndexed { shuffledIndex, (originalIndex, question) ->
            val questionMap = (question as Map<String, Any?>).toMutableMap()

            questionOrder.add(originalIndex)

            val questionType = questionMap["type"] as? String

            // These types keep their option order and get no optionOrders or answers entry; a
            // missing type is shuffled.
            val shuffleOptions = questionType !in listOf("hotspots", "match", "dragndrop")

            if (shuffleOptions && questionMap["options"] is List<*>) {
                val options = questionMap["options"] as List<Any?>
                val shuffledWithIndices = options.withIndex().shuffled()
                val shuffledOptions = shuffledWithIndices.map { it.value }
                // optionIndices[newPosition] = originalPosition.
                val optionIndices = shuffledWithIndices.map { it.index }
                questionMap["options"] = shuffledOptions

                originalAnswerMappings[shuffledIndex] = optionIndices

                val originalAnswer = questionMap["answer"] as? String ?: ""
                val originalAnswerIndices = originalAnswer.split(",")
                    .mapNotNull { it.trim().toIntOrNull()?.minus(1) }
                // Example: answer "1" with optionIndices [2,0,1]: original index 0 now sits at
                // position 1, so the answer becomes "2". A non-string answer becomes "", and the
                // unconverted text is kept under "originalAnswer".
                val newAnswerIndices = originalAnswerIndices
                    .mapNotNull { originalOptionIndex -> optionIndices.indexOf(originalOptionIndex).takeIf { it >= 0 }?.plus(1) }
                    .joinToString(",") { indexToText(it) }
                questionMap["answer"] = newAnswerIndices
                questionMap["originalAnswer"] = originalAnswer
                shuffledAnswerMappings[shuffledIndex] = newAnswerIndices
            }

            reorderedQuestions.add(questionMap)
        }

        val shuffledPayload = originalPayload.toMutableMap().apply {
            this["payload"] = HashMap(mapOf("questions" to reorderedQuestions))
        }

        val quizRandomOrder = QuizRandomOrder(
            questionOrder = questionOrder,
            optionOrders = originalAnswerMappings,
            answers = shuffledAnswerMappings
        )

        return Pair(shuffledPayload, quizRandomOrder)
    }

    private fun indexToText(index: Int): CharSequence = index.toString()
}
