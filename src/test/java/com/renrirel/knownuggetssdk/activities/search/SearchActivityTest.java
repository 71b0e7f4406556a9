/*
 * Checks the search screen end to end. Two nuggets are written under the organization's general
 * nuggets, forklift is typed and the search button pressed. After two seconds of looper time the
 * results adapter must hold exactly the nugget whose name contains the word. The lowercase query
 * still finds the capitalised name, so the match ignores case.
 */
package com.renrirel.knownuggetssdk.activities.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;
import com.renrirel.knownuggetssdk.views.search.NewSearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The search screen sends the typed words through RPC/search and lists the matching nugget. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void listsTheMatchingNugget() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD5", "emp-d5");
        // Two nuggets, so the count of 1 proves filtering: only s1's name contains the query.
        nugget(host, uid, "s1", "Forklift charging");
        nugget(host, uid, "s2", "Canteen menu");

        // Started without extras; the search works from the user SignedIn.user set up on the host.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.search_input)).setText("forklift");
        screen.findViewById(R.id.search_button).performClick();
        // Two seconds of looper time cover the request and the adapter update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        NewSearchAdapter adapter = (NewSearchAdapter) ((RecyclerView) screen.findViewById(R.id.results_list)).getAdapter();
        assertEquals(1, adapter.getItemCount());
        assertEquals("Forklift charging", adapter.getItem(0).getNugget().getName());
    }

    /**
     * Writes the nugget as a plain map straight under clientOrganizations/orgD5/nuggets/general,
     * authored by the signed-in user, with a fixed createdAt value.
     */
    private static void nugget(RecyclerViewFeedTest.Host host, String uid, String key, String name) {
        Map<String, Object> n = new HashMap<>();
        n.put("name", name);
        n.put("type", "text-only");
        n.put("classificationType", "general");
        n.put("author", uid);
        n.put("organization", "orgD5");
        n.put("createdAt", 1700000000000L);
        SignedIn.root(host).child("clientOrganizations/orgD5/nuggets/general").child(key).setValue(n);
    }
}
