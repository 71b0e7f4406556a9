/*
 * Exercises BookmarksViewNew against bookmarks made by BookmarkManager. openWithBookmark signs a
 * user in, stores a text nugget, bookmarks it and attaches the view to Host, a bare activity that
 * satisfies the view's listener with empty callbacks. One test reads the nugget names out of the
 * view's FeedAdapter. The other removes the bookmark through BookmarkManager and expects the list
 * that is already open to drop it. Each test uses its own organization and employee so their
 * bookmarks stay apart.
 */
package com.renrirel.knownuggetssdk.views.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import adapters2.FeedAdapter;
import bookmarks.BookmarkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A nugget the user bookmarked is listed on the bookmarks screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksViewNewTest {

    /**
     * Every listener callback is a no-op: the tests only read the list, so selection, sharing and
     * FAB changes are ignored.
     */
    public static class Host extends AppCompatActivity implements BookmarksViewNew.OnFeedInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs a Theme.AppCompat descendant, and the theme has to be in
            // place before super.onCreate inflates anything.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override public void hideFab() { }
        @Override public void showFab() { }
        @Override public void nuggetSelected(String classificationType, Nugget nugget, User author, boolean isBookmarked, boolean isLiked) { }
        @Override public void nuggetLoaded() { }
        @Override public void onShareClicked(Feed item, int position, boolean isIncident) { }
    }

    @Test
    public void listsTheBookmarkedNugget() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BookmarksViewNew view = openWithBookmark(host, "orgD6", "emp-d6", "b1", "Allergen labels");

        RecyclerView list = view.findViewById(R.id.bookmarksRecycler);
        List<String> shown = new ArrayList<>();
        // getFeedItems holds plain objects that are cast to Feed, and entries without a nugget are
        // skipped, so only nugget names are compared.
        for (Object f : ((FeedAdapter) list.getAdapter()).getFeedItems()) {
            if (((Feed) f).getNugget() != null) shown.add(((Feed) f).getNugget().getName());
        }
        // Comparing the list's string form checks count and name together: one nugget named
        // Allergen labels gives [Allergen labels].
        assertEquals("[Allergen labels]", shown.toString());
    }

    /** A bookmark removed elsewhere (the nugget's own bookmark toggle) leaves the open list. */
    @Test
    public void bookmarkRemovedElsewhereLeavesTheList() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BookmarksViewNew view = openWithBookmark(host, "orgD6r", "emp-d6r", "b2", "Fryer cleaning");
        // The adapter is fetched once, before the removal, so the last assertion sees that same
        // instance emptied in place.
        FeedAdapter adapter = (FeedAdapter) ((RecyclerView) view.findViewById(R.id.bookmarksRecycler)).getAdapter();
        assertEquals(1, adapter.getFeedItems().size());

        Nugget nugget = new Nugget();
        nugget.setKey("b2");
        nugget.setClassificationType("general");
        // Removal goes by key and classification only, the same two fields addBookmark was given.
        BookmarkManager.removeBookmark(host, nugget);
        // Two seconds of looper time let the open view react to the removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The list reached zero without being rebuilt.
        assertEquals(0, adapter.getFeedItems().size());
    }

    /** Signs a user in, stores a text nugget {@code key} named {@code name}, bookmarks it and opens the bookmarks screen. */
    private static BookmarksViewNew openWithBookmark(Host host, String org, String employee, String key, String name) {
        String uid = SignedIn.user(host, org, employee);
        Map<String, Object> stored = new HashMap<>();
        stored.put("name", name);
        stored.put("type", "text-only");
        stored.put("classificationType", "general");
        stored.put("author", uid);
        stored.put("organization", org);
        // createdAt is a fixed literal, so the stored record is identical on every run.
        stored.put("createdAt", 1700000000000L);
        SignedIn.root(host).child("clientOrganizations/" + org + "/nuggets/general/" + key).setValue(stored);
        Nugget nugget = new Nugget();
        nugget.setKey(key);
        nugget.setClassificationType("general");
        // The bookmark holds only key and classification; the view resolves the rest from the
        // record stored just above.
        BookmarkManager.addBookmark(host, nugget, 0, false);

        BookmarksViewNew view = new BookmarksViewNew(host);
        host.setContentView(view);
        // Advances the main-looper clock 2 s so the view's loads finish before the caller reads
        // the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return view;
    }
}
