/*
 * Checks that CourseLibraryView builds its sections from the course library the test writes into
 * the database, orders them, fills each section with its courses, and keeps the list right as
 * nodes change. The setup writes three courses, two library entries that point at course
 * categories, the two categories with their course lists, and a flag marking library lib1 as the
 * user's. Each test builds the view on the host activity, lets the main looper run for a while so
 * the database listeners deliver, then reads either the section list of the view or its laid-out
 * recycler views.
 */
package com.renrirel.knownuggetssdk.lms.views.courseLibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.lms.activities.LMSCourseModulesActivity;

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

/** The course library, its sections and their courses. */
@RunWith(RobolectricTestRunner.class)
public class CourseLibraryViewTest {

    /**
     * Activity every view is built on; the first test also reads the activities it starts.
     */
    private AppCompatActivity host;
    /**
     * The user id SignedIn.user returns; it keys the user's nodes under userFeed.
     */
    private String uid;
    /**
     * Organization node under which every helper writes.
     */
    private DatabaseReference org;

    /** A signed-in user whose library "lib1" has the sections "Safety" (seq 2) and "Service" (seq 1). */
    @Before
    public void libraryOfTheUser() {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        uid = SignedIn.user(host, "orgLib", "emp-lib");
        org = SignedIn.root(host).child("clientOrganizations/orgLib");
        course("c1", "Food safety");
        course("c2", "Fire safety");
        course("c3", "Greeting guests");
        // sec1 gets seq 2 and sec2 gets seq 1; the tests expect Service (sec2) listed first, so
        // sections come in ascending seq.
        section("cat1", "sec1", 2L);
        section("cat2", "sec2", 1L);
        // category() numbers seq backwards, so c2 gets 2 and c1 gets 1, and Food safety (c1) is
        // expected first among the Safety courses.
        category("sec1", "Safety", "c2", "c1");
        category("sec2", "Service", "c3");
        org.child("userFeed").child(uid).child("courseLibrary/lib1").setValue(true);
    }

    /** The host's library view lists the sections in seq order with their courses; a tap opens the course. */
    @Test
    public void showsTheSectionsAndOpensATappedCourse() {
        Map<String, Object> entry = map("classificationType", "courses");
        entry.put("createdAt", 1700000000000L);
        entry.put("shareId", "s1");
        // Feed entry for c1, written before the view is built, with its classification, creation
        // time and share id.
        org.child("userFeed").child(uid).child("courses/c1").setValue(entry);
        RecyclerView sections = library();
        assertEquals(2, sections.getAdapter().getItemCount());
        assertEquals("Service", title(sections.getChildAt(0)));
        assertEquals("Safety", title(sections.getChildAt(1)));
        // Each section row holds its own recycler of courses, which has no child rows until it is
        // laid out too.
        RecyclerView safety = sections.getChildAt(1).findViewById(R.id.content_list_recycler);
        layOut(safety);
        assertEquals(2, safety.getAdapter().getItemCount());
        // Index 0 is c1, whose seq 1 sorts before c2's seq 2.
        View foodSafety = safety.getChildAt(0);
        assertEquals("Food safety", ((TextView) foodSafety.findViewById(R.id.title)).getText().toString());

        foodSafety.findViewById(R.id.card).performClick();
        // Lets any work the click posts on the main looper run before the started intent is read;
        // getNextStartedActivity returns null if nothing started, and the test then fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LMSCourseModulesActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A section whose category has no courses left is taken off the list. */
    @Test
    public void aSectionEmptiedOfCoursesIsRemoved() {
        CourseLibraryView view = new CourseLibraryView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, view.getSectionList().size());
        // Removing the payload leaves the Service category with no courses.
        org.child("nuggets/courseCategory/sec2/payload").removeValue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, view.getSectionList().size());
        assertEquals("sec1", view.getSectionList().get(0).getId());
    }

    /** After the user's library node changes, a section added again is listed once. */
    @Test
    public void aChangedLibraryListsAReaddedSectionOnce() {
        CourseLibraryView view = new CourseLibraryView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Changing the value of the user's library node makes the library be read again while the
        // old sections are still listed.
        org.child("userFeed").child(uid).child("courseLibrary/lib1").setValue("updated");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Removing cat2 and writing it again adds the same section a second time; the list must
        // still hold two, not three.
        org.child("nuggets/courseLibrary/lib1/payload/categories/cat2").removeValue();
        section("cat2", "sec2", 1L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, view.getSectionList().size());
    }

    /** After the user's library node changes, a section whose courses change is listed once. */
    @Test
    public void aChangedLibraryListsAChangedSectionOnce() {
        CourseLibraryView view = new CourseLibraryView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        org.child("userFeed").child(uid).child("courseLibrary/lib1").setValue("updated");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Adding c1 to Service and then taking it out again changes the section twice after the
        // library change.
        category("sec2", "Service", "c3", "c1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        category("sec2", "Service", "c3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, view.getSectionList().size());
    }

    /** With no library of their own, the user sees the organization's default library. */
    @Test
    public void withoutALibraryOfTheirOwnTheUserSeesTheDefaultOne() {
        // The user's library node is removed and the organization's default is set to the same
        // lib1, so the same two sections are expected.
        org.child("userFeed").child(uid).child("courseLibrary").removeValue();
        org.child("config/defaultCourseLibrary").setValue("lib1");
        RecyclerView sections = library();
        assertEquals(2, sections.getAdapter().getItemCount());
        assertEquals("Service", title(sections.getChildAt(0)));
    }

    /**
     * Builds the view, waits two seconds of looper time for the listeners, and lays the section
     * list out so its children can be read by index.
     */
    private RecyclerView library() {
        CourseLibraryView view = new CourseLibraryView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView sections = view.findViewById(R.id.recyclerView);
        layOut(sections);
        return sections;
    }

    private void course(String id, String title) {
        // Title sits under languages, then eng, then title.
        Map<String, Object> details = map("languages", map("eng", map("title", title)));
        details.put("subType", "level-3");
        org.child("nuggets/courses").child(id).child("details").setValue(details);
    }

    private void section(String key, String id, long seq) {
        // The library entry stores the course category's id under id and its order under seq; key
        // is only the child name under categories.
        Map<String, Object> section = map("id", id);
        section.put("seq", seq);
        org.child("nuggets/courseLibrary/lib1/payload/categories").child(key).setValue(section);
    }

    private void category(String id, String name, String... courseIds) {
        List<Object> courses = new ArrayList<>();
        for (int i = 0; i < courseIds.length; i++) {
            Map<String, Object> course = map("id", courseIds[i]);
            // seq runs from the count down to 1: for ("c2", "c1") the length is 2, so c2 gets 2
            // and c1 gets 1.
            course.put("seq", (long) (courseIds.length - i));
            courses.add(course);
        }
        Map<String, Object> category = map("name", name);
        category.put("payload", map("courses", courses));
        org.child("nuggets/courseCategory").child(id).setValue(category);
    }

    private static String title(View section) {
        return ((TextView) section.findViewById(R.id.content_list_title)).getText().toString();
    }

    /**
     * A RecyclerView creates child rows only during layout; measuring exactly at 1080 by 1920 and
     * laying out at that size lets getChildAt return rows.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Returns a mutable HashMap so callers can add more keys after the first.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
