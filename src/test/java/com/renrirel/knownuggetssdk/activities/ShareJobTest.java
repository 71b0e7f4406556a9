/*
 * Checks how ShareActivity turns a choice of users and groups into one request under
 * newShareRequests, and how RolesRepository reads the roles page. The first test puts the user
 * straight into preferences and calls onSendClicked. The second drives the screen itself: it lays
 * out the users list, ticks the first row and presses Done. The other two read one role back, and
 * press Done with nobody picked to check that a message appears and no request is written. Apart
 * from the first test, which clears newShareRequests, requests are found by their nuggetId, since
 * the node may hold requests from other tests.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.share.model.Roles;
import com.renrirel.knownuggetssdk.views.share.repository.RolesRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Sharing a task from ShareActivity writes one share request naming the chosen users and groups. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    @Test
    public void sendWritesAShareRequestForTheChosenPeople() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The saved primary organization is the value the request's "organization" field must
        // carry.
        DataUtils.savePrimaryOrganization(ctx, "org1");
        User me = new User();
        me.setOrganization("org1");
        me.setFirstName("Ann");
        // Stores the user as JSON under "USER" in the preferences file whose name is the stored
        // current_db_key followed by "KN_PREFS", so the activity can find a signed-in user there.
        PrefsStore.putStringPref(ctx, PrefsStore.getStringPref(ctx, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(me));

        Intent intent = new Intent(ctx, ShareActivity.class)
                .putExtra("nuggetId", "n1").putExtra("authorId", "a1").putExtra("classificationType", "tasks");
        // newShareRequests is cleared before the activity starts, so the single child counted
        // later belongs to this send.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(ctx)).getReference()
                .child("newShareRequests").removeValue();
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Two users, one group and an empty third list; the request must keep the users' order and
        // the single group.
        activity.onSendClicked(Arrays.asList("u2", "u3"), Collections.singletonList("g1"), Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot requests = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(ctx))
                .getReference().child("newShareRequests").get().getResult();
        assertEquals(1, requests.getChildrenCount());
        HashMap request = (HashMap) requests.getChildren().iterator().next().getValue();
        assertEquals("n1", request.get("nuggetId"));
        // The classificationType "tasks" passed in the intent shows up as request type
        // "shared_task".
        assertEquals("shared_task", request.get("type"));
        assertEquals("org1", request.get("organization"));
        assertEquals(Arrays.asList("u2", "u3"), (List) request.get("users"));
        assertEquals(Collections.singletonList("g1"), (List) request.get("groups"));
    }

    /** Through the screen: a recent contact ticked on the users page and Done send a request naming that user as a user. */
    @Test
    public void doneSendsTheTickedContactAsAUser() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String me = SignedIn.user(host, "orgShareUi", "emp-share-ui");
        HashMap<String, Object> bob = new HashMap<>();
        bob.put("firstName", "Bob");
        bob.put("lastName", "Stone");
        bob.put("isActive", true);
        bob.put("hasPhone", true);
        bob.put("location", "Depot");
        // The contact's record is written with isActive and hasPhone true.
        SignedIn.root(host).child("clientOrganizations/orgShareUi/users/u7").setValue(bob);
        // Listing u7 under recentShareContacts/<me> makes it the one recent contact the users page
        // shows.
        SignedIn.root(host).child("clientOrganizations/orgShareUi/recentShareContacts/" + me + "/u7").setValue(1L);

        Intent intent = new Intent(host, ShareActivity.class)
                .putExtra("nuggetId", "n-share-ui").putExtra("authorId", "a1").putExtra("classificationType", "tasks");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView users = activity.findViewById(ResourceIds.recyclerView);
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt(0)
        // would be null; 480 by 800 leaves room for the first row.
        users.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 480, 800);
        // The first row is u7, the only recent contact, so the tick selects that user.
        users.getChildAt(0).findViewById(ResourceIds.user_row_container).performClick();
        activity.findViewById(ResourceIds.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        HashMap request = null;
        // The request for this nugget is picked out by nuggetId; if none is found request stays
        // null and the next line fails with a NullPointerException.
        for (DataSnapshot r : SignedIn.root(host).child("newShareRequests").get().getResult().getChildren()) {
            if ("n-share-ui".equals(r.child("nuggetId").getValue())) request = (HashMap) r.getValue();
        }
        assertEquals(Collections.singletonList("u7"), (List) request.get("users"));
        // Groups may be missing or empty, since only a user was chosen.
        assertTrue(request.get("groups") == null || ((List) request.get("groups")).isEmpty());
    }

    /** The roles page reads each role's stored isActive and isDefault flags. */
    @Test
    public void rolesKeepTheirStoredFlags() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The user is signed in under orgShareRoles, the organization whose roles/r1 node is
        // written next.
        SignedIn.user(host, "orgShareRoles", "emp-share-roles");
        HashMap<String, Object> role = new HashMap<>();
        role.put("id", "r1");
        role.put("name", "Leads");
        role.put("isActive", true);
        role.put("isDefault", true);
        SignedIn.root(host).child("clientOrganizations/orgShareRoles/roles/r1").setValue(role);

        List<Roles> read = new ArrayList<>();
        // The first lambda collects the roles that are read; the other two only return null.
        new RolesRepository().fetchRoles(host, roles -> { read.addAll(roles); return null; }, e -> null, map -> null);
        shadowOf(Looper.getMainLooper()).idle();

        // The whole list must equal one Roles built from the stored id, flags and name, so a lost
        // flag or an extra role fails this.
        assertEquals(Collections.singletonList(new Roles("r1", true, true, false, "Leads")), read);
    }

    /** Error path: Done with nobody picked sends no request and tells the user to pick someone. */
    @Test
    public void doneWithNobodyPickedSendsNothing() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(host, "orgShareNone", "emp-share-none");
        Intent intent = new Intent(host, ShareActivity.class)
                .putExtra("nuggetId", "n-share-none").putExtra("authorId", "a1").putExtra("classificationType", "tasks");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Done is pressed with nothing ticked after the screen has had two seconds to load.
        activity.findViewById(ResourceIds.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Passes when no request carries this nuggetId, including when newShareRequests is empty.
        for (DataSnapshot r : SignedIn.root(host).child("newShareRequests").get().getResult().getChildren()) {
            assertTrue(!"n-share-none".equals(r.child("nuggetId").getValue()));
        }
        // The message dialog is the latest dialog, and its text must be the no-selection message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        assertEquals(activity.getString(ResourceIds3.no_selection_message), message.getText().toString());
    }
}
