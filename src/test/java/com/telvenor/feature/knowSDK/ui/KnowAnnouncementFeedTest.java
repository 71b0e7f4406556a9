/*
 * Seeds a signed-in user and one announcement nugget using the SignedIn helpers, then opens the
 * announcements screen and checks which nugget names its feed list holds. The nugget is written
 * under clientOrganizations/orgA10 in that user's userFeed, in the general child. The screen is
 * built only after the data is seeded, and two seconds of main-looper time let its queued loading
 * run before the adapter is read.
 */
package com.telvenor.feature.knowSDK.ui;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The announcements screen of a signed-in user shows the user's feed in its list. */
@RunWith(RobolectricTestRunner.class)
public class KnowAnnouncementFeedTest {

    @Test
    public void showsTheUsersAnnouncements() {
        // The helpers below take a context, so a host activity is set up first.
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgA10", "emp-a10");
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations/orgA10");
        SignedIn.listedNugget(org, "orgA10", org.child("userFeed").child(uid).child("general"), "a1", "Diwali store timings", uid);

        KnowAnnouncementActivity screen = Robolectric.buildActivity(KnowAnnouncementActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        RecyclerView list = screen.findViewById(R.id.recycler_view_feed);
        List<String> shown = new ArrayList<>();
        // Feed entries without a nugget are skipped, so the list must contain exactly the one
        // seeded name and no other nugget.
        for (Object f : ((FeedAdapter) list.getAdapter()).getFeedItems()) {
            if (((Feed) f).getNugget() != null) shown.add(((Feed) f).getNugget().getName());
        }
        assertEquals("[Diwali store timings]", shown.toString());
    }
}
