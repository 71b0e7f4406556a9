/*
 * Robolectric tests that open the feed on seeded nuggets and check which nuggets remain after a
 * category pick or a search filter. openFeed() signs in and writes an author and a Safety
 * category. It writes each nugget both under nuggets/<type> and as an entry in the user's
 * userFeed, then builds the view. pick() attaches a fresh categories view to the feed and fires a
 * selection on it. Each test uses its own organization and user, so one test's database writes
 * don't reach another's feed.
 */
package com.renrirel.knownuggetssdk.views.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.categories.KNCategories;
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Picking a category or applying a filter in the feed shows the matching nuggets only (RPC/filterCategories, RPC/filter). */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewFeedCategoryTest {

    private RecyclerViewFeedTest.Host host;

    /**
     * nuggets is read in triples of key, name and one tag. A length that is not a multiple of
     * three throws an index-out-of-bounds error inside the loop.
     */
    private RecyclerViewFeed openFeed(String org, String uid, String ct, String... nuggets) {
        host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, org);
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint(uid));
        DatabaseReference orgRef = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child(org);
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        author.put("lastName", "Rao");
        orgRef.child("users").child("author").setValue(author);
        Map<String, Object> category = new HashMap<>();
        category.put("name", "Safety");
        orgRef.child("categories").child("catSafety").setValue(category);
        // Created now: the filter sheet's default date range is the last day.
        long now = System.currentTimeMillis() - 60000;
        for (int i = 0; i < nuggets.length; i += 3) {
            Map<String, Object> nugget = new HashMap<>();
            nugget.put("name", nuggets[i + 1]);
            nugget.put("type", "text-only");
            nugget.put("classificationType", ct);
            nugget.put("author", "author");
            nugget.put("organization", org);
            // Adding i gives each nugget a distinct createdAt within the last minute.
            nugget.put("createdAt", now + i);
            nugget.put("tags", new ArrayList<>(Arrays.asList(nuggets[i + 2])));
            orgRef.child("nuggets").child(ct).child(nuggets[i]).setValue(nugget);
            Map<String, Object> entry = new HashMap<>();
            entry.put("classificationType", ct);
            entry.put("author", "author");
            entry.put("createdAt", now + i);
            // The same key is written as a userFeed entry, which the feed reads before resolving
            // each entry to its nugget.
            orgRef.child("userFeed").child(uid).child(ct).child(nuggets[i]).setValue(entry);
        }
        RecyclerViewFeed feed = new RecyclerViewFeed(host);
        host.setContentView(feed);
        shadowOf(Looper.getMainLooper()).idle();
        return feed;
    }

    private static void pick(RecyclerViewFeed feed, String id, String name) {
        // bindCategories runs after the replacement, so the feed binds to this new instance before
        // the selection below is fired.
        feed.categoriesView = new KNCategories(feed.getContext());
        feed.bindCategories();
        CategoriesData category = new CategoriesData();
        category.setId(id);
        category.setName(name);
        // The id matches the category seeded in openFeed.
        feed.categoriesView.onFilterSelected(category, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the nugget keys, skipping feed items that have no nugget.
     */
    private static List<String> keys(List<?> feeds) {
        List<String> keys = new ArrayList<>();
        for (Object f : feeds) {
            if (((Feed) f).getNugget() != null) keys.add(((Feed) f).getNugget().getKey());
        }
        return keys;
    }

    @Test
    public void pickingACategoryShowsItsNuggetsOnly() {
        RecyclerViewFeed feed = openFeed("orgD1cat", "uD1cat", "general",
                "n1", "Pump safety checklist", "Safety", "n2", "Payroll dates", "Payroll");
        // Both nuggets are listed before any category is picked.
        assertEquals(2, keys(feed.feedItems).size());

        pick(feed, "catSafety", "Safety");

        // Only n1 is tagged Safety.
        assertEquals(Arrays.asList("n1"), keys(feed.feedItems));
    }

    @Test
    public void aCategoryWithoutNuggetsShowsTheEmptyRow() {
        RecyclerViewFeed feed = openFeed("orgD1empty", "uD1empty", "general",
                "n1", "Payroll dates", "Payroll");

        pick(feed, "catSafety", "Safety");

        // With no matching nugget, the first item is a row whose classification type is TimeOut.
        assertEquals("TimeOut", ((Feed) feed.feedItems.get(0)).getClassificationType());
    }

    @Test
    public void applyingASearchFilterShowsTheMatchingNuggetsOnly() throws InterruptedException {
        RecyclerViewFeed feed = openFeed("orgD1filter", "uD1filter", "tasklist",
                "t1", "Leaking valve in bay 3", "", "t2", "Broken door handle", "");

        // Opens the filter sheet as a dialog, which the next line fetches as the latest one shown.
        feed.findViewById(ResourceIds.mine_filter_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(ResourceIds.etSearch)).setText("valve");
        sheet.findViewById(ResourceIds.tvApply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits in real time and then idles again, so results that arrive after the first idle are
        // delivered before the check.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        // The filter result is held in filteredFeeds, not in feedItems; only t1's name contains
        // "valve".
        assertEquals(Arrays.asList("t1"), keys(feed.filteredFeeds));
    }
}
