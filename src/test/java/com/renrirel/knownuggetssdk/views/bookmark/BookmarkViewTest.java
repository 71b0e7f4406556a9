/*
 * Checks that BookmarkView shows a bookmark added through BookmarkManager. The test stores a text
 * nugget under the organization's general nuggets and bookmarks it by key and classification only.
 * It then attaches a fresh BookmarkView to a host activity and advances the main looper 2 s so the
 * view's loads complete.
 */
package com.renrirel.knownuggetssdk.views.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.views.nugget.MyNuggetsViewTest;

import bookmarks.BookmarkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The older bookmark list (BookmarkView) reads the same bookmarks store that BookmarkManager writes. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkViewTest {

    @Test
    public void listsWhatBookmarkManagerStored() {
        // Reuses MyNuggetsViewTest's host activity rather than declaring another one.
        MyNuggetsViewTest.Host host = Robolectric.buildActivity(MyNuggetsViewTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD6old", "emp-d6old");
        Map<String, Object> stored = new HashMap<>();
        stored.put("name", "Night shift handover");
        stored.put("type", "text-only");
        stored.put("classificationType", "general");
        stored.put("author", uid);
        stored.put("organization", "orgD6old");
        stored.put("createdAt", 1700000000000L);
        // The stored record's author is the signed-in uid returned just above.
        SignedIn.root(host).child("clientOrganizations/orgD6old/nuggets/general/k1").setValue(stored);
        Nugget nugget = new Nugget();
        nugget.setKey("k1");
        nugget.setClassificationType("general");
        // The Nugget carries only key and classification, so the row's name has to come from the
        // stored record at nuggets/general/k1.
        BookmarkManager.addBookmark(host, nugget, 0, false);

        BookmarkView view = new BookmarkView(host);
        host.setContentView(view);
        // idleFor advances Robolectric's main-looper clock by 2 s and runs every callback that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // One row for the one bookmark.
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.bookmarkRecyclerView)).getAdapter().getItemCount());
    }
}
