/*
 * Robolectric tests for the sent-items views. Each test writes nugget records into the database
 * under the org reference, builds a view on a signed-in host activity, and idles the main looper
 * so database callbacks arrive. It then lays out the RecyclerView and checks its rows, or reads
 * the view's fields. Every test starts with signedInHost, builds records with nugget, and forces a
 * layout pass with layout before reading rows. Records must be written before the view is
 * constructed, and the looper must be idled before any assertion.
 */
package com.renrirel.knownuggetssdk.views.sentTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sent items: SentIssueView lists the incidents the signed-in user reported (newest first,
 * other authors' records left out), SentTaskViewJV the tasks they created, and the search box
 * narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SentIssuesJobTest {

    /**
     * Minimal activity whose feed-interaction callbacks do nothing, so the views can be hosted
     * without reacting to nugget-loaded or share events.
     */
    public static class Host extends Activity implements SentIssueView.OnFeedInteractionListener {
        @Override
        public void nuggetLoaded() {
        }

        @Override
        public void onShareClicked(Feed feed, int position, boolean showInvitePeopleLayout) {
        }
    }

    @Test
    public void listsMySentIncidentsNewestFirst() {
        Host host = signedInHost();
        DatabaseReference tasklist = Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasklist");
        // i2's createdAt (1_700_000_500_000) is larger than i1's (1_700_000_000_000), so
        // newest-first puts "Broken door" at row 0.
        tasklist.child("i1").setValue(nugget("Leaking pipe", "u1", "incident-text-only", "tasklist", 1_700_000_000_000L));
        tasklist.child("i2").setValue(nugget("Broken door", "u1", "incident-text-only", "tasklist", 1_700_000_500_000L));
        // i3 has the latest createdAt of all, so it would head the list if kept; an item count of
        // two shows that records authored by u2 are dropped.
        tasklist.child("i3").setValue(nugget("Someone else's", "u2", "incident-text-only", "tasklist", 1_700_000_900_000L));

        SentIssueView view = new SentIssueView(host);
        // Runs the queued main-thread work, including the database reads, before the list is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = layout(view);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Broken door", title(list, 0));
        assertEquals("Leaking pipe", title(list, 1));
        // The author's name is built from the firstName and lastName that signedInHost stored
        // under users/u1.
        assertEquals("Ada Lovelace", ((TextView) list.getChildAt(0).findViewById(R.id.authorName)).getText().toString());
    }

    /** Typing in the search box keeps only the sent tasks whose text holds the words. */
    @Test
    public void searchNarrowsTheSentTasks() {
        Host host = signedInHost();
        DatabaseReference tasks = Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasks");
        tasks.child("t1").setValue(nugget("Restock shelf A", "u1", "shared_task", "tasks", 1_700_000_000_000L));
        tasks.child("t2").setValue(nugget("Mop the floor", "u1", "shared_task", "tasks", 1_700_000_500_000L));

        SentTaskViewJV view = new SentTaskViewJV(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout(view).getAdapter().getItemCount());

        ((EditText) view.findViewById(R.id.id_u4)).setText("SHELF");
        // Lets the text-change handling run before the list is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is laid out again because the adapter's contents changed after the search text
        // was set.
        RecyclerView list = layout(view);
        assertEquals(1, list.getAdapter().getItemCount());
        // "SHELF" matches "Restock shelf A", so matching ignores case.
        assertEquals("t1", view.feedAdapter.getFilteredFeedItems().get(0).getNugget().getKey());
        // The view under id_s6 is expected to be visible while search text is present.
        assertEquals(View.VISIBLE, view.findViewById(R.id.id_s6).getVisibility());
    }

    /** A status written later on a listed incident reaches its row. */
    @Test
    public void incidentStatusChangeUpdatesTheRow() {
        Host host = signedInHost();
        DatabaseReference tasklist = Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasklist");
        tasklist.child("i1").setValue(nugget("Leaking pipe", "u1", "incident-text-only", "tasklist", 1_700_000_000_000L));

        SentIssueView view = new SentIssueView(host);
        shadowOf(Looper.getMainLooper()).idle();
        // The status is written after the first load has been delivered, so only a change event
        // can carry it to the view.
        tasklist.child("i1").child("status").setValue("closed");
        shadowOf(Looper.getMainLooper()).idle();

        // The test reads the view's feeds list directly instead of a laid-out row.
        assertEquals("closed", view.feeds.get(0).getNugget().getStatus());
    }

    /** A sent task due in two hours gets the amber warning card. */
    @Test
    public void aTaskDueSoonGetsTheWarningCard() {
        Host host = signedInHost();
        Map<String, Object> task = nugget("Close till", "u1", "tasklist_shared", "tasklist", 1_700_000_000_000L);
        // The deadline is two hours (2 * 60 * 60 * 1000 = 7_200_000 ms) after the real clock at
        // test time, so the card's state depends on the current time and not on createdAt.
        task.put("deadline", System.currentTimeMillis() + 2 * 60 * 60 * 1000L);
        Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasklist").child("t1").setValue(task);

        SentIssueView view = new SentIssueView(host);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = layout(view);

        // The row's card is expected to carry the amber background #F5A623.
        assertEquals(Color.parseColor("#F5A623"), ((CardView) list.getChildAt(0).findViewById(ResourceIds.cardView)).getCardBackgroundColor().getDefaultColor());
    }

    /** A filter that matches nothing still leaves the list in filter mode. */
    @Test
    public void anEmptyFilterResultKeepsTheFilterOn() {
        Host host = signedInHost();
        SentIssueView view = new SentIssueView(host);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter is selected first; its callback is then fed an empty result, and filterActive
        // must stay true.
        view.onFilteredClicked("issue");
        view.filterView.getCallback().onFilterRPCDataReceived(new ArrayList<>());

        assertTrue(view.filterActive);
    }

    private static Host signedInHost() {
        // setup() drives the activity through create, start and resume, so the views can be
        // attached to it.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = Helper.clientOrgRef(host).child("org1");
        // Clearing org1 before writing means each test starts from an empty organization node, and
        // records left by earlier tests cannot change the counts.
        org.removeValue();
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Ada");
        author.put("lastName", "Lovelace");
        org.child("users").child("u1").setValue(author);
        return host;
    }

    /** The fields IssueReportHelper / TaskFbHelper write for a reported incident or a created task. */
    private static Map<String, Object> nugget(String name, String author, String type, String classificationType, long createdAt) {
        // Every record is placed in org1 and starts with status "open"; callers give only the
        // name, author, type, classification and creation time.
        Map<String, Object> n = new HashMap<>();
        n.put("name", name);
        n.put("author", author);
        n.put("type", type);
        n.put("classificationType", classificationType);
        n.put("organization", "org1");
        n.put("createdAt", createdAt);
        n.put("status", "open");
        return n;
    }

    private static RecyclerView layout(View view) {
        // Without an explicit measure and layout, the RecyclerView creates no child rows, and
        // getChildAt would return null.
        RecyclerView list = view.findViewById(R.id.id_dh);
        // Exact 480 by 1600 specs give enough height for the rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String title(RecyclerView list, int row) {
        // The row index counts the list's attached children, which equals the adapter position
        // here because the list is laid out from the top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.nuggetTitle)).getText().toString();
    }
}
