/*
 * Checks that PinnedNuggetsView lists the signed-in user's pinned nuggets, newest pin first. The
 * test writes two general nuggets by one author, each with an entry under
 * pinnedNuggets/<uid>/<key>. It builds the view and runs the main looper for a fixed time. It then
 * reads the FeedAdapter's items, checking their count and order and that the view inflated its
 * layout once.
 */
package com.renrirel.knownuggetssdk.views.pinnedNuggets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import adapters2.FeedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The pinned strip lists the user's pinned nuggets, newest first. */
@RunWith(RobolectricTestRunner.class)
public class PinnedNuggetsViewTest {

    @Test
    public void listsPinnedNuggetsNewestFirst() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD4", "emp-d4");
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations/orgD4");
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        author.put("lastName", "Rao");
        // Both pinned nuggets are by u2, so that user's record is written for the author lookup.
        org.child("users/u2").setValue(author);
        pin(org, uid, "n1", "Fire exits", 1700000100000L);
        // n2 is pinned 100000 ms after n1, so newest first puts n2 at index 0 and n1 at index 1.
        pin(org, uid, "n2", "New uniforms", 1700000200000L);

        PinnedNuggetsView view = new PinnedNuggetsView(host);
        host.setContentView(view);
        // the feed keeps posting delayed work, so the queue is run for a while rather than emptied
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The feed items are read from the FeedAdapter behind the view's recycler_view_feed list.
        List<Feed> shown = ((FeedAdapter) ((RecyclerView) view.findViewById(R.id.recycler_view_feed)).getAdapter()).getFeedItems();
        assertEquals(1, view.getChildCount()); // its layout, inflated once
        assertEquals(2, shown.size());
        assertEquals("n2", shown.get(0).getNugget().getKey());
        assertEquals("n1", shown.get(1).getNugget().getKey());
    }

    /**
     * Writes the nugget under nuggets/general and a matching entry under
     * pinnedNuggets/<uid>/<key>. The entry repeats the classification type and author and sets
     * createdAt 50000 ms before pinnedAt, so both fields order the two pins the same way.
     */
    private static void pin(DatabaseReference org, String uid, String key, String name, long pinnedAt) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", name);
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("author", "u2");
        nugget.put("organization", "orgD4");
        nugget.put("createdAt", 1700000000000L);
        org.child("nuggets/general").child(key).setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "general");
        entry.put("author", "u2");
        entry.put("createdAt", pinnedAt - 50_000L);
        entry.put("pinnedAt", pinnedAt);
        org.child("pinnedNuggets").child(uid).child(key).setValue(entry);
    }
}
