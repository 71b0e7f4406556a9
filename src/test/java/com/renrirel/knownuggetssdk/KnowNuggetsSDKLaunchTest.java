/*
 * Exercises the SDK's nugget launches: by alias, by key, a survey opened by key, and the failure
 * paths of missing feed item data and an unknown alias. Before each test, signIn signs in employee
 * emp-b9 of orgB9 through SignedIn.user and keeps the uid. It then seeds alias fryer-safety
 * pointing at general nugget n1, plus n1's record. Each test calls a launch, idles the main looper
 * and checks the started intent. It also checks values read back through SignedIn.read and the
 * callback outcomes collected in launches.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Before;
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

/** The host launches a nugget by its alias or key. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKLaunchTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    /**
     * Callback outcomes in order. Failures carry their message and survey responses their nugget
     * id, so one toString comparison checks count, order and content.
     */
    private final List<String> launches = new ArrayList<>();
    private Activity activity;
    private DatabaseReference org;
    private String uid;

    private final KnowNuggetsSDK.NuggetLaunchCallback callback = new KnowNuggetsSDK.NuggetLaunchCallback() {
        @Override
        public void onNuggetLaunchSuccess() {
            launches.add("success");
        }

        @Override
        public void onNuggetLaunchFailed(String msg) {
            launches.add("failed " + msg);
        }

        @Override
        public void onSurveyResponse(NuggetDetailResponse response) {
            launches.add("survey " + response.getNuggetId());
        }
    };

    @Before
    public void signIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The returned uid names the user's feed and is compared against the author and user
        // fields the SDK writes.
        uid = SignedIn.user(activity, "orgB9", "emp-b9");
        org = SignedIn.root(activity).child("clientOrganizations/orgB9");
        // The alias record names the nugget key and its category. The nugget itself sits under
        // nuggets/<type>/<key>, here nuggets/general/n1.
        Map<String, Object> alias = new HashMap<>();
        alias.put("nuggetID", "n1");
        alias.put("type", "general");
        org.child("nuggetAlias/fryer-safety").setValue(alias);
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", "Fryer safety");
        // A text-only nugget, which the tests below expect to open on TextNuggetActivity.
        nugget.put("type", "text-only");
        nugget.put("author", "lead-1");
        org.child("nuggets/general/n1").setValue(nugget);
    }

    /** An alias whose nugget is in the user's feed opens the nugget's detail screen. */
    @Test
    public void launchAnnouncementViewOpensTheAliasedNugget() {
        // The feed entry already exists here, so this launch has nothing to add to the feed.
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "lead-1");
        entry.put("classificationType", "general");
        entry.put("createdAt", 1700000000000L);
        org.child("userFeed").child(uid).child("general/n1").setValue(entry);

        sdk.launchAnnouncementView(activity, "fryer-safety", callback);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextNuggetActivity.class.getName(), started.getComponent().getClassName());
        // The Nugget passed as a serializable extra carries the key and the name taken from the
        // stored record.
        assertEquals("n1", ((Nugget) started.getSerializableExtra("nugget")).getKey());
        assertEquals("Fryer safety", ((Nugget) started.getSerializableExtra("nugget")).getName());
        assertEquals("[success]", launches.toString());
    }

    /** A key not yet in the feed is first put into the user's feed, then opened. */
    @Test
    public void launchSingleAnnouncementViewAddsAMissingNuggetToTheFeedFirst() {
        // n1 has no feed entry in this test.
        sdk.launchSingleAnnouncementView(activity, "n1", callback);
        shadowOf(Looper.getMainLooper()).idle();

        // The launch wrote the feed entry, with the signed-in user as author, before opening the
        // nugget.
        assertEquals(uid, SignedIn.read(activity, "clientOrganizations/orgB9/userFeed/" + uid + "/general/n1/author"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextNuggetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("[success]", launches.toString());
    }

    /** A survey (a general quiz) launched by key opens on NuggetActivity; its answer is written and reported. */
    @Test
    public void aLaunchedSurveyIsAnsweredAndReported() {
        // A single multiple-choice question in section s1, with nextSection set to submit. The
        // test picks an option, presses next, then confirms the dialog that follows.
        Map<String, Object> question = new HashMap<>();
        question.put("type", "mcq");
        question.put("text", "Was the briefing clear?");
        question.put("options", Arrays.asList("Yes", "No"));
        Map<String, Object> section = new HashMap<>();
        section.put("nextSection", "submit");
        section.put("questions", Arrays.asList(question));
        Map<String, Object> survey = new HashMap<>();
        survey.put("type", "quiz");
        survey.put("classificationType", "general");
        survey.put("author", "lead-1");
        survey.put("initSection", "s1");
        survey.put("showStart", false);
        survey.put("sections", Map.of("s1", section));
        // Stored only under nuggets/general, with neither alias nor feed entry, and launched by
        // key.
        org.child("nuggets/general/q1").setValue(survey);

        sdk.launchSingleAnnouncementView(activity, "q1", callback);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NuggetActivity.class.getName(), started.getComponent().getClassName());
        // NuggetActivity is built from the recorded intent so the survey renders and can be
        // answered.
        NuggetActivity screen = Robolectric.buildActivity(NuggetActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Selects the "No" option, then presses the button whose text is the lms_card_next string.
        NuggetViewSurveyTest.find(screen.getWindow().getDecorView(), RadioButton.class, "No").performClick();
        NuggetViewSurveyTest.find(screen.getWindow().getDecorView(), Button.class, screen.getString(R.string.lms_card_next)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the confirmation runs the response write and the survey callback.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored requests sit under keys the test does not know, so each one is scanned for a
        // request with quizId q1 and the signed-in uid as user.
        boolean written = false;
        for (Object request : ((Map<?, ?>) SignedIn.read(activity, "newQuizResponseRequest")).values()) {
            written |= "q1".equals(((Map<?, ?>) request).get("quizId")) && uid.equals(((Map<?, ?>) request).get("user"));
        }
        assertEquals(true, written);
        // Launch success comes first and the survey response after submission.
        assertEquals("[success, survey q1]", launches.toString());
    }

    /** A launch without feed item data is reported as failed instead of leaving the host waiting. */
    @Test
    public void aLaunchWithoutFeedItemDataIsReportedAsFailed() {
        // Calls the feed helper directly with null feed item data. The callback must still receive
        // a failure rather than nothing.
        new com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper().launchNugget(activity, "n1", "general", null, callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[failed Feed item data missing]", launches.toString());
    }

    /** An alias nobody holds is reported as failed and opens nothing. */
    @Test
    public void anUnknownAliasFailsTheLaunch() {
        // The alias is absent from nuggetAlias, so the launch fails with the message Wrong Alias
        // Id and starts no activity.
        sdk.launchBitesView(activity, "no-such-alias", callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[failed Wrong Alias Id]", launches.toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
