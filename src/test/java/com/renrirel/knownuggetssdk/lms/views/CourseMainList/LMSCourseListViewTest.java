/*
 * Robolectric tests of the course list, a course's lesson screen, a journey's course screen and
 * `CourseFeedCache` progress tracking. Each test runs against data written into a fake org "orgK1"
 * before it starts. `courseInTheFeed` writes one course "c1", its details and two lessons, plus a
 * feed entry sharing it as "s1". The tests build `LMSCourseListView` into the host, or launch the
 * started screens from their intents, then drain the main looper. `layOut` forces the
 * RecyclerViews to create their rows before views are read or clicked.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseMainList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.lms.activities.LMSCourseModulesActivity;
import com.renrirel.knownuggetssdk.lms.activities.LMSJourneyListActivity;
import com.renrirel.knownuggetssdk.lms.views.CourseJourney.LMSCourseJourneyListView;
import com.renrirel.knownuggetssdk.lms.views.CourseModules.LMSCourseModulesListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The course list and a course's lessons. */
@RunWith(RobolectricTestRunner.class)
public class LMSCourseListViewTest {

    /**
     * Context for the views and for `SignedIn`, and the activity whose started intents the tap
     * tests read.
     */
    private AppCompatActivity host;
    private String uid;
    /**
     * Reference to clientOrganizations/orgK1, under which the course, feed and progress data are
     * written.
     */
    private DatabaseReference org;

