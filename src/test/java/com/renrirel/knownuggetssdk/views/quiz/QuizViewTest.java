/*
 * Checks quizzes taken inline in NuggetView, reusing NuggetViewSurveyTest's Host. Each test signs
 * in a learner of org1, builds a scored quiz nugget with options A, B and C, starts it and taps
 * options by their visible text. The first test checks the response request in
 * newQuizResponseRequest, the score in quizProgress and a consumed analytics event. The second
 * checks that two checkbox questions are both scored. The local find differs from the survey one
 * in matching only views that are shown.
 */
package com.renrirel.knownuggetssdk.views.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.nugget.NuggetView;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A quiz nugget is taken inline in NuggetView; the answers and the score are written. */
@RunWith(RobolectricTestRunner.class)
public class QuizViewTest {

    @Test
    public void takenQuizWritesAnswersAndScore() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "learner@org1");
        // The paths read below depend on org1 being stored as the organization.
        assertEquals("org1", DataUtils.getOrganization(host));

        Nugget nugget = new Nugget();
        nugget.setKey("qz1");
        nugget.setType("quiz");
        nugget.setClassificationType("quiz");
        nugget.setName("Safety quiz");
        // No attempts are used yet, and a pass mark of 1 means one correct answer passes.
        nugget.setAttempts(0);
        nugget.setPassMark(1);
        // The right answers are 2 and 1, which are B and A with the helper's options.
        nugget.getPayload().questions = new ArrayList<>(Arrays.asList(
                question("Where is the exit?", "2"), question("Who to call?", "1")));

        NuggetView view = new NuggetView(host);
        host.setContentView(view);
        assertTrue(view.initialize(nugget, null, false, false, false, false, true, "feed", false, false, false, false, host));
        shadowOf(Looper.getMainLooper()).idle();

        // The quiz first shows a start button, and this click brings up question one.
        view.findViewById(R.id.btn_start_quiz).performClick();
        answer(view, "B");
        // Both answers are B, which is right for the first question and wrong for the second,
        // giving a score of 1/2.
        answer(view, "B");

        Map<?, ?> requests = (Map<?, ?>) SignedIn.read(host, "newQuizResponseRequest");
        // the database stand-in lives for the whole run: other tests' requests may stand beside this one
        Map<?, ?> request = null;
        for (Object each : requests.values()) {
            if ("qz1".equals(((Map<?, ?>) each).get("quizId"))) request = (Map<?, ?>) each;
        }
        assertNotNull(request);
        assertEquals(uid, request.get("user"));
        // The request carries nuggetType training even though the nugget's classification is quiz.
        assertEquals("training", request.get("nuggetType"));
        List<?> answers = (List<?>) request.get("answers");
        assertEquals(2, answers.size());
        // Each response is the chosen option's position counting from one, so B gives 2 for both
        // answers.
        assertEquals("2", ((Map<?, ?>) answers.get(0)).get("response"));
        assertEquals("2", ((Map<?, ?>) answers.get(1)).get("response"));

        // Progress sits under the quiz key twice: uid, then qz1, then qz1 again.
        Map<?, ?> progress = (Map<?, ?>) SignedIn.read(host, "clientOrganizations/org1/quizProgress/" + uid + "/qz1/qz1");
        assertNotNull(progress);
        assertEquals("1/2", progress.get("score"));
        // One right answer meets the pass mark of 1, so the quiz counts as consumed.
        List<String> events = new ArrayList<>();
        // analyticsRequest also collects entries from other tests, so events are filtered by
        // nuggetId.
        for (Object e : ((Map<?, ?>) SignedIn.read(host, "analyticsRequest")).values()) {
            if ("qz1".equals(((Map<?, ?>) e).get("nuggetId"))) events.add((String) ((Map<?, ?>) e).get("event"));
        }
        assertTrue(events.toString(), events.contains("consumed"));
    }

    @Test
    public void twoCheckboxQuestionsAreBothScored() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "learner@org1");

        Nugget nugget = new Nugget();
        nugget.setKey("qz2");
        nugget.setType("quiz");
        nugget.setClassificationType("quiz");
        nugget.setName("Checklist quiz");
        nugget.setAttempts(0);
        nugget.setPassMark(1);
        QuestionItem first = question("Which gloves?", "2");
        // Both questions are checkboxes, so Next is pressed after each choice instead of waiting
        // for auto-advance.
        first.setType("checkbox");
        QuestionItem second = question("Which apron?", "1");
        second.setType("checkbox");
        nugget.getPayload().questions = new ArrayList<>(Arrays.asList(first, second));

        NuggetView view = new NuggetView(host);
        host.setContentView(view);
        assertTrue(view.initialize(nugget, null, false, false, false, false, true, "feed", false, false, false, false, host));
        shadowOf(Looper.getMainLooper()).idle();

        view.findViewById(R.id.btn_start_quiz).performClick();
        // B for the first question (answer 2) and A for the second (answer 1) are both right, so
        // the score should be 2/2.
        find(view, TextView.class, "B").performClick();
        view.findViewById(R.id.nextButton).performClick();
        find(view, TextView.class, "A").performClick();
        view.findViewById(R.id.nextButton).performClick();
        // Lets the last Next and the progress write finish before the score is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Map<?, ?> progress = (Map<?, ?>) SignedIn.read(host, "clientOrganizations/org1/quizProgress/" + uid + "/qz2/qz2");
        assertEquals("2/2", progress.get("score"));
    }

    /**
     * Builds a scored mcq question with options A, B and C. The answer is the right option's
     * position counting from one, so 2 means B.
     */
    private static QuestionItem question(String text, String answer) {
        QuestionItem q = new QuestionItem();
        q.setType("mcq");
        q.setText(text);
        q.setOptions(new ArrayList<>(Arrays.asList("A", "B", "C")));
        q.setAnswer(answer);
        q.setScored(true);
        return q;
    }

    /** Taps an option, then lets the quiz's own auto-advance run. */
    private static void answer(View root, String option) {
        find(root, TextView.class, option).performClick();
        // Runs the main looper for two seconds so the auto-advance after a tap can move on to the
        // next question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // isShown requires the view and every ancestor to be visible and attached, so only options
        // on screen match, even if options with the same labels from another question are in the
        // tree.
        if (type.isInstance(root) && root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
