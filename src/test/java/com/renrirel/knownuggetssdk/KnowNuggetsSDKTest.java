/*
 * Exercises the public KnowNuggetsSDK API end to end: sign-in by api key and identifier, and the
 * failure codes for a wrong key or a vanished user record. It also covers detail updates, tag
 * requests, sign-out, screen launches, and the new-content and road-block listeners. Most tests
 * first sign in emp-7 of orgB2 through signIn, then write records straight into the database
 * through root and read them back with read. Callbacks and writes are delivered only when the main
 * looper is idled, and timeouts fire only when its clock is advanced with idleFor.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.activities.BlockingNuggetActivity;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics;
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.newcontent.KnNewContent;

import org.junit.Before;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The public SDK API, signing in through the custom-token stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    private final List<String> auth = new ArrayList<>();
    private Activity activity;
    /**
     * Root of the SDK app's own database, so test writes land where the SDK reads.
     */
    private DatabaseReference root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken from getAppInstance rather than the default FirebaseApp, which keeps it in step
        // with whatever app the SDK currently uses.
        root = FirebaseDatabase.getInstance(sdk.getAppInstance(activity)).getReference();
    }

    private final KnowNuggetsSDK.SdkAuthCallBacks callbacks = new KnowNuggetsSDK.SdkAuthCallBacks() {
        @Override
        public void onSdkAuthSuccess() {
            auth.add("success");
        }

        @Override
        public void onSdkAuthFailure(KNError error) {
            auth.add("failure " + error.getErrorCode());
        }
    };

    /** Signs in "emp-7" of orgB2 with its key and returns the user's uid. */
    private String signIn() {
        // The organization is found by this apiKey. With a non-matching key, sign-in times out
        // instead, as the 549 test shows.
        root.child("clientOrganizations").child("orgB2").child("apiKey").setValue("key-b2");
        sdk.authenticateUser(activity, "key-b2", "emp-7", callbacks);
        // A plain idle suffices, because a successful sign-in completes without advancing the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
        // Stops here if sign-in failed, so later assertions never run without a signed-in user.
        assertEquals("[success]", auth.toString());
        // The uid is returned for tests to build user paths such as userFeed/<uid>.
        return Helper.getUserUid(activity);
    }

    private Object read(String path) {
        // Paths are relative to the database root, for example "userTagRequest/request".
        return root.child(path).get().getResult().getValue();
    }

    @Test
    public void authenticateUserSignsInTheOrganizationsUser() {
        String uid = signIn();
        assertEquals(uid, FirebaseAuth.getInstance(sdk.getAppInstance(activity)).getUid());
        assertEquals("emp-7", read("clientOrganizations/orgB2/users/" + uid + "/identifier"));
        assertTrue(sdk.isAuthenticated(activity));
        // the screens read the signed-in user, with its raw record, from prefs
        Helper.currentUser = null;
        // With the cached user cleared, DataUtils.getUser must rebuild it from preferences, so the
        // identifier shows the raw record was stored there.
        assertEquals("emp-7", DataUtils.getUser(activity).getUserMap().get("identifier"));
    }

    @Test
    public void authenticateUserWithUnknownKeyTimesOutWith549() {
        // The organization's key is right-key, so wrong-key matches no organization.
        root.child("clientOrganizations").child("orgX").child("apiKey").setValue("right-key");
        sdk.authenticateUser(activity, "wrong-key", "emp-9", callbacks);
        // 16 s passes the 15 s timeout, which reports 549. The single entry shows nothing was
        // reported earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("[failure 549]", auth.toString());
    }

    /** A user whose record is gone by the time sign-in reads it gets a failure, not silence. */
    @Test
    public void authenticateUserWhoseRecordIsMissingFailsWith554() {
        DatabaseReference org = root.child("clientOrganizations").child("orgGone");
        org.child("apiKey").setValue("key-gone");
        // the record that the server adds at sign-in is removed again at once
        org.child("users").addChildEventListener(new com.google.firebase.database.ChildEventListener() {
            @Override
            public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previous) {
                // Removing the child inside onChildAdded deletes the user record as soon as it is
                // written, before sign-in reads it.
                snapshot.getRef().removeValue();
            }

            @Override
            public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previous) {
            }

            @Override
            public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previous) {
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        sdk.authenticateUser(activity, "key-gone", "emp-gone", callbacks);
        // The clock passes the 15 s timeout, so a hang would show as 549 and be told apart from
        // the expected 554.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("[failure 554]", auth.toString());
    }

    @Test
    public void updateUserDetailsMergesIntoTheUserAndReportsSuccess() {
        String uid = signIn();
        HashMap<String, String> details = new HashMap<>();
        details.put("department", "Kitchen");
        List<Object> results = new ArrayList<>();
        // With a raw KNResult, the success value is checked through its string form, "Success".
        sdk.updateUserDetails(activity, details, new KnowNuggetsSDK.KNResult() {
            @Override
            public void onSuccess(Object data) {
                results.add(data);
            }

            @Override
            public void onFailure(KNError error) {
                results.add(error.getErrorCode());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // One entry shows onSuccess ran once and onFailure never did.
        assertEquals("[Success]", results.toString());
        // The detail lands as a field of the user's record under the organization.
        assertEquals("Kitchen", read("clientOrganizations/orgB2/users/" + uid + "/department"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setTagsWritesATagRequestForTheUser() {
        String uid = signIn();
        HashMap<String, ArrayList<String>> tags = new HashMap<>();
        ArrayList<String> role = new ArrayList<>();
        role.add("chef");
        tags.put("role", role);
        sdk.setTags(activity, tags, "add");
        shadowOf(Looper.getMainLooper()).idle();
        // The request is found by scanning for its userId, not by a known path.
        Map<String, Object> requests = (Map<String, Object>) read("userTagRequest/request");
        assertNotNull(requests);
        // requests of other tests' users may stand beside this user's one
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Object each : requests.values()) {
            if (uid.equals(((Map<String, Object>) each).get("userId"))) mine.add((Map<String, Object>) each);
        }
        assertEquals(1, mine.size());
        Map<String, Object> request = mine.get(0);
        assertEquals("add", request.get("action"));
        assertEquals("orgB2", request.get("organization"));
        // tags keeps the value lists as given, so role maps to [chef].
        assertEquals(role, ((Map<String, Object>) request.get("tags")).get("role"));
    }

    @Test
    public void signOutRemovesTheDeviceTokens() {
        String uid = signIn();
        // Tokens are placed at both paths that sign-out clears: the global deviceIds and the
        // organization's deviceIds.
        root.child("deviceIds").child(uid).child("fcm").setValue("tok-1");
        root.child("clientOrganizations/orgB2/deviceIds").child(uid).child("fcm").setValue("tok-1");
        // Sign-out selects the user by the identifier emp-7, not by uid.
        sdk.signOut(activity, "emp-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, read("deviceIds/" + uid + "/fcm"));
        assertEquals(null, read("clientOrganizations/orgB2/deviceIds/" + uid + "/fcm"));
    }

    @Test
    public void launchFormViewStartsTheFormScreenWithItsAlias() {
        signIn();
        sdk.launchFormView(activity, "form-alias-1");
        // No idle is needed, so the launch records its intent synchronously.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("form-alias-1", started.getStringExtra("formAliasId"));
    }

    @Test
    public void aNewFeedEntryReachesTheNewContentListener() {
        String uid = signIn();
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("author", "lead-1");
        // The nugget keeps a fixed past time; the feed entry written below carries the current
        // time.
        nugget.put("createdAt", 1700000000000L);
        nugget.put("name", "Fryer safety");
        nugget.put("organization", "orgB2");
        nugget.put("type", "text");
        root.child("clientOrganizations/orgB2/nuggets/general/n1").setValue(nugget);
        List<KnNewContent> received = new ArrayList<>();
        sdk.setListenerForNewContent(activity, new KnowNuggetsSDK.KNResult<KnNewContent>() {
            @Override
            public void onSuccess(KnNewContent data) {
                received.add(data);
            }

            @Override
            public void onFailure(KNError error) {
            }
        });
        // Idled before the entry is written, so the listener is attached before the new data
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "lead-1");
        entry.put("classificationType", "general");
        // newer than any entry an earlier test's listener saw: the SDK keeps its cutoff for the run
        entry.put("createdAt", System.currentTimeMillis());
        // In userFeed/<uid>/general/n1, the last key becomes the nugget id and general the type,
        // as asserted below.
        root.child("clientOrganizations/orgB2/userFeed").child(uid).child("general").child("n1").setValue(entry);
        shadowOf(Looper.getMainLooper()).idle();
        // Detached before asserting so it does not stay on the singleton for later tests.
        sdk.removeListenerForNewContent();
        assertEquals(1, received.size());
        assertEquals("n1", received.get(0).getNuggetId());
        assertEquals("Fryer safety", received.get(0).getTitle());
        assertEquals("general", received.get(0).getType());
    }

    @Test
    public void aRoadBlockNuggetOpensTheBlockingScreen() throws InterruptedException {
        String uid = signIn();
        Map<String, Object> entry = new HashMap<>();
        entry.put("createdAt", 1700000000000L);
        // A blocking-feed entry under the user's uid is what the road-block check finds.
        root.child("clientOrganizations/orgB2/blockingFeed").child(uid).child("b1").setValue(entry);
        List<Integer> present = new ArrayList<>();
        // The true passed here reappears as the allowBack extra of the started
        // BlockingNuggetActivity.
        sdk.setRoadBlockContentListener(activity, true, new KnowNuggetsSDK.RoadBlockNuggetCallback() {
            @Override
            public void onRoadBlockNuggetPresent(int nuggetStatusCode) {
                present.add(nuggetStatusCode);
            }

            @Override
            public void onRoadBlockNuggetFailed() {
                present.add(-1);
            }

            @Override
            public void onCourseFinishedAnalytics(LMSCourseAnalytics courseAnalytics) {
            }

            @Override
            public void onSurveyResponse(NuggetDetailResponse response) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000); // the check answers after a 1.5 s timer
        // Idling after the sleep runs the callbacks posted when the timer ended.
        shadowOf(Looper.getMainLooper()).idle();
        // Status code 1 is reported once, and no failure (-1) follows.
        assertEquals("[1]", present.toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockingNuggetActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("allowBack", false));
    }

    @Test
    public void launchSingleAnnouncementViewOpensTheNuggetFromTheFeed() {
        String uid = signIn();
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("author", "lead-1");
        nugget.put("createdAt", 1700000000000L);
        nugget.put("name", "Opening checklist");
        nugget.put("organization", "orgB2");
        nugget.put("type", "quiz");
        // classificationType names the nuggets/general folder the record sits in.
        nugget.put("classificationType", "general");
        root.child("clientOrganizations/orgB2/nuggets/general/n2").setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "lead-1");
        entry.put("createdAt", 1700000000000L);
        // This feed entry ties n2 to the user, and the launch opens it as a feed nugget, as the
        // isFromFeed extra shows.
        root.child("clientOrganizations/orgB2/userFeed").child(uid).child("general").child("n2").setValue(entry);
        List<String> launched = new ArrayList<>();
        sdk.launchSingleAnnouncementView(activity, "n2", new KnowNuggetsSDK.NuggetLaunchCallback() {
            @Override
            public void onNuggetLaunchSuccess() {
                launched.add("success");
            }

            @Override
            public void onNuggetLaunchFailed(String msg) {
                launched.add("failed " + msg);
            }

            @Override
            public void onSurveyResponse(NuggetDetailResponse response) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success]", launched.toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NuggetActivity.class.getName(), started.getComponent().getClassName());
        // The Nugget travels as a Serializable extra, and its key is n2.
        assertEquals("n2", ((Nugget) started.getSerializableExtra("nugget")).getKey());
        assertTrue(started.getBooleanExtra("isFromFeed", false));
    }
}
