/*
 * Robolectric test of the super-home screen. It writes one nugget into the user's general feed
 * with the SignedIn helper and shows SuperHomeView. It then runs the looper clock forward so both
 * immediate and delayed work finish. Finally it checks that the feed list's first row is the
 * header view and that the nugget is among the adapter's feed items.
 */
package com.renrirel.knownuggetssdk.views.superHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.Map;

/** The super-home shows its header (counts, widgets, pinned strip) as the first row of the home feed, over the user's feed. */
@RunWith(RobolectricTestRunner.class)
public class SuperHomeViewTest {

    @Test
    public void showsTheHeaderOverTheFeed() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD2home", "emp-d2home");
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations/orgD2home");
        // The helper writes nugget h1, titled "Cold room rules", and lists it under
        // userFeed/<uid>/general for this org.
        SignedIn.listedNugget(org, "orgD2home", org.child("userFeed").child(uid).child("general"), "h1", "Cold room rules", uid);

        SuperHomeView home = new SuperHomeView(host);
        host.setContentView(home);
        // idleFor moves the looper clock forward by five seconds, so work posted with a delay also
        // runs, not only what is queued now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The list sits inside the feedView child of the home layout.
        RecyclerView list = home.findViewById(R.id.feedView).findViewById(R.id.recycler_view_feed);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView instanceof SuperHomeHeaderView);
        boolean shown = false;
        // The adapter's items are searched rather than the row views, so the nugget is found even
        // if its row is not laid out.
        for (Object f : adapter.getFeedItems()) {
            shown |= ((Feed) f).getNugget() != null && "h1".equals(((Feed) f).getNugget().getKey());
        }
        assertTrue(shown);
    }
}
