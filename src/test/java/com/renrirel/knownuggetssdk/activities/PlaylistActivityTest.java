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

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.QuizNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.SurveyNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TaskNuggetActivity;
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
import java.util.List;
import java.util.Map;

/** C8: a shared playlist opened from the notification list steps through its quiz, survey and task, each in its own screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    @Test
    public void sharedPlaylistOpensEachItemInItsScreenAndNextMovesOn() {
        NotificationViewYoutubeTest.Host host = Robolectric.buildActivity(NotificationViewYoutubeTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "walker@org1");
        DatabaseReference root = SignedIn.root(host);
        DatabaseReference org = root.child("clientOrganizations").child("org1");
        org.child("nuggets").child("general").child("pl1").setValue(map("name", "Induction", "type", "playlist"));
        org.child("users").child("au1").setValue(map("firstName", "Ana", "lastName", "Silva"));
        org.child("notifications").child(uid).child("k1").setValue(map("type", "new_nugget_shared",
                "nuggetPayload", map("nuggetId", "pl1", "authorId", "au1")));
        // the server's side of getPlaylist: the playlist's items and their authors
        Map<String, Object> question = map("type", "mcq", "text", "Where is the exit?",
                "options", Arrays.asList("A", "B"), "answer", "1", "scored", true);
        Map<String, Object> section = map("name", "Feedback", "nextSection", "submit", "questions",
                Collections.singletonList(map("type", "mcq", "text", "Clear?", "options", Arrays.asList("Yes", "No"))));
        List<Object> items = Arrays.asList(
                map("key", "q1", "type", "quiz", "classificationType", "quiz", "author", "au1", "attempts", 1,
                        "payload", map("questions", Collections.singletonList(question))),
                map("key", "s1", "type", "survey", "classificationType", "general", "author", "au1",
                        "initSection", "sec1", "sections", map("sec1", section)),
                map("key", "t1", "type", "tasklist", "author", "au1"));
        List<String> asked = new ArrayList<>();
        DatabaseReference rpc = root.child("getPlaylist");
        rpc.child("request").addChildEventListener(new ChildEventListener() {
            @Override public void onChildAdded(DataSnapshot s, String previous) {
                asked.add((String) ((Map<?, ?>) s.getValue()).get("playlistId"));
                rpc.child("response").child(s.getKey()).setValue(map("status", 200, "count", 3, "nuggets", items,
                        "authors", Collections.singletonList(map("key", "au1", "firstName", "Ana"))));
            }
            @Override public void onChildChanged(DataSnapshot s, String previous) { }
            @Override public void onChildRemoved(DataSnapshot s) { }
            @Override public void onChildMoved(DataSnapshot s, String previous) { }
            @Override public void onCancelled(DatabaseError e) { }
        });

        NotificationView view = new NotificationView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) view.findViewById(ResourceIds.F9)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), started.getComponent().getClassName());
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pl1]", asked.toString());

        QuizNuggetActivity quiz = open(playlist, QuizNuggetActivity.class);
        assertTrue(holds(quiz.findViewById(ResourceIds.quizNuggetContainer), QuizView.class));
        quiz.findViewById(ResourceIds.primaryButton).performClick();
        assertTrue(quiz.isFinishing());

        SurveyNuggetActivity survey = open(playlist, SurveyNuggetActivity.class);
        assertTrue(holds(survey.findViewById(ResourceIds.surveyNuggetContainer), SurveyView.class));
        survey.findViewById(ResourceIds.primaryButton).performClick();

        TaskNuggetActivity task = open(playlist, TaskNuggetActivity.class);
        assertTrue(holds(task.findViewById(ResourceIds.taskNuggetContainer), TaskDetailView.class));
        // the last item's button finishes the playlist
        task.findViewById(ResourceIds.primaryButton).performClick();
        assertTrue(playlist.isFinishing());
    }

    @Test
    public void inASequentialCourseNextWaitsForThePassedQuizWhichStaysDoneWhenReopened() {
        NotificationViewYoutubeTest.Host host = Robolectric.buildActivity(NotificationViewYoutubeTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "learner2@org1");
        Nugget quiz = new Nugget();
        quiz.setKey("cq1");
        quiz.setType("quiz");
        quiz.setClassificationType("quiz");
        quiz.setAttempts(0);
        quiz.setPassMark(1);
        QuestionItem question = new QuestionItem();
        question.setType("mcq");
        question.setText("Where is the exit?");
        question.setOptions(new ArrayList<>(Arrays.asList("A", "B")));
        question.setAnswer("2");
        question.setScored(true);
        quiz.getPayload().questions = new ArrayList<>(Collections.singletonList(question));
        Nugget survey = new Nugget();
        survey.setKey("cs1");
        survey.setType("survey");
        PlaylistResponse course = new PlaylistResponse();
        course.setNuggets(new ArrayList<>(Arrays.asList(quiz, survey)));
        course.setCourseId("co1");
        // as CourseDetailView starts it
        Intent intent = new Intent(host, PlaylistActivity.class).putExtra("isFromCourse", true)
                .putExtra("coursesResponse", course).putExtra("position", 0).putExtra("sequence", true)
                .putExtra("courseType", "v2");
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();

        QuizNuggetActivity quizScreen = open(playlist, QuizNuggetActivity.class);
        View next = quizScreen.findViewById(ResourceIds.primaryButton);
        assertFalse(next.isEnabled());
        quizScreen.findViewById(R.id.btn_start_quiz).performClick();
        find(quizScreen.findViewById(ResourceIds.quizNuggetContainer), "B").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("completed", SignedIn.read(host, "clientOrganizations/org1/userFeed/" + uid + "/course/co1/progress/cq1/status"));
        assertTrue(next.isEnabled());

        next.performClick();
        SurveyNuggetActivity surveyScreen = open(playlist, SurveyNuggetActivity.class);
        surveyScreen.findViewById(ResourceIds.secondaryButton).performClick();
        assertTrue(open(playlist, QuizNuggetActivity.class).findViewById(ResourceIds.primaryButton).isEnabled());
    }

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

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}
