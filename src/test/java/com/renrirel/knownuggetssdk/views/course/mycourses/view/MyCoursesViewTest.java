/*
 * Robolectric tests of MyCoursesView, the course grid. Each test writes a course definition under
 * nuggets/course and a feed entry with per-module progress. The entry goes under userFeed or
 * completedFeed, matching the view's myCoursesCourseType attribute. Row texts are read by creating
 * and binding a holder from the adapter. The last test follows a tap through CourseDetailActivity,
 * PlaylistActivity and TextNuggetActivity, building each from the intent the previous one started.
 * It then checks that finishing the only module moved the course entry from userFeed to
 * completedFeed.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.activities.coursedetail.CourseDetailActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The legacy "My courses" grid lists the user's courses with their progress from the database. */
@RunWith(RobolectricTestRunner.class)
public class MyCoursesViewTest {

    @Test
    public void listsTheUsersCoursesWithProgress() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // These first two tests sign in by hand. They save the primary organization and sign user
        // "u1" in with a custom token on the SDK's FirebaseApp, so the data paths use "org1" and
        // "u1".
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> nuggets = new HashMap<>();
        // Three modules with orders 1 to 3 make the progress denominator 3.
        nuggets.put("n1", order(1));
        nuggets.put("n2", order(2));
        nuggets.put("n3", order(3));
        Map<String, Object> course = new HashMap<>();
        course.put("name", "Forklift basics");
        course.put("description", "Safe driving in the yard");
        course.put("nuggets", nuggets);
        org.child("nuggets").child("course").child("c1").setValue(course);
        // One module done; one done but still waiting for the user's agreement, so not counted.
        Map<String, Object> done = new HashMap<>();
        done.put("status", "completed");
        Map<String, Object> unagreed = new HashMap<>();
        unagreed.put("status", "completed");
        unagreed.put("shouldAgree", true);
        Map<String, Object> progress = new HashMap<>();
        progress.put("n1", done);
        progress.put("n2", unagreed);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "course");
        entry.put("createdAt", 1700000000000L);
        entry.put("progress", progress);
        org.child("userFeed").child("u1").child("course").child("c1").setValue(entry);

        MyCoursesView view = new MyCoursesView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.myCoursesCourseType, "myCourses").build());
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView recycler = view.findViewById(R.id.myCoursesRecycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(host), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Forklift basics", ((TextView) holder.itemView.findViewById(R.id.course_title)).getText().toString());
        // Trace: n1 is completed and counts. n2 is completed but shouldAgree keeps it out. n3 has
        // no progress entry. That gives 1 of the course's 3 modules.
        assertEquals("1 of 3 completed", ((TextView) holder.itemView.findViewById(R.id.course_completed)).getText().toString());
    }

    @Test
    public void aCompletedCourseWithAFailedModuleShowsFailed() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> nuggets = new HashMap<>();
        nuggets.put("n1", order(1));
        Map<String, Object> course = new HashMap<>();
        course.put("name", "Hazmat handling");
        course.put("description", "");
        course.put("nuggets", nuggets);
        org.child("nuggets").child("course").child("c2").setValue(course);
        Map<String, Object> failed = new HashMap<>();
        failed.put("status", "completed");
        // The module is completed but carries a "failed" result with score "40". This is what
        // turns the course status into the failed label.
        failed.put("score", "40");
        failed.put("result", "failed");
        Map<String, Object> progress = new HashMap<>();
        progress.put("n1", failed);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "course");
        entry.put("createdAt", 1700000000000L);
        entry.put("progress", progress);
        // The entry goes under completedFeed, the feed that the "completed" course type on the
        // view reads.
        org.child("completedFeed").child("u1").child("course").child("c2").setValue(entry);

        MyCoursesView view = new MyCoursesView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.myCoursesCourseType, "completed").build());
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView.Adapter adapter = ((RecyclerView) view.findViewById(R.id.myCoursesRecycler)).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(host), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals(host.getString(R.string.course_failed), ((TextView) holder.itemView.findViewById(R.id.course_status)).getText().toString());
    }

    /** A tapped course opens its detail screen; its module read through the course's playlist is recorded, and the course moves to the completed feed. */
    @Test
    public void aCourseWhoseModulesAreDoneMovesToTheCompletedFeed() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Here SignedIn creates the organization and user, and the returned uid keys this user's
        // feed paths.
        String uid = SignedIn.user(host, "orgK5", "emp-k5");
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations").child("orgK5");
        Map<String, Object> module = order(1);
        // The module's classificationType points at its content under nuggets/training/n1, which
        // is written two lines below.
        module.put("classificationType", "training");
        Map<String, Object> course = new HashMap<>();
        course.put("name", "Cold chain");
        course.put("description", "");
        course.put("nuggets", Map.of("n1", module));
        org.child("nuggets").child("course").child("c5").setValue(course);
        // With type "text-only", the playlist starts TextNuggetActivity, as asserted further down.
        org.child("nuggets").child("training").child("n1").setValue(Map.of("name", "Fridge checks", "type", "text-only"));
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "course");
        entry.put("createdAt", 1700000000000L);
        // The module has only been started, so the course begins in userFeed with nothing
        // completed.
        entry.put("progress", Map.of("n1", Map.of("status", "started")));
        org.child("userFeed").child(uid).child("course").child("c5").setValue(entry);

        MyCoursesView view = new MyCoursesView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.myCoursesCourseType, "myCourses").build());
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.myCoursesRecycler);
        // Measuring and laying out the list creates its child row, which makes getChildAt(0)
        // usable.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.course_container).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not launch started activities, so each screen is built from the intent
        // the previous one fired.
        CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the module opens through the course's playlist in the text screen, which records it
        RecyclerView modules = detail.findViewById(ResourceIds.course_nugget_list);
        modules.measure(0, 0);
        modules.layout(0, 0, 1000, 2000);
        modules.getChildAt(0).findViewById(ResourceIds.courseNuggetClickArea).performClick();
        Intent playlist = shadowOf(detail).getNextStartedActivity();
        // Setting up PlaylistActivity is enough to make it start the module's screen, with no tap
        // needed.
        PlaylistActivity steps = Robolectric.buildActivity(PlaylistActivity.class, playlist).setup().get();
        Intent text = shadowOf(steps).getNextStartedActivity();
        assertEquals(TextNuggetActivity.class.getName(), text.getComponent().getClassName());
        // Creating and resuming the text screen records the module. The idle that follows runs the
        // resulting database writes.
        Robolectric.buildActivity(TextNuggetActivity.class, text).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Completing the only module gives the course a completedFeed entry with status
        // "completed" for n1 and the course's classificationType.
        assertEquals("completed", SignedIn.read(host, "clientOrganizations/orgK5/completedFeed/" + uid + "/course/c5/progress/n1/status"));
        assertEquals("course", ((Map<?, ?>) SignedIn.read(host, "clientOrganizations/orgK5/completedFeed/" + uid + "/course/c5")).get("classificationType"));
        // the feed keeps only the consumption mark that recording the completion writes
        assertNull(SignedIn.read(host, "clientOrganizations/orgK5/userFeed/" + uid + "/course/c5/classificationType"));
    }

    /**
     * Returns a mutable HashMap rather than an immutable Map, so the third test can add
     * classificationType to the module.
     */
    private static Map<String, Object> order(long order) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("order", order);
        return nugget;
    }
}
