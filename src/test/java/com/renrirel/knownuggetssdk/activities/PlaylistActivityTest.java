/*
 * Runs PlaylistActivity as a chain of screens: the playlist starts each item, and the helper open
 * takes its next started intent, checks the target class and builds that screen. The first test
 * arrives from a shared-playlist notification whose items are seeded in the database. The second
 * passes a sequential course in the intent, where next waits for a passed quiz whose result is
 * written under the user's course progress. The third shows a single banner module. In each, the
 * last item's button must finish the playlist activity.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.QuizNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.SurveyNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TaskNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VerticalNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.PlaylistResponse;
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;
import com.renrirel.knownuggetssdk.views.notification.NotificationView;
import com.renrirel.knownuggetssdk.views.notification.NotificationViewYoutubeTest;
import com.renrirel.knownuggetssdk.views.quiz.QuizView;
import com.renrirel.knownuggetssdk.views.survey.SurveyView;
import com.renrirel.knownuggetssdk.views.task.TaskDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A shared playlist opened from the notification list (its items from the server's getPlaylist answer) steps through its quiz, survey and task, each in its own screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    @Test
    public void sharedPlaylistOpensEachItemInItsScreenAndNextMovesOn() {
        // A host activity borrowed from another test serves as the parent that opens the
        // notification list.
        NotificationViewYoutubeTest.Host host = Robolectric.buildActivity(NotificationViewYoutubeTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "walker@org1");
        DatabaseReference root = SignedIn.root(host);
        DatabaseReference org = root.child("clientOrganizations").child("org1");
        // The playlist nugget lists q1, s1 and t1 in that order, which is the order the screens
        // open below.
        org.child("nuggets").child("general").child("pl1").setValue(map("name", "Induction", "type", "playlist",
                "payload", map("nuggetIds", Arrays.asList(map("nuggetId", "q1"), map("nuggetId", "s1"), map("nuggetId", "t1")))));
        org.child("users").child("au1").setValue(map("firstName", "Ana", "lastName", "Silva"));
        // A shared-nugget notification under the user pointing at pl1 and author au1; it is row 0
        // of the list clicked below.
        org.child("notifications").child(uid).child("k1").setValue(map("type", "new_nugget_shared",
                "nuggetPayload", map("nuggetId", "pl1", "authorId", "au1")));
        // the playlist's items, which the server's getPlaylist answer (stubs/backend) gathers
        Map<String, Object> question = map("type", "mcq", "text", "Where is the exit?",
                "options", Arrays.asList("A", "B"), "answer", "1", "scored", true);
        // nextSection "submit" makes this single section the survey's last.
        Map<String, Object> section = map("name", "Feedback", "nextSection", "submit", "questions",
                Collections.singletonList(map("type", "mcq", "text", "Clear?", "options", Arrays.asList("Yes", "No"))));
        // Each item sits under its own classification: the quiz under quiz, the survey under
        // general, the task under tasklist.
        org.child("nuggets").child("quiz").child("q1").setValue(map("type", "quiz", "classificationType", "quiz", "author", "au1",
                "attempts", 1, "payload", map("questions", Collections.singletonList(question))));
        org.child("nuggets").child("general").child("s1").setValue(map("type", "survey", "classificationType", "general",
                "author", "au1", "initSection", "sec1", "sections", map("sec1", section)));
        org.child("nuggets").child("tasklist").child("t1").setValue(map("type", "tasklist", "author", "au1"));

        // Built straight on the host with no attributes; the idle lets it load the notification.
        NotificationView view = new NotificationView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) view.findViewById(ResourceIds.F9)).performItemClick(null, 0, 0);
        // Runs the work the click queued, so the started intent is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), started.getComponent().getClassName());
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // open consumes the playlist's next started intent, so the first one must be the quiz.
        QuizNuggetActivity quiz = open(playlist, QuizNuggetActivity.class);
        assertTrue(holds(quiz.findViewById(ResourceIds.quizNuggetContainer), QuizView.class));
        // The quiz's primary button closes its screen; the playlist is then expected to start the
        // survey, which the next open checks.
        quiz.findViewById(ResourceIds.primaryButton).performClick();
        assertTrue(quiz.isFinishing());

        SurveyNuggetActivity survey = open(playlist, SurveyNuggetActivity.class);
        assertTrue(holds(survey.findViewById(ResourceIds.surveyNuggetContainer), SurveyView.class));
        survey.findViewById(ResourceIds.primaryButton).performClick();

        TaskNuggetActivity task = open(playlist, TaskNuggetActivity.class);
        assertTrue(holds(task.findViewById(ResourceIds.taskNuggetContainer), TaskDetailView.class));
        // the last item's button finishes the playlist
        task.findViewById(ResourceIds.primaryButton).performClick();
        // The last item's button closes the playlist itself, not only the task screen.
        assertTrue(playlist.isFinishing());
    }

    @Test
    public void inASequentialCourseNextWaitsForThePassedQuizWhichStaysDoneWhenReopened() {
        NotificationViewYoutubeTest.Host host = Robolectric.buildActivity(NotificationViewYoutubeTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "learner2@org1");
        // The course is built in the intent instead of the database, so these nuggets need no
        // seeding.
        Nugget quiz = new Nugget();
        quiz.setKey("cq1");
        quiz.setType("quiz");
        quiz.setClassificationType("quiz");
        quiz.setAttempts(0);
        // With one scored question and a pass mark of 1, only the right answer passes.
        quiz.setPassMark(1);
        QuestionItem question = new QuestionItem();
        question.setType("mcq");
        question.setText("Where is the exit?");
        question.setOptions(new ArrayList<>(Arrays.asList("A", "B")));
        // Option B is the one clicked and the quiz then completes, so "2" names the second option.
        question.setAnswer("2");
        question.setScored(true);
        quiz.getPayload().questions = new ArrayList<>(Collections.singletonList(question));
        Nugget survey = new Nugget();
        survey.setKey("cs1");
        survey.setType("survey");
        // The course id co1 becomes part of the progress path checked below.
        PlaylistResponse course = new PlaylistResponse();
        course.setNuggets(new ArrayList<>(Arrays.asList(quiz, survey)));
        course.setCourseId("co1");
        // as CourseDetailView starts it
        Intent intent = new Intent(host, PlaylistActivity.class).putExtra("isFromCourse", true)
                .putExtra("coursesResponse", course).putExtra("position", 0).putExtra("sequence", true)
                .putExtra("courseType", "v2");
        // Started as the course screen starts it, with position 0 so the quiz opens first.
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();

        QuizNuggetActivity quizScreen = open(playlist, QuizNuggetActivity.class);
        View next = quizScreen.findViewById(ResourceIds.primaryButton);
        // sequence is on, so next stays disabled until the quiz is passed.
        assertFalse(next.isEnabled());
        quizScreen.findViewById(R.id.btn_start_quiz).performClick();
        // find picks the visible option text B inside the quiz container.
        find(quizScreen.findViewById(ResourceIds.quizNuggetContainer), "B").performClick();
        // idleFor runs 2 seconds of looper time so the answer check and the progress write
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Progress is stored per user, course and nugget:
        // userFeed/<uid>/course/co1/progress/cq1/status.
        assertEquals("completed", SignedIn.read(host, "clientOrganizations/org1/userFeed/" + uid + "/course/co1/progress/cq1/status"));
        // The same next button, taken before the answer, is now enabled.
        assertTrue(next.isEnabled());

        next.performClick();
        SurveyNuggetActivity surveyScreen = open(playlist, SurveyNuggetActivity.class);
        // The secondary button goes back, so the playlist starts the quiz again.
        surveyScreen.findViewById(ResourceIds.secondaryButton).performClick();
        // The reopened quiz enables next at once, so its completed state carries over rather than
        // resetting.
        assertTrue(open(playlist, QuizNuggetActivity.class).findViewById(ResourceIds.primaryButton).isEnabled());
    }

    /** A banner module of a course opens in the banner screen with the playlist's navigation, whose button ends the course. */
    @Test
    public void aCourseBannerModuleShowsThePlaylistNavigation() {
        NotificationViewYoutubeTest.Host host = Robolectric.buildActivity(NotificationViewYoutubeTest.Host.class).setup().get();
        SignedIn.user(host, "org1", "viewer3@org1");
        ImageItem image = new ImageItem();
        image.setUrl("file:///banner.jpg");
        image.setContentType("image/jpeg");
        Nugget banner = new Nugget();
        banner.setKey("cb1");
        banner.setType("banner-image");
        banner.setClassificationType("general");
        banner.getPayload().setImages(new ArrayList<>(Collections.singletonList(image)));
        PlaylistResponse course = new PlaylistResponse();
        course.setNuggets(new ArrayList<>(Collections.singletonList(banner)));
        course.setCourseId("co2");
        Intent intent = new Intent(host, PlaylistActivity.class).putExtra("isFromCourse", true)
                .putExtra("coursesResponse", course).putExtra("position", 0).putExtra("courseType", "v2");
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();

        // A banner module opens in VerticalNuggetActivity, whose next button carries the playlist
        // navigation.
        TextView next = open(playlist, VerticalNuggetActivity.class).findViewById(ResourceIds.nextButton);
        // With one module this is also the last, so the button reads the finish-course text.
        assertEquals(host.getString(R.string.detail_finish_course), next.getText().toString());
        next.performClick();
        assertTrue(playlist.isFinishing());
    }

    /**
     * Each call takes the next intent from the playlist's started-activity queue, so calls must
     * follow the order the playlist starts screens.
     */
    private static <T extends Activity> T open(Activity playlist, Class<T> screen) {
        Intent next = shadowOf(playlist).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean holds(ViewGroup container, Class<?> type) {
        return container.getChildCount() == 1 && type.isInstance(container.getChildAt(0));
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the given text; hidden
     * views are skipped, and null comes back when nothing matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads alternate keys and values, so map("a", 1, "b", 2) gives {a=1, b=2}; keys must be
     * Strings, and an odd count throws at the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}
