/*
 * Shuffles a two-question quiz with QuizRandomizer.shuffleQuiz. It then answers every shown
 * question with that question's own answer and maps each response back through remapResponse. Each
 * remapped response must point to the original question with the same text and carry the original
 * answer. A shuffle that moves questions or options is therefore undone exactly.
 */
package app.quiz2;

import static org.junit.Assert.assertEquals;

import com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard.QuizRandomOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;

/** A shuffled quiz answered right must map back to the right answer of the original order. */
public class QuizRandomizerTest {

    /**
     * The answer is a comma-separated list of option indexes into options.
     */
    private static Map<String, Object> question(String text, String answer, String... options) {
        Map<String, Object> q = new HashMap<>();
        q.put("question", text);
        q.put("answer", answer);
        q.put("options", new ArrayList<>(Arrays.asList(options)));
        return q;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void correctShuffledResponseMapsBackToOriginalAnswer() {
        List<Object> questions = new ArrayList<>();
        questions.add(question("q0", "2", "a", "b", "c"));
        questions.add(question("q1", "1,3", "x", "y", "z", "w"));
        Map<String, Object> inner = new HashMap<>();
        inner.put("questions", questions);
        Map<String, Object> payload = new HashMap<>();
        // This flag asks shuffleQuiz to shuffle the quiz.
        payload.put("isRandomizeQuiz", true);
        payload.put("payload", inner);

        QuizRandomizer randomizer = new QuizRandomizer();
        Pair<Map<String, Object>, QuizRandomOrder> shuffled = randomizer.shuffleQuiz(payload);
        QuizRandomOrder order = shuffled.getSecond();
        List<Map<String, Object>> shownQuestions =
                (List<Map<String, Object>>) ((Map<String, Object>) shuffled.getFirst().get("payload")).get("questions");

        for (int shown = 0; shown < shownQuestions.size(); shown++) {
            Map<String, Object> q = shownQuestions.get(shown);
            HashMap<String, Object> response = new HashMap<>();
            response.put("question", shown);
            // The shown question's answer is already expressed in the shuffled option order.
            response.put("response", q.get("answer"));
            HashMap<String, Object> remapped = randomizer.remapResponse(response, order);
            int original = (Integer) remapped.get("question");
            Map<String, Object> originalQuestion = (Map<String, Object>) questions.get(original);
            assertEquals(originalQuestion.get("question"), q.get("question"));
            // The answer indexes are sorted before comparing, because a multi-choice answer such
            // as "1,3" may come back in another order after remapping.
            List<String> expected = new ArrayList<>(Arrays.asList(((String) originalQuestion.get("answer")).split(",")));
            List<String> actual = new ArrayList<>(Arrays.asList(((String) remapped.get("response")).split(",")));
            expected.sort(null);
            actual.sort(null);
            assertEquals(expected, actual);
        }
    }
}