    /** A signed-in user with one course "c1" (shared as "s1") of two lessons in the feed. */
    @Before
    public void courseInTheFeed() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        uid = SignedIn.user(host, "orgK1", "emp-k1");
        org = SignedIn.root(host).child("clientOrganizations/orgK1");
        Map<String, Object> details = new HashMap<>();
        details.put("languages", map("eng", map("title", "Food safety")));
        details.put("subType", "level-3");
        // finishedCount 1 of totalCount 4 is the 25% the first test expects on the card.
        details.put("totalCount", 4L);
        details.put("finishedCount", 1L);
        org.child("nuggets/courses/c1/details").setValue(details);
        Map<String, Object> card = map("seq", 0L);
        card.put("type", "image");
        card.put("title", "Wash your hands");
        Map<String, Object> lesson1 = map("seq", 1L); // SeqComparator: highest seq first
        lesson1.put("name", "Hygiene");
        lesson1.put("cards", map("card1", card));
        // The second lesson has no cards, and it sorts after "Hygiene" because its seq is lower.
        Map<String, Object> lesson2 = map("seq", 0L);
        lesson2.put("name", "Storage");
        Map<String, Object> lessons = map("m1", lesson1);
        lessons.put("m2", lesson2);
        org.child("nuggets/courses/c1/payload/eng").setValue(lessons);
        Map<String, Object> entry = map("classificationType", "courses");
        entry.put("createdAt", 1700000000000L);
        entry.put("shareId", "s1");
        // The feed entry is what puts "c1" in this user's course list, and its shareId becomes the
        // "s1" progress segment.
        org.child("userFeed").child(uid).child("courses/c1").setValue(entry);
    }

    /** The course list shows the user's feed course as a card and marks it received. */
    @Test
    public void showsTheFeedCourseAsACard() {
        View card = courseCard();
        assertEquals("Food safety", ((TextView) card.findViewById(R.id.title)).getText().toString());
        // 1 / 4 = 0.25, shown as "25%".
        assertEquals("25%", ((TextView) card.findViewById(R.id.progress)).getText().toString());
        // Showing the card writes isReceived = true back onto the feed entry.
        assertEquals(Boolean.TRUE, SignedIn.read(host, "clientOrganizations/orgK1/userFeed/" + uid + "/courses/c1/isReceived"));
    }

    /** Tapping the course opens its lessons in the chosen language, with the user's progress. */
    @Test
    public void tappingTheCourseOpensItsLessons() {
        // Progress for lesson m1 is written before the screen opens, so the first lesson carries
        // its consumedAt.
        org.child("progressLMS").child(uid).child("c1/s1/m1/consumedAt").setValue(1700000200000L);
        LMSCourseModulesListView lessons = openLessons();
        assertEquals(2, lessons.getModules().size());
        // Index 0 is "Hygiene" because its seq 1 is higher than the other lesson's seq 0.
        assertEquals("Hygiene", lessons.getModules().get(0).get("name"));
        assertEquals(1700000200000L, lessons.getModules().get(0).get("consumedAt"));
        assertEquals("Storage", lessons.getModules().get(1).get("name"));
        assertEquals("Food safety", ((TextView) lessons.findViewById(R.id.tv_lms_course_title)).getText().toString());
    }

    /** A course whose languages lack the default language still gets its card (the fallback stops at the default). */
    @Test
    public void aCourseWithoutTheDefaultLanguageStillShows() {
        // A separate org and user keep this test clear of the setup data under orgK1.
        uid = SignedIn.user(host, "orgK1lang", "emp-k1lang");
        org = SignedIn.root(host).child("clientOrganizations/orgK1lang");
        org.child("nuggets/courses/c1/details").setValue(map("languages", map("eng", map("title", "Food safety"))));
        Map<String, Object> first = map("classificationType", "courses");
        first.put("createdAt", 1700000000000L);
        org.child("userFeed").child(uid).child("courses/c1").setValue(first);
        Map<String, Object> details = new HashMap<>();
        // "c2" offers only "hin", not the "eng" that "c1" has.
        details.put("languages", map("hin", map("title", "Khadya suraksha")));
        details.put("subType", "level-3");
        org.child("nuggets/courses/c2/details").setValue(details);
        Map<String, Object> entry = map("classificationType", "courses");
        // The older createdAt goes with "c2". The test expects "c1" at row 0 and both rows
        // present.
        entry.put("createdAt", 1600000000000L);
        org.child("userFeed").child(uid).child("courses/c2").setValue(entry);

        LMSCourseListView list = new LMSCourseListView(host);
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list.findViewById(R.id.rv_lms_courses_list);
        layOut(rv);
        assertEquals(2, rv.getChildCount());
        assertEquals("Food safety", ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    /** A course found by the server's search (RPC/search), though not in the user's feed, shows with its title. */
    @Test
    public void aSearchedCourseShowsItsTitle() throws Exception {
        // "c2" gets details in the org but no feed entry for the user.
        org.child("nuggets/courses/c2/details/languages").setValue(map("eng", map("title", "Fire drill")));
        LMSCourseListView list = new LMSCourseListView(host);
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        EditText search = list.findViewById(R.id.et_value);
        search.requestFocus();
        search.setText("fire");
        RecyclerView rv = list.findViewById(R.id.rv_lms_courses_list);
        String shown = null;
        // Up to 100 rounds of 50 ms real sleep, about 5 s, which covers the 2 s wait before
        // searching. Each round re-lays the list and reads row 0.
        for (int i = 0; i < 100 && !"Fire drill".equals(shown); i++) { // the list searches 2 s after the last key
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            layOut(rv);
            shown = ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString();
        }
        assertEquals("Fire drill", shown);
    }

    /** A learning journey (level-4) opens on its courses, each with its details; a tap opens the course's lessons. */
    @Test
    public void aJourneyOpensOnItsCourses() {
        Map<String, Object> journey = map("key", "j1");
        journey.put("subType", "level-4");
        journey.put("shareId", "s2");
        journey.put("courses", map("c1", map("seq", 0L)));
        // A copy of the journey map is passed with the other arguments as shown, and the method
        // starts an activity rather than showing a view.
        LMSCourseListView.launchCourseDetailView(host, new HashMap<>(journey), false, "", false, null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LMSJourneyListActivity.class.getName(), started.getComponent().getClassName());

        LMSJourneyListActivity screen = Robolectric.buildActivity(LMSJourneyListActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The journey view is the first child of the screen's content frame.
        LMSCourseJourneyListView courses = (LMSCourseJourneyListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, courses.getCourses().size());
        RecyclerView rv = courses.findViewById(R.id.rv_lms_course_modules);
        layOut(rv);
        assertEquals("Food safety", ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Tapping the row's card starts the lesson screen from the journey screen.
        rv.getChildAt(0).findViewById(R.id.card).performClick();
        assertEquals(LMSCourseModulesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Tracking a course's progress again reports each progress change once. */
    @Test
    public void trackingACourseAgainReportsEachChangeOnce() throws Exception {
        List<Boolean> reports = new ArrayList<>();
        // The same tracking is started twice for "c1"/"s1" with a count of 2, and both calls
        // report into one list.
        CourseFeedCache.Companion.trackCourseProgress(host, null, "c1", 2L, "s1", null, null, reports::add);
        CourseFeedCache.Companion.trackCourseProgress(host, null, "c1", 2L, "s1", null, null, reports::add);
        // A single progress change after both registrations.
        org.child("progressLMS").child(uid).child("c1/s1/m1/consumedAt").setValue(1700000200000L);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000); // each progress change is evaluated 500 ms after it arrives
        shadowOf(Looper.getMainLooper()).idle();
        // One true, not two, shows that the second registration did not add a second report.
        assertEquals("[true]", reports.toString());
    }

    /**
     * Builds the course list and returns its only row, asserting the adapter holds exactly one
     * course.
     */
    private View courseCard() {
        LMSCourseListView list = new LMSCourseListView(host);
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list.findViewById(R.id.rv_lms_courses_list);
        layOut(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        return rv.getChildAt(0);
    }

    private LMSCourseModulesListView openLessons() {
        // The tap must start `LMSCourseModulesActivity`, and that intent is then used to build the
        // screen.
        courseCard().findViewById(R.id.card).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LMSCourseModulesActivity.class.getName(), started.getComponent().getClassName());
        LMSCourseModulesActivity modules = Robolectric.buildActivity(LMSCourseModulesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return modules.findViewById(R.id.lms_course_modules_list_view);
    }

    /**
     * An exact 1080 × 1920 measure and layout make the RecyclerView bind and attach rows, so
     * `getChildAt` works.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Returns a mutable `HashMap`, so callers can add further keys after the first.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
