package com.renrirel.knownuggetssdk.views.course.mycourses.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** K5: the legacy "My courses" grid lists the user's courses with their progress from the database. */
@RunWith(RobolectricTestRunner.class)
public class MyCoursesViewTest {

    @Test
    public void listsTheUsersCoursesWithProgress() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> nuggets = new HashMap<>();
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
        failed.put("score", "40");
        failed.put("result", "failed");
        Map<String, Object> progress = new HashMap<>();
        progress.put("n1", failed);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "course");
        entry.put("createdAt", 1700000000000L);
        entry.put("progress", progress);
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

    private static Map<String, Object> order(long order) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("order", order);
        return nugget;
    }
}
