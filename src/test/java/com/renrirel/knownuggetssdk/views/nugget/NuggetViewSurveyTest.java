/*
 * Drives survey nuggets through NuggetView and SurveyView, signing in with a minted custom token
 * on the SDK's FirebaseApp. Each Nugget is built in code from section maps, each holding one mcq
 * question with the options Yes and No and a nextSection that names another section or submit. A
 * test picks an option by its text with find and presses the next button. It then reads
 * newQuizResponseRequest with read and locates its own request by quizId. The static response
 * listener is cleared in tearDown.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.survey.SurveyView;
import com.renrirel.knownuggetssdk.views.task.TaskDetailView;
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A survey nugget is answered inline; the response request is written and reported to the listener. */
@RunWith(RobolectricTestRunner.class)
public class NuggetViewSurveyTest {

    /** Hosts of NuggetView implement the inline task list's listener (like TaskNuggetActivity). */
    public static class Host extends AppCompatActivity implements TaskDetailView.TaskDetailViewListener {
        /**
         * The remark and labor callbacks are left empty because these tests never trigger them.
         */
        @Override public void onAddRemarkClicked(User u, Nugget n, String image, String image2, int taskId) { }
        @Override public void onAddLaborClicked(User user2, Nugget n, String image, String image2, int taskId) { }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    @After
    public void tearDown() {
        // The listener is set statically on NuggetView, so it is cleared after each test to keep
        // one test's list from receiving later events.
        NuggetView.setNuggetDetailResponseListener(null);
    }

    @Test
    public void answeredSurveyIsSubmitted() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        List<NuggetDetailResponse> reported = new ArrayList<>();
        NuggetView.setNuggetDetailResponseListener(reported::add);

        Map<String, Object> question = new HashMap<>();
        question.put("type", "mcq");
        question.put("text", "Was the briefing clear?");
        // The options are Yes then No; choosing No is recorded below as response 2, so responses
        // count options from 1.
        question.put("options", new ArrayList<>(Arrays.asList("Yes", "No")));
        Map<String, Object> section = new HashMap<>();
        section.put("name", "Feedback");
        // nextSection submit makes this the last section, so pressing next sends the answers.
        section.put("nextSection", "submit");
        section.put("questions", new ArrayList<>(Arrays.asList(question)));
        HashMap<String, Object> sections = new HashMap<>();
        sections.put("s1", section);
        Nugget nugget = new Nugget();
        nugget.setKey("sv1");
        nugget.setType("survey");
        nugget.setClassificationType("general");
        nugget.setSections(sections);
        nugget.setInitSection("s1");
        nugget.setShowStart(false);

        NuggetView view = new NuggetView(host);
        host.setContentView(view);
        // The assertion requires initialize to accept this survey nugget before any answer is
        // given.
        assertTrue(view.initialize(nugget, null, false, false, false, false, true, "feed", false, false, false, false, host));
        shadowOf(Looper.getMainLooper()).idle();

        // find walks the view tree for a RadioButton whose text is exactly No.
        find(view, RadioButton.class, "No").performClick();
        find(view, Button.class, host.getString(R.string.lms_card_next)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> requests = (Map<?, ?>) read(FirebaseDatabase.getInstance(app).getReference().child("newQuizResponseRequest"));
        // the database stand-in lives for the whole run: other tests' requests may stand beside this one
        Map<?, ?> request = null;
        // The loop keeps the request whose quizId is sv1. If none matches, request stays null and
        // assertNotNull fails.
        for (Object each : requests.values()) {
            if ("sv1".equals(((Map<?, ?>) each).get("quizId"))) request = (Map<?, ?>) each;
        }
        assertNotNull(request);
        assertEquals("u1", request.get("user"));
        assertEquals("org1", request.get("organization"));
        assertEquals("general", request.get("nuggetType"));
        Map<?, ?> answer = (Map<?, ?>) ((List<?>) request.get("answers")).get(0);
        assertEquals("s1", answer.get("sectionID"));
        // String.valueOf lets the check pass whether the response was stored as a number or as
        // text.
        assertEquals("2", String.valueOf(answer.get("response")));

        // Pressing this dialog's positive button must report exactly one NuggetDetailResponse, and
        // its nugget id must be sv1.
        android.app.Dialog done = ShadowDialog.getLatestDialog();
        assertNotNull(done);
        ((androidx.appcompat.app.AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
        assertEquals("sv1", reported.get(0).getNuggetId());
    }

    /** A section whose nextSection names another section leads there before the survey is submitted. */
    @Test
    public void aNamedNextSectionIsWalkedBeforeSubmit() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "orgC10b");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("uc10b"));
        HashMap<String, Object> sections = new HashMap<>();
        // s1 points to s2 and s2 points to submit, so two next presses are needed and two answers
        // are sent, the second tagged s2.
        sections.put("s1", section("Was the briefing clear?", "s2"));
        sections.put("s2", section("Was the shift calm?", "submit"));
        Nugget nugget = new Nugget();
        nugget.setKey("sv2");
        nugget.setType("survey");
        nugget.setClassificationType("general");
        nugget.setSections(sections);
        nugget.setInitSection("s1");
        nugget.setShowStart(false);

