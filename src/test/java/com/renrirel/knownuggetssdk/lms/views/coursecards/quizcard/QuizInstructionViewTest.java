/*
 * Robolectric tests of QuizInstructionView on a plain Application context. card() builds the quiz
 * card map, show() passes the count of attempts used through the listener setter and then binds
 * the card, and text() reads a label by id. The tests check the attempts-left, pass-mark and
 * time-limit labels, and that the start button runs the listener.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.renrirel.knownuggetssdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The quiz card's instruction header (attempts left, pass mark, time limit, start). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuizInstructionViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each non-null time becomes a question's timeInSec; a null still adds a question with no
     * time. passMark is a count of questions.
     */
    private static HashMap<String, Object> card(long attempts, long passMark, boolean timer, Long... times) {
        ArrayList<HashMap<String, Object>> questions = new ArrayList<>();
        for (Long t : times) {
            HashMap<String, Object> q = new HashMap<>();
            if (t != null) q.put("timeInSec", t);
            questions.add(q);
        }
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("questions", questions);
        HashMap<String, Object> card = new HashMap<>();
        card.put("title", "Safety quiz");
        card.put("attempts", attempts);
        card.put("passMark", passMark);
        card.put("isTimer", timer);
        card.put("payload", payload);
        return card;
    }

    private QuizInstructionView show(HashMap<String, Object> card, long used) {
        QuizInstructionView view = new QuizInstructionView(context, null);
        // The used count is set before the card is bound, the order both tests follow.
        view.setStartButtonClickListener(() -> { }, used);
        view.setInstructionView(card);
        return view;
    }

    private static String text(QuizInstructionView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAttemptsLeftPassMarkAndTimeLimitAndStarts() {
        // With 3 attempts and 1 used, 2 are left. The times 30 s and 45 s add to 75 s, shown as 1
        // min 15 sec, and the null third question adds nothing but counts toward the 3 for the
        // pass mark.
        QuizInstructionView view = show(card(3, 2, true, 30L, 45L, null), 1);
        assertEquals("Safety quiz", text(view, R.id.quiz_instruction_title));
        assertEquals("2 left", text(view, R.id.quiz_instruction_attempts_label));
        // 2 of 3 questions truncates to 66 %
        assertEquals("66 % to pass", text(view, R.id.quiz_instruction_score));
        assertEquals("1 min 15 sec", text(view, R.id.quiz_instruction_time_text));

        boolean[] started = {false};
        // A second listener replaces the no-op one, and the click is expected to run it.
        view.setStartButtonClickListener(() -> started[0] = true, 1);
        view.findViewById(R.id.quiz_instruction_btn).performClick();
        assertTrue(started[0]);
    }

    @Test
    public void lastAttemptUnlimitedAttemptsAndUntimedQuiz() {
        // 2 attempts with 1 used leaves one, shown as the final attempt.
        assertEquals("Final attempt", text(show(card(2, 1, false, 30L), 1), R.id.quiz_instruction_attempts_label));

        // An attempts value of 0 reads as Unlimited, even with 5 used.
        QuizInstructionView unlimited = show(card(0, 0, true), 5);
        assertEquals("Unlimited", text(unlimited, R.id.quiz_instruction_attempts_label));
        // a timer flag with no question times, and no questions for the pass mark
        assertEquals("Untimed", text(unlimited, R.id.quiz_instruction_time_text));
        assertEquals("0 % to pass", text(unlimited, R.id.quiz_instruction_score));
    }
}
