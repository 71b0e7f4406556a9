/*
 * Robolectric tests of the bites carousel. Bites are written under the user's userFeed bites node,
 * BitesView is built in a host activity, and the main looper is idled so the database reads land.
 * The view fills the process-wide StoryDataHolder list, and StoriesActivity reads that same list,
 * so the tap test can check the player's pager against it. The last test builds the view from XML
 * attributes alone, with no data, and checks how its items are styled.
 */
package com.renrirel.knownuggetssdk.views.stories.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The bites carousel lists the stories shared with the user, newest first. */
@RunWith(RobolectricTestRunner.class)
public class BitesViewTest {

    @Test
    public void listsTheUsersBitesNewestFirst() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD9", "emp-d9");
        DatabaseReference bites = SignedIn.root(host).child("clientOrganizations/orgD9/userFeed").child(uid).child("bites");
        // b2 is created 500,000 ms after b1, so newest-first puts b2 at index 0.
        bites.child("b1").setValue(bite(1700000000000L));
        bites.child("b2").setValue(bite(1700000500000L));

        BitesView view = new BitesView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, view.getBinding().recycler.getAdapter().getItemCount());
        // The order is read from the shared holder list rather than from the rows, because the
        // player reads that same list.
        assertEquals("b2", StoryDataHolder.INSTANCE.getStoriesFeedList().get(0).getKey());
    }

    /** A tapped bite opens the stories player at that story. */
    @Test
    public void aTappedBiteOpensThePlayerAtIt() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        // Its own org and user keep this test's bites on a database path apart from the first
        // test's.
        String uid = SignedIn.user(host, "orgD9t", "emp-d9t");
        DatabaseReference bites = SignedIn.root(host).child("clientOrganizations/orgD9t/userFeed").child(uid).child("bites");
        bites.child("t1").setValue(bite(1700000000000L));
        bites.child("t2").setValue(bite(1700000500000L));
        BitesView view = new BitesView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = view.getBinding().recycler;
        // measure(0, 0) passes UNSPECIFIED specs, and the layout then creates view holders.
        // Without these two calls, findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 2000, 400);

        // With newest first, position 1 is t1, the older bite.
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_card).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        // The player is built from the captured intent, so it gets exactly the extras the tap put
        // there.
        StoriesActivity player = Robolectric.buildActivity(StoriesActivity.class, started).setup().get();

        ViewPager2 pager = player.findViewById(R.id.stories_view_pager);
        // the holder lives for the whole run, so other tests' bites may stand in it too
        assertEquals(StoryDataHolder.INSTANCE.getStoriesFeedList().size(), pager.getAdapter().getItemCount());
        // The pager opens at 1, the index of the tapped row.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void circularItemsTakeTheHostsTextColour() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        // The attributes are built in code. bitesCircular picks the circular item style, and the
        // colour is given as ARGB hex.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bitesCircular, "true")
                .addAttribute(R.attr.bitesItemTextColor, "#FF0055AA")
                .build();

        BitesView view = new BitesView(host, attrs);
        RecyclerView recycler = view.getBinding().recycler;
        // Creating a holder straight from the adapter with view type 0 needs no data and no
        // layout.
        RecyclerView.ViewHolder item = recycler.getAdapter().onCreateViewHolder(recycler, 0);

        TextView name = item.itemView.findViewById(R.id.video_name);
        // As an int, 0xFF0055AA is negative, and getCurrentTextColor returns the same signed ARGB
        // int.
        assertEquals(0xFF0055AA, name.getCurrentTextColor());
    }

    /**
     * shareId is built from createdAt, so each bite made in one test gets its own id.
     */
    private static Map<String, Object> bite(long createdAt) {
        Map<String, Object> bite = new HashMap<>();
        bite.put("author", "author-1");
        bite.put("classificationType", "bites");
        bite.put("createdAt", createdAt);
        bite.put("shareId", "s-" + createdAt);
        return bite;
    }
}