        NuggetView view = new NuggetView(host);
        host.setContentView(view);
        view.initialize(nugget, null, false, false, false, false, true, "feed", false, false, false, false, host);
        shadowOf(Looper.getMainLooper()).idle();
        find(view, RadioButton.class, "Yes").performClick();
        find(view, Button.class, host.getString(R.string.lms_card_next)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Finding the second question's text shows that the view moved on to s2 instead of
        // submitting.
        assertNotNull(find(view, TextView.class, "Was the shift calm?"));
        find(view, RadioButton.class, "No").performClick();
        find(view, Button.class, host.getString(R.string.lms_card_next)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> requests = (Map<?, ?>) read(FirebaseDatabase.getInstance(app).getReference().child("newQuizResponseRequest"));
        List<?> answers = null;
        for (Object each : requests.values()) {
            if ("sv2".equals(((Map<?, ?>) each).get("quizId"))) answers = (List<?>) ((Map<?, ?>) each).get("answers");
        }
        // answers stays null if no request has quizId sv2, and size() then throws
        // NullPointerException.
        assertEquals(2, answers.size());
        assertEquals("s2", ((Map<?, ?>) answers.get(1)).get("sectionID"));
    }

    /** A bookmark set on a survey is stored under the user's bookmarks. */
    @Test
    public void aBookmarkSetOnASurveyIsStored() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u3"));
        HashMap<String, Object> sections = new HashMap<>();
        sections.put("s1", section("Was the briefing clear?", "submit"));
        Nugget nugget = new Nugget();
        nugget.setKey("sv3");
        nugget.setType("survey");
        nugget.setClassificationType("general");
        nugget.setSections(sections);
        nugget.setInitSection("s1");

        SurveyView survey = new SurveyView(host);
        host.setContentView(survey);
        // SurveyView is used directly here, and showStart is left unset on this nugget.
        survey.initialize(nugget, null, host, false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the bookmark container should write bookmarks/u3/sv3 under org1, and read
        // returns non-null once that node exists.
        survey.findViewById(ResourceIds.bookmarkContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(read(FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations/org1/bookmarks/u3/sv3")));
    }

    /**
     * Each section is named after its question text and holds one mcq question with the options
     * Yes and No.
     */
    private static Map<String, Object> section(String text, String next) {
        Map<String, Object> question = new HashMap<>();
        question.put("type", "mcq");
        question.put("text", text);
        question.put("options", new ArrayList<>(Arrays.asList("Yes", "No")));
        Map<String, Object> section = new HashMap<>();
        section.put("name", text);
        section.put("nextSection", next);
        section.put("questions", new ArrayList<>(Arrays.asList(question)));
        return section;
    }

    /**
     * Depth-first search from root that returns the first view which is an instance of type, is a
     * TextView and whose text equals text exactly; it returns null when none does. A view that is
     * not a TextView never matches, even when it is of type.
     */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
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

    /**
     * Reads a value once through a single-value listener and idles the main looper so the callback
     * runs before returning. The result is null when the read is cancelled or the node holds no
     * data.
     */
    private static Object read(DatabaseReference ref) {
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }
}
