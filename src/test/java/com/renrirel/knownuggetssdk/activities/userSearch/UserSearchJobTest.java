/*
 * Drives the user search screen under Robolectric from typing to picking. The first test seeds a
 * primary organization, a cached current user and one user record in the database. It then types a
 * name, polls the main looper until the result list fills, selects the found user, and checks the
 * result intent and the recent-contact entry written for the current user. The second test checks
 * that a one-letter query shows the progress bar at once and that the bar later hides without any
 * result. Both tests idle the looper by hand, because the search finishes asynchronously.
 */
package com.renrirel.knownuggetssdk.activities.userSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Typing a name searches the organization's users over RPC/search; picking one returns it as the result. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchJobTest {

    @Test
    public void typedNameFindsTheUserAndPickingReturnsIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        User me = new User();
        me.setOrganization("org1");
        me.setFirstName("Ann");
        // The preferences file name is built from the stored current_db_key plus "KN_PREFS", the
        // same way the screen looks up the cached current user, so it finds this user as the
        // signed-in one.
        PrefsStore.putStringPref(ctx, PrefsStore.getStringPref(ctx, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(me));
        HashMap<String, Object> bob = new HashMap<>();
        bob.put("firstName", "Bob");
        bob.put("lastName", "Stone");
        bob.put("isActive", true);
        bob.put("hasPhone", true);
        bob.put("location", "Depot");
        // The record sits under org1/users with the key u2, which is what getKey of the found user
        // must return below.
        Helper.clientOrgRef(ctx).child("org1").child("users").child("u2").setValue(bob);

        // The screen is launched in single-select mode, and the later asserts expect a pick to
        // finish it with RESULT_OK.
        UserSearchActivity activity = Robolectric.buildActivity(UserSearchActivity.class,
                new Intent(ctx, UserSearchActivity.class).putExtra("singleSelect", true)).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("Bob");
        RecyclerView list = activity.findViewById(R.id.contact_list);
        // Polls for up to 6 seconds. Each pass runs pending main-thread work and sleeps 50 ms so
        // background work can post its results, and the loop stops as soon as the adapter holds an
        // item.
        long end = System.currentTimeMillis() + 6000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If polling timed out, the list is empty and this assert fails rather than the loop.
        assertEquals(1, activity.getFetchedUsers().size());
        User found = activity.getFetchedUsers().get(0);
        assertEquals("u2", found.getKey());

        // A pick must both set the result and record u2 among the current user's recent share
        // contacts.
        activity.onUserSelected(found, true);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("u2", ((User) shadowOf(activity).getResultIntent().getSerializableExtra("user")).getKey());
        // The recent-contact entry is keyed first by the current user's uid and then by the picked
        // user's key.
        assertTrue(Helper.clientOrgRef(ctx).child("org1").child("recentShareContacts")
                .child(Helper.getUserUid(ctx)).child("u2").get().getResult().exists());
    }

    /** A single typed letter sends no search, so the spinner goes away once the typing pause is over. */
    @Test
    public void aSingleLetterLeavesNoSpinner() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        UserSearchActivity activity = Robolectric.buildActivity(UserSearchActivity.class,
                new Intent(ctx, UserSearchActivity.class).putExtra("singleSelect", true)).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("B");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchProgressBar).getVisibility());

        // Waits up to 4 seconds for the spinner to hide, which must happen once the typing pause
        // ends even though no request goes out.
        long end = System.currentTimeMillis() + 4000;
        while (activity.findViewById(R.id.searchProgressBar).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.searchProgressBar).getVisibility());
    }
}
