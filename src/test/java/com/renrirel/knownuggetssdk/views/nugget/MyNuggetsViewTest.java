/*
 * Checks MyNuggetsView against the organization's nuggets/general node. Host implements
 * MyNuggetsView.OnFeedInteractionListener with empty callbacks and sets an AppCompat theme. Each
 * test signs in through SignedIn, seeds nuggets, attaches the view and idles the main looper, then
 * reads the adapter's items or the database. The delete tests call onMoreClicked, tap t4 in the
 * options sheet and confirm with the AlertDialog's positive button.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** "My nuggets" lists the nuggets the user wrote, without the ones that carry a status. */
@RunWith(RobolectricTestRunner.class)
public class MyNuggetsViewTest {

    public static class Host extends AppCompatActivity implements MyNuggetsView.OnFeedInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompat widgets need a
            // Theme.AppCompat descendant to inflate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override public void nuggetLoaded() { }
        @Override public void nuggetSelected(Nugget item, User author, boolean bookmarked, boolean liked) { }
        @Override public void onShareClicked(FeedListItem item, int position) { }
    }

    @Test
    public void listsTheUsersOwnNuggets() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD8", "emp-d8");
        DatabaseReference general = SignedIn.root(host).child("clientOrganizations/orgD8/nuggets/general");
        // The three seeds cover each case: m1 is kept, m2 is dropped for its status and m3 for its
        // author, leaving only m1.
        general.child("m1").setValue(nugget(uid, "Shelf layout", null));
        general.child("m2").setValue(nugget(uid, "Old draft", "deleted"));
        general.child("m3").setValue(nugget("someone-else", "Not mine", null));

        MyNuggetsView view = new MyNuggetsView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        List<FeedListItem> items = MyNuggetsView.getAdapter(view).getItems();
        assertEquals(1, items.size());
        assertEquals("m1", items.get(0).getNugget().getKey());
        assertEquals("Shelf layout", items.get(0).getNugget().getName());
    }

    /** Deleting one of my nuggets from its options sheet removes it from the list and the database. */
    @Test
    public void deletingANuggetRemovesIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD8del", "emp-d8del");
        SignedIn.root(host).child("clientOrganizations/orgD8del/nuggets/general/d1").setValue(nugget(uid, "Old rota", null));
        MyNuggetsView view = new MyNuggetsView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        // onMoreClicked is called directly with item 0 rather than by tapping a row; t4 is then
        // tapped in the sheet, and the positive button confirms.
        view.onMoreClicked(MyNuggetsView.getAdapter(view).getItem(0), 0);
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.t4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, MyNuggetsView.getAdapter(view).getItems().size());
        // SignedIn.read returns null once the node has been removed.
        assertNull(SignedIn.read(host, "clientOrganizations/orgD8del/nuggets/general/d1"));
    }

    /** A nugget removed from the list while the delete confirmation is open leaves the chosen one to be deleted. */
    @Test
    public void deleteRemovesTheChosenNuggetAfterTheListChanged() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD8mv", "emp-d8mv");
        DatabaseReference general = SignedIn.root(host).child("clientOrganizations/orgD8mv/nuggets/general");
        general.child("e1").setValue(nugget(uid, "Rota", null));
        general.child("e2").setValue(nugget(uid, "Menu", null));
        general.child("e3").setValue(nugget(uid, "Prices", null));
        MyNuggetsView view = new MyNuggetsView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        List<FeedListItem> items = MyNuggetsView.getAdapter(view).getItems();
        // The key is taken while the nugget sits at position 1. Removing index 0 from items then
        // moves it to position 0 before the confirm, so the delete must follow the chosen nugget
        // rather than the stale position.
        String chosen = items.get(1).getNugget().getKey();
        view.onMoreClicked(items.get(1), 1);
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.t4).performClick();
        items.remove(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, items.size());
        assertNull(SignedIn.read(host, "clientOrganizations/orgD8mv/nuggets/general/" + chosen));
        // Of the three seeded nuggets, only the chosen one is deleted; the one taken out of the
        // list stays in the database, leaving two.
        assertEquals(2, ((Map<?, ?>) SignedIn.read(host, "clientOrganizations/orgD8mv/nuggets/general")).size());
    }

    /**
     * status is put only when it is non-null, so a null argument leaves the key absent rather than
     * storing null.
     */
    private static Map<String, Object> nugget(String author, String name, String status) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("author", author);
        nugget.put("name", name);
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("createdAt", 1700000000000L);
        if (status != null) nugget.put("status", status);
        return nugget;
    }
}
