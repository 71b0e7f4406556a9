/*
 * Robolectric tests for the task screens. The first two save org1 as the primary organization,
 * sign in as u1 and write data under clientOrganizations/org1. One then builds a TaskListViewNew
 * inside a Host activity; the other drives TaskListRepository directly. The third taps a view
 * holder made by TaskListPaginationAdapter without any database data. The fourth checks the
 * progress bar after an empty filter result. Tests that read the database idle the main looper
 * before asserting, because listener callbacks and adapter updates arrive through it.
 */
package com.renrirel.knownuggetssdk.views.tasknew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import adapters2.FeedAdapter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.activities.taskdetailnew.TaskDetailNewActivity;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeed;
import com.renrirel.knownuggetssdk.views.tasknew.paginationHelper.TaskListPaginationAdapter;
import com.renrirel.knownuggetssdk.views.tasknew.paginationHelper.TaskListRepository;

import kotlinx.coroutines.flow.SharedFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The task list shows the user's tasks from userFeed, earliest deadline first, and a tap opens TaskDetailNewActivity. */
@RunWith(RobolectricTestRunner.class)
public class TaskListViewNewTest {

    /**
     * Activity that hosts the views under test. Its listener methods are empty, so share clicks
     * and load notices have no effect in these tests.
     */
    public static class Host extends AppCompatActivity implements RecyclerViewFeed.OnFeedInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate. AppCompatActivity refuses to build its
            // content with a theme that does not descend from Theme.AppCompat.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override public void onShareClicked(Feed feed, int position, boolean isIncidentRequired) { }
        @Override public void nuggetLoaded() { }
    }

    /**
     * Writes one task in two places: the nugget itself under nuggets/tasks/<key>, and a matching
     * entry under u1's userFeed with the same deadline. The test signs in as u1, so this entry is
     * in that user's feed. The author is u2, whose user record the test writes separately.
     */
    private static void task(DatabaseReference org, String key, String name, long deadline) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", name);
        nugget.put("type", "shared_task");
        nugget.put("classificationType", "tasks");
        nugget.put("author", "u2");
        nugget.put("organization", "org1");
        nugget.put("createdAt", 1700000000000L);
        nugget.put("deadline", deadline);
        org.child("nuggets").child("tasks").child(key).setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "tasks");
        entry.put("author", "u2");
        entry.put("createdAt", 1700000000000L);
        entry.put("deadline", deadline);
        org.child("userFeed").child("u1").child("tasks").child(key).setValue(entry);
    }

    @Test
    public void showsTheUsersTasksAndOpensOne() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        // The uid minted here, u1, must match the userFeed/u1 path that task() writes to.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        org.child("users").child("u2").setValue(author);
        // t1 is written first but has the later deadline (1800000000000 against 1750000000000).
        // The expected order t2, t1 therefore shows sorting by deadline, not by insertion order.
        task(org, "t1", "Service the pump", 1800000000000L);
        task(org, "t2", "Clean the tank", 1750000000000L);

        TaskListViewNew view = new TaskListViewNew(host,
                Robolectric.buildAttributeSet().addAttribute(R.attr.classification, "tasks").build());
        host.setContentView(view);
        // Runs the queued database callbacks and list updates so the adapter is filled before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(ResourceIds.recycler_view_feed);
        // A RecyclerView only creates child rows during layout. A fixed 480 by 1600 measure and
        // layout attaches both rows, so getChildAt(0) and getChildAt(1) are non-null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Clean the tank", ((TextView) list.getChildAt(0).findViewById(ResourceIds.nuggetTitle)).getText().toString());
        assertEquals("Service the pump", ((TextView) list.getChildAt(1).findViewById(ResourceIds.nuggetTitle)).getText().toString());

        // Row 0 is t2, the earlier deadline. The click must start TaskDetailNewActivity with that
        // nugget serialized under the "nugget" extra.
        list.getChildAt(0).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TaskDetailNewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("t2", ((com.renrirel.knownuggetssdk.modelClasses.Nugget) started.getSerializableExtra("nugget")).getKey());
    }

    /** The paged task list also loads the tasks of the organization's location roles. */
    @Test
    public void pagedTasksIncludeLocationRoleTasks() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        // Defines role cashier at location loc1. The feed entry below sits under
        // locationRoleFeed/loc1-cashier, the location and role keys joined by a dash. u1 has no
        // userFeed entry, so t3 can only come from the location-role feed.
        org.child("config/locations/loc1/cashier/name").setValue("Cashier");
        // Map.of builds an immutable map and rejects null values, which is acceptable here because
        // every value is a literal.
        org.child("nuggets/tasks/t3").setValue(Map.of("name", "Count the till", "classificationType", "tasks", "author", "u2"));
        org.child("locationRoleFeed/loc1-cashier/tasks/t3").setValue(Map.of("classificationType", "tasks", "author", "u2", "createdAt", 1700000000000L));

        TaskListRepository repository = new TaskListRepository(host.getApplication());
        // Called with null and no view involved. The result is read from the repository's flow
        // after the looper has run.
        repository.fetchTasksFromFirebase(null);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> keys = new ArrayList<>();
        // The flow is cast to SharedFlow to read its replay cache without collecting it. Keys from
        // every replayed list are flattened, so "[t3]" means exactly one task appeared across all
        // emissions.
        for (List<Feed> feeds : ((SharedFlow<List<Feed>>) repository.getFeedFlow()).getReplayCache()) {
            for (Feed feed : feeds) keys.add(feed.getNugget().getKey());
        }
        assertEquals("[t3]", keys.toString());
    }

    /** A tap on a card of the paged task list reaches the list's item listener. */
    @Test
    public void pagedTaskCardTapReachesTheListener() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The listener is set before any view holder exists. The click wiring is therefore checked
        // without calling any bind method.
        TaskListPaginationAdapter adapter = new TaskListPaginationAdapter(6);
        List<String> taps = new ArrayList<>();
        adapter.setItemListener(new FeedAdapter.FeedItemListener() {
            @Override public void onFeedItemClicked(Feed feed, int position) { taps.add("tap"); }
            @Override public void onLongClicked(Feed feed, int position) { }
            @Override public void onMoreButtonClicked(Feed feed, int position) { }
        });
        // Creates a holder for view type 0 in a throwaway FrameLayout parent and clicks its root
        // view. No Feed is bound, so the test relies only on the listener being attached when the
        // holder is created.
        adapter.createViewHolder(new FrameLayout(host), 0).itemView.performClick();
        assertEquals("[tap]", taps.toString());
    }

    /** A filter that matches nothing ends the loading state. */
    @Test
    public void emptyFilterResultEndsLoading() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(host)).signInWithCustomToken(CustomTokens.mint("u1"));
        TaskListViewNew view = new TaskListViewNew(host,
                Robolectric.buildAttributeSet().addAttribute(R.attr.classification, "tasks").build());
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        // No tasks are written in this test. The filter is saved with false and then handed an
        // empty result list, after which the progress bar must be GONE rather than left spinning.
        view.onFilterSaveClicked(false);
        view.onFilteredRPCDataReceived(new ArrayList<>());
        assertEquals(View.GONE, view.findViewById(ResourceIds.progress_bar).getVisibility());
    }
}
