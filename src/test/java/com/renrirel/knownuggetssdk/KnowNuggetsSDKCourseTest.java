/*
 * Exercises the SDK's course and onboarding launches under Robolectric, against the Firebase
 * database of the SDK's own app instance. Before each test, signIn stores an organization apiKey,
 * authenticates an employee with that key, drains the main looper until the success callback has
 * fired, and clears the recorded events. Each test then seeds alias, course-detail and user-feed
 * nodes under clientOrganizations/orgC and calls a launch method. It advances the looper and
 * checks both the callback events gathered in the shared events list and the next activity
 * started. Onboarding launches pass through OnBoardingTransitionActivity, which a test must build
 * from the started intent before its lookup runs.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.lms.activities.LMSCourseModulesActivity;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics;
import com.renrirel.knownuggetssdk.onboarding.OnBoardingTransitionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK's course and onboarding launches for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKCourseTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    /**
     * Callback events in arrival order. They are asserted through toString, so "[course loaded]"
     * means exactly one event and nothing else.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private DatabaseReference root;

    /**
     * Turns course success and failure into events. The analytics callback is left empty because
     * no test here finishes a course.
     */
    private final KnowNuggetsSDK.LMSCourseViewCallBack courseCallback = new KnowNuggetsSDK.LMSCourseViewCallBack() {
        @Override
        public void onLMSCourseSuccess() {
            events.add("course loaded");
        }

        @Override
        public void onLMSCourseFailed() {
            events.add("course failed");
        }

        @Override
        public void onCourseFinishedAnalytics(LMSCourseAnalytics courseAnalytics) {
        }
    };

    @Before
    public void signIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reference comes from the same app instance the SDK uses, so data seeded here is the
        // data the SDK reads.
        root = FirebaseDatabase.getInstance(sdk.getAppInstance(activity)).getReference();
        // authenticateUser below passes key-c, and every later seed is written under orgC.
        root.child("clientOrganizations").child("orgC").child("apiKey").setValue("key-c");
        sdk.authenticateUser(activity, "key-c", "emp-c1", new KnowNuggetsSDK.SdkAuthCallBacks() {
            @Override
            public void onSdkAuthSuccess() {
                events.add("signed in");
            }

            @Override
            public void onSdkAuthFailure(KNError error) {
                events.add("failure " + error.getErrorCode());
            }
        });
        // Authentication completes through posted work. Idling the main looper runs it before the
        // assertion; a failure would appear as "failure <code>" instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[signed in]", events.toString());
        // Cleared so each test's assertions see only the events its own launch produced.
        events.clear();
    }

    @Test
    public void launchLMSCourseViewOpensTheCourseFromItsAlias() {
        // The signed-in user's uid names this user's node under userFeed.
        String uid = Helper.getUserUid(activity);
        // The alias maps to course key c1. The course details and the user's feed entry are seeded
        // under that same key.
        root.child("clientOrganizations/orgC/courseAlias/food-safety").setValue("c1");
        Map<String, Object> details = new HashMap<>();
        details.put("name", "Food safety");
        details.put("subType", "level-3");
        root.child("clientOrganizations/orgC/nuggets/courses/c1/details").setValue(details);
        Map<String, Object> feed = new HashMap<>();
        feed.put("classificationType", "courses");
        // A fixed creation timestamp in milliseconds.
        feed.put("createdAt", 1700000000000L);
        root.child("clientOrganizations/orgC/userFeed").child(uid).child("courses/c1").setValue(feed);

        sdk.launchLMSCourseView(activity, "food-safety", false, false, false, courseCallback);
        // Advancing the clock two seconds runs delayed work as well as immediate work posted by
        // the launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("[course loaded]", events.toString());
        // Robolectric records the intent the host started instead of opening it, so the target
        // class can be checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LMSCourseModulesActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The course launch builder opens the course even when no callback was set. */
    @Test
    public void theLaunchBuilderWithoutACallbackOpensTheCourse() {
        String uid = Helper.getUserUid(activity);
        root.child("clientOrganizations/orgC/courseAlias/first-aid").setValue("c3");
        Map<String, Object> details = new HashMap<>();
        details.put("name", "First aid");
        details.put("subType", "level-3");
        root.child("clientOrganizations/orgC/nuggets/courses/c3/details").setValue(details);
        Map<String, Object> feed = new HashMap<>();
        feed.put("classificationType", "courses");
        feed.put("createdAt", 1700000000000L);
        root.child("clientOrganizations/orgC/userFeed").child(uid).child("courses/c3").setValue(feed);

        // Built from only the activity and the alias, with no callback, so the started intent is
        // the only thing to check.
        sdk.getCourseLaunchBuilder(activity, "first-aid").launchCourse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LMSCourseModulesActivity.class.getName(), started.getComponent().getClassName());
    }

    /** An alias that names no course reports failure and opens nothing. */
    @Test
    public void anUnknownAliasReportsFailure() {
        // No alias is seeded for this name, so the lookup finds no course.
        sdk.launchLMSCourseView(activity, "no-such-course", false, false, false, courseCallback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("[course failed]", events.toString());
        // Null means no activity was started after the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A course not yet in the user's feeds gets a feed entry (with a new share) and opens. */
    @Test
    public void aCourseNotInTheFeedGetsAFeedEntry() {
        // Unlike the first test, no userFeed entry is written for c2, so the launch has to create
        // one.
        String uid = Helper.getUserUid(activity);
        root.child("clientOrganizations/orgC/courseAlias/fire-drill").setValue("c2");
        Map<String, Object> details = new HashMap<>();
        details.put("name", "Fire drill");
        details.put("subType", "level-3");
        root.child("clientOrganizations/orgC/nuggets/courses/c2/details").setValue(details);

        sdk.launchLMSCourseView(activity, "fire-drill", false, false, false, courseCallback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("[course loaded]", events.toString());
        // Reads back the feed entry the launch stored. Its author is the signed-in uid and it
        // carries a shareId.
        Map<?, ?> entry = (Map<?, ?>) SignedIn.read(activity, "clientOrganizations/orgC/userFeed/" + uid + "/courses/c2");
        assertEquals("courses", entry.get("classificationType"));
        assertEquals(uid, entry.get("author"));
        assertNotNull(entry.get("shareId"));
        assertEquals(LMSCourseModulesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchOnBoardingViewOpensTheEntitysOnboardingCourse() {
        String uid = Helper.getUserUid(activity);
        // The onboarding alias for entity Store holds both the nugget key and its type, while a
        // course alias holds only the key.
        Map<String, Object> alias = new HashMap<>();
        alias.put("nuggetID", "ob1");
        alias.put("type", "courses");
        root.child("clientOrganizations/orgC/onboardingAlias/Store").setValue(alias);
        Map<String, Object> details = new HashMap<>();
        details.put("name", "Store onboarding");
        details.put("subType", "level-3");
        root.child("clientOrganizations/orgC/nuggets/courses/ob1/details").setValue(details);
        Map<String, Object> feed = new HashMap<>();
        feed.put("classificationType", "courses");
        feed.put("createdAt", 1700000000000L);
        root.child("clientOrganizations/orgC/userFeed").child(uid).child("courses/ob1").setValue(feed);

        // OnBoardingTransitionActivity is started at once, with no looper idle needed; the course
        // is opened later from that activity.
        sdk.launchOnBoardingView(activity, "Store", true, courseCallback);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingTransitionActivity.class.getName(), started.getComponent().getClassName());
        // Building the transition activity from the recorded intent is what runs its lookup. The
        // idle that follows lets it load the course and start LMSCourseModulesActivity.
        OnBoardingTransitionActivity onboarding = Robolectric.buildActivity(OnBoardingTransitionActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("[course loaded]", events.toString());
        // The course is started by the onboarding activity, not the host, so that activity's
        // shadow is queried.
        Intent course = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(LMSCourseModulesActivity.class.getName(), course.getComponent().getClassName());
    }

    /** An entity with no onboarding alias reports the failure and closes the step. */
    @Test
    public void anEntityWithoutOnboardingFails() {
        // The transition activity starts even for an entity with no alias. The failure only comes
        // once that activity runs its lookup.
        sdk.launchOnBoardingView(activity, "NoSuchStore", false, courseCallback);
        Intent started = shadowOf(activity).getNextStartedActivity();
        OnBoardingTransitionActivity onboarding = Robolectric.buildActivity(OnBoardingTransitionActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("[course failed]", events.toString());
        // After reporting the failure the transition activity finishes itself rather than staying
        // open.
        assertTrue(onboarding.isFinishing());
    }
}
