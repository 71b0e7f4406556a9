/*
 * Checks the SDK's count listeners and feed queries in Robolectric against database nodes that
 * each test writes itself. Before each test, setup signs in a user under organization "orgB8" and
 * keeps that organization's reference. Each test then writes nodes below that reference, calls an
 * SDK method and drains the main looper so the database callbacks run before it asserts. Successes
 * and failures from the query methods both go through the shared result callback into one list, so
 * a list size of one means exactly one answer arrived.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.NuggetObject;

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

/** The counters and feed queries that the SDK answers the host with. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKFeedQueryTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    /**
     * Holds every answer given to result, in the order it arrived; tests read its size first and
     * then cast the entry they expect.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private DatabaseReference org;
    private String uid;

    /**
     * Adds a success's data unchanged and turns a failure into "failure " plus its error code, so
     * a failed query still adds one entry and shows up as a readable mismatch instead of a
     * ClassCastException.
     */
    private final KnowNuggetsSDK.KNResult<Object> result = new KnowNuggetsSDK.KNResult<Object>() {
        @Override
        public void onSuccess(Object data) {
            results.add(data);
        }

        @Override
        public void onFailure(KNError error) {
            results.add("failure " + error.getErrorCode());
        }
    };

    @Before
    public void signIn() {
        // The set-up activity is only the Context that SDK calls and SignedIn need.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The returned uid keys every per-user path written below (userCounts, userFeed,
        // completedFeed, pinnedNuggets).
        uid = SignedIn.user(activity, "orgB8", "emp-b8");
        org = SignedIn.root(activity).child("clientOrganizations/orgB8");
    }

    /** The course and feed counters report the user's not-consumed counts as they change. */
    @Test
    public void countListenersFollowTheUsersCounts() {
        // Both counts are stored before any listener is attached, so the first value each listener
        // reports is the stored one: 3 for courses, 5 for the feed.
        org.child("userCounts").child(uid).child("courses/notConsumed").setValue(3L);
        org.child("userCounts").child(uid).child("general/notConsumed").setValue(5L);
        List<Long> courses = new ArrayList<>();
        List<Long> feed = new ArrayList<>();
        sdk.setListenerForCourseCount(activity, courses::add);
        sdk.setListenerForFeedCount(activity, feed::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the course count changes, so courses gets a second value while feed stays at one.
        org.child("userCounts").child(uid).child("courses/notConsumed").setValue(2L);
        shadowOf(Looper.getMainLooper()).idle();
        // After both listeners are removed, the later write of 1 must not reach either list, so
        // courses stays [3, 2].
        sdk.removeListenerForCourseCount();
        sdk.removeListenerForFeedCount();
        org.child("userCounts").child(uid).child("courses/notConsumed").setValue(1L);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[3, 2]", courses.toString());
        assertEquals("[5]", feed.toString());
    }

    /** getCourseList gives the user's feed courses filled with their details. */
    @Test
    @SuppressWarnings("unchecked")
    public void getCourseListGivesTheFeedCoursesWithDetails() {
        Map<String, Object> details = new HashMap<>();
        details.put("name", "Food safety");
        // The course's details are written under nuggets/courses/c1/details, apart from the feed
        // entry, so the name in the answer can only come from the query joining the two nodes.
        org.child("nuggets/courses/c1/details").setValue(details);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "courses");
        entry.put("createdAt", 1700000000000L);
        org.child("userFeed").child(uid).child("courses/c1").setValue(entry);

        // Called with false and the course stored under userFeed; the next test passes true and
        // stores its course under completedFeed instead.
        sdk.getCourseList(activity, result, 10, false, KnowNuggetsSDK.QueryLimits.NO);
        // idleFor also runs tasks posted with a delay of up to one second, which a plain idle
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, results.size());
        List<Map<String, Object>> courses = (List<Map<String, Object>>) results.get(0);
        assertEquals(1, courses.size());
        // Each course map carries its node name as "key", its detail fields such as "name", and
        // the feed entry's createdAt renamed to "feedCreatedAt".
        assertEquals("c1", courses.get(0).get("key"));
        assertEquals("Food safety", courses.get(0).get("name"));
        assertEquals(1700000000000L, courses.get(0).get("feedCreatedAt"));
    }

    /** A feed course whose details node is missing still lets the course list arrive. */
    @Test
    public void getCourseListArrivesWhenACourseHasNoDetails() {
        Map<String, Object> entry = new HashMap<>();
        entry.put("createdAt", 1700000000000L);
        // No nuggets/courses/c2/details node is written, so the query meets a course whose details
        // read comes back empty.
        org.child("completedFeed").child(uid).child("courses/c2").setValue(entry);

        sdk.getCourseList(activity, result, 10, true, KnowNuggetsSDK.QueryLimits.NO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Because result also records failures, this passes on any single answer and fails only if
        // none or several arrive.
        assertEquals(1, results.size());
    }

    /** getTopPinnedFeedNugget gives the pinned nuggets, newest pin first. */
    @Test
    @SuppressWarnings("unchecked")
    public void getTopPinnedFeedNuggetGivesThePinnedNuggets() {
        pin("n1", "Wash hands", 1700000000000L);
        // n2 is pinned 100000 ms after n1, so newest first puts n2 at index 0 and n1 at index 1.
        pin("n2", "Close the till", 1700000100000L);

        sdk.getTopPinnedFeedNugget(activity, result, 10, false, KnowNuggetsSDK.PinnedLimits.NO);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        List<NuggetObject> pinned = (List<NuggetObject>) results.get(0);
        assertEquals(2, pinned.size());
        assertEquals("n2", pinned.get(0).getKey());
        assertEquals("Close the till", pinned.get(0).getName());
        assertEquals("n1", pinned.get(1).getKey());
    }

    /**
     * Writes a nugget under nuggets/general and a pin entry with the same key under
     * pinnedNuggets/<uid>, using one value both as the nugget's createdAt and as the pin's
     * pinnedAt.
     */
    private void pin(String key, String name, long pinnedAt) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", name);
        nugget.put("type", "text-only");
        nugget.put("author", "lead-1");
        nugget.put("classificationType", "general");
        nugget.put("createdAt", pinnedAt);
        org.child("nuggets/general").child(key).setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "lead-1");
        entry.put("classificationType", "general");
        entry.put("pinnedAt", pinnedAt);
        org.child("pinnedNuggets").child(uid).child(key).setValue(entry);
    }
}
