/*
 * A Robolectric test of the feed view's first load, together with the Host activity that other
 * view tests reuse as a container and feed listener. The test signs in, writes an author and one
 * listed nugget through SignedIn.listedNugget, and builds the view. It idles the main looper so
 * the database reads finish before it checks the single loaded item.
 */
package com.renrirel.knownuggetssdk.views.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The feed view loads the user's feed entries and their nuggets and authors from the database. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewFeedTest {

    /**
     * Public and static so other tests can build it; it ignores share clicks and counts
     * nuggetLoaded calls in loaded.
     */
    public static class Host extends AppCompatActivity implements RecyclerViewFeed.OnFeedInteractionListener {
        int loaded;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, because AppCompat requires an AppCompat
            // theme when the activity is created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override public void onShareClicked(Feed feed, int position, boolean isIncidentRequired) { }
        @Override public void nuggetLoaded() { loaded++; }
    }

    @Test
    public void loadsTheUsersFeed() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        author.put("lastName", "Rao");
        org.child("users").child("u2").setValue(author);
        SignedIn.listedNugget(org, "org1", org.child("userFeed").child("u1").child("general"), "n1", "Pump safety checklist", "u2");

        RecyclerViewFeed feed = new RecyclerViewFeed(host);
        host.setContentView(feed);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, feed.feedItems.size());
        assertEquals("n1", feed.feedItems.get(0).getNugget().getKey());
        assertEquals("Pump safety checklist", feed.feedItems.get(0).getNugget().getName());
        // The author name joins the first and last names of the user record with a space.
        assertEquals("Asha Rao", feed.feedItems.get(0).getNugget().getAuthorName());
    }
}
