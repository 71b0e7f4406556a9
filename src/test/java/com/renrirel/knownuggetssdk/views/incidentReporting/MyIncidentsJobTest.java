/*
 * Seeds the organization's nuggets/tasklist with four incident records for signed-in u1 and builds
 * MyIncidentsView. It checks which records the RecyclerView shows, in what order, and how the
 * search box narrows them. The tasklist is written before the view is created, and idling the main
 * looper delivers the load. Measuring and laying out the list makes its rows exist for getChildAt.
 */
package com.renrirel.knownuggetssdk.views.incidentReporting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * MyIncidentsView lists the signed-in user's incidents from the task list (newest last in the
 * database, first on screen); other authors' nuggets and records without a status stay out.
 */
@RunWith(RobolectricTestRunner.class)
public class MyIncidentsJobTest {

    /**
     * The host activity implements the view's listener with empty callbacks, since no selection or
     * share is exercised.
     */
    public static class Host extends Activity implements MyIncidentsView.MyIncidentsListener {
        @Override
        public void onIncidentSelected(Nugget nugget, User currentUser) {
        }

        @Override
        public void onShareClicked(FeedListItem item, int position) {
        }
    }

    @Test
    public void listsMyIncidents() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        // Points at clientOrganizations' org1/nuggets/tasklist, the node the view lists from.
        DatabaseReference tasklist = Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasklist");
        // Clears the node first, so only the four records written below are present.
        tasklist.removeValue();
        tasklist.child("n1").setValue(nugget("Leaking pipe", "u1", "open"));
        tasklist.child("n2").setValue(nugget("Broken door", "u1", "closed"));
        // n3 is by another author and n4 has no status; both must be left out, which leaves two
        // rows.
        tasklist.child("n3").setValue(nugget("Someone else's", "u2", "open"));
        tasklist.child("n4").setValue(nugget("No status", "u1", null));

        MyIncidentsView view = new MyIncidentsView(host);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // n2 was written after n1 yet shows first, so the screen reverses the database order.
        assertEquals("Broken door", ((TextView) list.getChildAt(0).findViewById(R.id.feedRowTitle)).getText().toString());
        assertEquals("Leaking pipe", ((TextView) list.getChildAt(1).findViewById(R.id.feedRowTitle)).getText().toString());
        // The progress layout is hidden once the load has arrived.
        assertEquals(View.GONE, view.findViewById(R.id.progressLayout).getVisibility());

        // the search box narrows the list to the incidents whose text holds the query
        ((EditText) view.findViewById(ResourceIds.searchBox)).setText("Door");
        // The idle lets the search filter run. "Door" keeps only "Broken door", so the match
        // ignores case.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Every record has type incident-text-only. A null status leaves the key out entirely rather
     * than storing null.
     */
    private static Map<String, Object> nugget(String name, String author, String status) {
        Map<String, Object> n = new HashMap<>();
        n.put("name", name);
        n.put("author", author);
        n.put("type", "incident-text-only");
        if (status != null) {
            n.put("status", status);
        }
        return n;
    }
}
