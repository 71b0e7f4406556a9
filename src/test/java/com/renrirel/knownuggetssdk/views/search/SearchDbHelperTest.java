/*
 * Checks SearchDbHelper.getSearchResult against records written to the SDK's Firebase database
 * under Robolectric. Each test first saves org1 as the primary organization and signs in through
 * the SDK's FirebaseApp. It then writes nugget records under
 * clientOrganizations/org1/nuggets/<classification>, starts the search and idles the main looper.
 * Only after that does it read the bolts Task result. The records must exist before the search
 * starts, and the looper must run its queued work before the result is read.
 */
package com.renrirel.knownuggetssdk.views.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A search goes through RPC/search and comes back as feeds of the matching nuggets with their authors. */
@RunWith(RobolectricTestRunner.class)
public class SearchDbHelperTest {

    /**
     * Every field except the name is fixed, so each fixture nugget is by author u2, in org1, under
     * "general", and two fixtures differ only by name and key.
     */
    private static Map<String, Object> nugget(String name) {
        Map<String, Object> n = new HashMap<>();
        n.put("name", name);
        n.put("author", "u2");
        n.put("createdAt", 1700000000000L);
        n.put("organization", "org1");
        n.put("type", "text-only");
        n.put("classificationType", "general");
        return n;
    }

    /**
     * The query "pump" is lower case while the stored name starts with "Pump", so the single
     * expected match also relies on case being ignored; "Canteen menu" must be left out.
     */
    @Test
    public void searchReturnsMatchingNuggetsWithAuthors() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        // The searcher signs in as u1 but the nuggets are authored by u2, so the author on the
        // returned feed has to come from users/u2, not from the signed-in user.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        org.child("nuggets").child("general").child("n1").setValue(nugget("Pump safety checklist"));
        org.child("nuggets").child("general").child("n2").setValue(nugget("Canteen menu"));
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        org.child("users").child("u2").setValue(author);

        // The task is held as a raw bolts.Task<?>; its result is cast to List<?> and each element
        // to Feed below.
        bolts.Task<?> search = SearchDbHelper.getSearchResult(ctx, "pump", "general");
        // Runs every callback queued on the main looper, so the database reads behind the search
        // finish before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();

        List<?> feeds = (List<?>) search.getResult();
        assertEquals(1, feeds.size());
        Feed feed = (Feed) feeds.get(0);
        assertEquals("n1", feed.getNugget().getKey());
        assertEquals("Pump safety checklist", feed.getNugget().getName());
        // "Asha" is written only under users/u2, the key held in the nugget's author field.
        assertEquals("Asha", feed.getAuthor().getFirstName());
    }

    /** A search among forms, which carry no author, completes with the matching form. */
    @Test
    public void formSearchWithoutAuthorsCompletes() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        // Unlike the nugget() fixture, the form has no author, createdAt or organization field.
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Pump inspection");
        form.put("type", "form");
        form.put("classificationType", "forms");
        FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1").child("nuggets").child("forms").child("f1").setValue(form);

        bolts.Task<?> search = SearchDbHelper.getSearchResult(ctx, "pump", "forms");
        shadowOf(Looper.getMainLooper()).idle();

        // Checked before getResult, because an unfinished task would give a null result and the
        // test would then fail at get(0) instead of at this assertion.
        assertTrue(search.isCompleted());
        assertEquals("f1", ((Feed) ((List<?>) search.getResult()).get(0)).getNugget().getKey());
    }
}
