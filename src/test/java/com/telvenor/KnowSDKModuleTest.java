/*
 * Robolectric tests of the React Native module that fronts the Know SDK. The module runs on a
 * BridgeReactContext whose current activity is a resumed AppCompatActivity. Sign-in writes the
 * organization's apiKey to the database, calls authenticateKnowUser and polls a RecordingPromise
 * whose settled value reads "resolve:…" or "reject:code:message". Navigation tests inspect the
 * intents started from the host activity or the application. Portal tests build KnowMainActivity
 * from such an intent. Setup and teardown both sign out, because the SDK is a process-wide
 * singleton. ShadowArguments is registered for every test through @Config.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.BridgeReactContext;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.swiggy.telvenor.R;
import com.telvenor.feature.knowSDK.ui.KnowAnnouncementActivity;
import com.telvenor.feature.knowSDK.ui.KnowMainActivity;
import com.telvenor.rn_modules.KnowSDKModule;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** JavaScript signs the user in to the Know SDK, opens its screens and asks for the announcement summary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class KnowSDKModuleTest {
    /**
     * The same Application instance is given to the SDK, the React context and the database
     * lookup, so they all resolve the same SDK app.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity host;
    private KnowSDKModule module;

    @Before
    public void jsWithAnActivity() {
        // the SDK is one per process and outlives each test's application: start signed out
        KnowNuggetsSDK.getInstance().signOut(app);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BridgeReactContext react = new BridgeReactContext(app);
        // Resuming the React context with host makes it the module's current activity. The
        // no-activity test builds its own context without this call.
        react.onHostResume(host);
        module = new KnowSDKModule(react);
    }

    @After
    public void signedOutForTheNextTest() {
        KnowNuggetsSDK.getInstance().signOut(app);
    }

    /**
     * Uses the FirebaseApp that the SDK creates for itself. Data written here is in the database
     * the SDK reads, not in a default app's database.
     */
    private DatabaseReference db() {
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(app)).getReference();
    }

    /**
     * Polls for up to 300 rounds of idling the main looper and sleeping 50 ms, about 15 seconds in
     * all. await(0) is read as null until the promise settles. The sleep gives work on other
     * threads time to post results back. If nothing settles, the final await(0) returns null and
     * the caller's assertion fails.
     */
    private String awaitIdling(RecordingPromise promise) throws InterruptedException {
        for (int i = 0; i < 300 && promise.await(0) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return promise.await(0);
    }

    private String signIn(String key) throws InterruptedException {
        // The server-side apiKey decides the outcome. Writing the app's own know_sdk_api_key
        // string lets sign-in succeed, while "another-key" makes it fail.
        db().child("clientOrganizations").child("org1").child("apiKey").setValue(key);
        RecordingPromise promise = new RecordingPromise();
        // The first argument, "emp-7", is the value the success test later finds stored as the
        // user's identifier.
        module.authenticateKnowUser("emp-7", "Asha", "98450", "picker", "s9", "Pune", promise);
        return awaitIdling(promise);
    }

    @Test
    public void authenticateKnowUserSignsTheUserInWithTheAppsKey() throws Exception {
        assertEquals("resolve:true", signIn(app.getString(R.string.know_sdk_api_key)));
        assertTrue(KnowNuggetsSDK.getInstance().isAuthenticated(app));
        String uid = Helper.getUserUid(app);
        // Reads users/<uid>/identifier, with the uid the SDK recorded after sign-in, to confirm
        // the profile was written for the signed-in user.
        assertEquals("emp-7", db().child("clientOrganizations/org1/users/" + uid + "/identifier").get().getResult().getValue());
    }

    @Test
    public void authenticateKnowUserIsRejectedWhenTheServerDoesNotKnowTheKey() throws Exception {
        db().child("clientOrganizations").child("org1").child("apiKey").setValue("another-key");
        RecordingPromise promise = new RecordingPromise();
        module.authenticateKnowUser("emp-7", "Asha", "98450", "picker", "s9", "Pune", promise);
        // The rejection only comes after the SDK gives up waiting for a token, so the looper clock
        // is advanced past that wait before the promise is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the SDK's 15 s wait for a token
        assertEquals("reject:know_sdk_announcement_auth_failure:know_sdk_failed-to_pre-authenticate_user", promise.await(1));
    }

    @Test
    public void authenticateKnowUserIsRejectedWhenNoActivityIsShown() throws Exception {
        RecordingPromise promise = new RecordingPromise();
        // A fresh context that never had onHostResume called has no current activity. The promise
        // must be rejected at once, without any looper idling.
        new KnowSDKModule(new BridgeReactContext(app)).authenticateKnowUser("emp-7", "Asha", "98450", "picker", "s9", "Pune", promise);
        assertEquals("reject:know_sdk_announcement_auth_failure:know_sdk_no_current_activity", promise.await(1));
    }

    @Test
    public void announcementViewsOpenForResultTwoAndTheTrainingPortalOpensInANewTask() {
        // The two announcement screens are started for a result from the host activity with
        // REQUEST_RELOAD. The single-announcement call passes its JSON string through unchanged.
        module.navigateToKnowAnnouncementView();
        ShadowActivity.IntentForResult list = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(KnowAnnouncementActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(KnowAnnouncementActivity.REQUEST_RELOAD, list.requestCode);

        module.navigateToKnowSingleAnnouncementView("{\"key\":\"n1\"}");
        ShadowActivity.IntentForResult single = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(KnowAnnouncementActivity.REQUEST_RELOAD, single.requestCode);
        assertEquals("{\"key\":\"n1\"}", single.intent.getStringExtra(KnowAnnouncementActivity.REQUEST_OPEN_SINGLE_ANNOUNCEMENT));

        module.navigateToKnowLnDView();
        // The training portal is started from the application context, so its intent is recorded
        // on the application's shadow. It needs FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when an activity is started from a non-activity context.
        Intent lnd = shadowOf(app).getNextStartedActivity();
        assertEquals(KnowMainActivity.class.getName(), lnd.getComponent().getClassName());
        assertTrue((lnd.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void announcementDetailsGiveTheUsersUnreadCount() throws Exception {
        assertEquals("resolve:true", signIn(app.getString(R.string.know_sdk_api_key)));
        // The count is written after sign-in because the path contains the uid the SDK assigned.
        // The value is written as 3L, and the test expects the text "3.0" in the resolved result,
        // so the count is reported as a decimal.
        db().child("clientOrganizations/org1/userCounts/" + Helper.getUserUid(app) + "/general/notConsumed").setValue(3L);

        RecordingPromise promise = new RecordingPromise();
        module.getKnowSDKAnnouncementDetails(promise);

        String outcome = awaitIdling(promise);
        assertNotNull(outcome);
        assertTrue(outcome, outcome.contains("totalAnnouncementCount"));
        assertTrue(outcome, outcome.contains("3.0"));
    }

    private KnowMainActivity openTrainingPortal() throws Exception {
        assertEquals("resolve:true", signIn(app.getString(R.string.know_sdk_api_key)));
        module.navigateToKnowLnDView();
        // The portal is built from the exact intent the module started, so it receives the same
        // extras as on a device.
        KnowMainActivity portal = Robolectric.buildActivity(KnowMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return portal;
    }

    /** The training portal's My Courses page drops its spinner once the list is shown. */
    @Test
    public void trainingPortalHidesTheMyCoursesSpinner() throws Exception {
        // The first page's fragment is found by tag f0. The Completed tab selected later is found
        // as f1.
        View myCourses = openTrainingPortal().getSupportFragmentManager().findFragmentByTag("f0").getView();
        assertEquals(View.GONE, myCourses.findViewById(R.id.progress_bar).getVisibility());
    }

    /** The training portal's Completed tab lists the user's completed course. */
    @Test
    public void completedTabListsTheCompletedCourse() throws Exception {
        KnowMainActivity portal = openTrainingPortal();
        Map<String, Object> title = new HashMap<>();
        title.put("title", "Food safety");
        Map<String, Object> languages = new HashMap<>();
        languages.put("eng", title);
        // The course title is keyed by language code "eng". The completed entry is written only
        // after the portal has opened, so the Completed list must load it when its tab is
        // selected, not at startup.
        db().child("clientOrganizations/org1/nuggets/courses/c1/details/languages").setValue(languages);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "courses");
        entry.put("createdAt", 1700000000000L);
        db().child("clientOrganizations/org1/completedFeed/" + Helper.getUserUid(app) + "/courses/c1").setValue(entry);

        ((TabLayout) portal.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = portal.getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.rv_lms_courses_list);
        // Rows exist only after measure and layout. A 1080 by 1920 pass attaches the first row so
        // its title can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Food safety", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    /** The training portal shows its spinner while the Know SDK sign-in is still running. */
    @Test
    public void trainingPortalShowsItsSpinnerWhileSigningIn() {
        // With a key the server does not accept, sign-in cannot finish. No idling happens before
        // the check, so the spinner must already be visible straight after setup.
        db().child("clientOrganizations").child("org1").child("apiKey").setValue("another-key");
        KnowMainActivity portal = Robolectric.buildActivity(KnowMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, portal.findViewById(R.id.progress_bar).getVisibility());
    }
}
