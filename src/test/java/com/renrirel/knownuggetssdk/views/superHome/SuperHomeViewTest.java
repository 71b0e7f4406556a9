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

/** D2: the super-home shows its header (counts, widgets, pinned strip) as the first row of the home feed, over the user's feed. */
@RunWith(RobolectricTestRunner.class)
public class SuperHomeViewTest {

    @Test
    public void showsTheHeaderOverTheFeed() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD2home", "emp-d2home");
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations/orgD2home");
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", "Cold room rules");
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("author", uid);
        nugget.put("organization", "orgD2home");
        nugget.put("createdAt", 1700000000000L);
        org.child("nuggets/general/h1").setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "general");
        entry.put("author", uid);
        entry.put("createdAt", 1700000000000L);
        org.child("userFeed").child(uid).child("general/h1").setValue(entry);

        SuperHomeView home = new SuperHomeView(host);
        host.setContentView(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        RecyclerView list = home.findViewById(R.id.feedView).findViewById(R.id.recycler_view_feed);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView instanceof SuperHomeHeaderView);
        boolean shown = false;
        for (Object f : adapter.getFeedItems()) {
            shown |= ((Feed) f).getNugget() != null && "h1".equals(((Feed) f).getNugget().getKey());
        }
        assertTrue(shown);
    }
}
