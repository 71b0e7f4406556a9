/*
 * Drives IssueActivity with an incident nugget and inspects the timeline RecyclerView inside its
 * IssueView. Each test first signs u1 in and stores a serialized User in prefs. It then clears and
 * seeds issues/progress/<key>/updates, and only after that opens the activity, so the first load
 * sees exactly the seeded updates. holder measures and lays out the list on every call, so a view
 * holder exists for the asked position; cardTitle reads a card's title through it.
 */
package com.renrirel.knownuggetssdk.views.issue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.IssueActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.issue.view.IssueView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An incident nugget opens in IssueActivity; IssueView shows the issue's updates as a
 * timeline (a date row, then one card per update) and a status change written from the screen
 * comes back through the live update listener as a new card.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTimelineJobTest {

    @Test
    public void timelineShowsUpdatesAndAddsTheNewStatus() {
        Context ctx = RuntimeEnvironment.getApplication();
        signIn(ctx);
        // The issue key in this path must match the nugget key passed to openIssue below.
        DatabaseReference updates = Helper.clientOrgRef(ctx).child("org1").child("issues").child("progress")
                .child("issue1").child("updates");
        updates.removeValue();
        // One update gives two rows: a date row at 0 and its card at 1.
        updates.child("k1").setValue(update("Bob Ray", "status", "started", 1_700_000_000_000L));

        IssueActivity activity = openIssue(ctx, "issue1");
        IssueView issueView = activity.findViewById(R.id.issue_view);
        RecyclerView timeline = issueView.findViewById(R.id.timeline_list);
        assertEquals(2, timeline.getAdapter().getItemCount());
        // A "started" status card is titled with the updater's name followed by the started-task
        // string.
        assertEquals("Bob Ray " + ctx.getString(R.string.issue_started_task), cardTitle(timeline, 1));

        // completeIssue writes a new status update under the stored user's name. The idle delivers
        // it back through the update listener.
        issueView.completeIssue();
        shadowOf(Looper.getMainLooper()).idle();

        // A new day: its own date row, then the card.
        assertEquals(4, timeline.getAdapter().getItemCount());
        // The new update falls on another day, so it gets a date row at 2 and its card at 3. Its
        // title uses the first and last name of the user stored in signIn.
        assertEquals("Ann Lee " + ctx.getString(R.string.issue_completed_the_task), cardTitle(timeline, 3));
    }

    /** An update type this version has no card for (a voice note) shows the update-your-app notice. */
    @Test
    public void updateWithoutACardShowsTheUpdateNotice() {
        Context ctx = RuntimeEnvironment.getApplication();
        signIn(ctx);
        DatabaseReference updates = Helper.clientOrgRef(ctx).child("org1").child("issues").child("progress")
                .child("issue2").child("updates");
        updates.removeValue();
        // The "audio" type has no card here; only the update's type decides that, since its
        // payload is still a text entry.
        updates.child("k1").setValue(update("Bob Ray", "audio", "https://example.test/a.m4a", 1_700_000_000_000L));

        RecyclerView timeline = openIssue(ctx, "issue2").findViewById(R.id.timeline_list);
        assertEquals(2, timeline.getAdapter().getItemCount());
        // Position 1 is the card, after the date row.
        View card = holder(timeline, 1).itemView;
        assertEquals("Please update your app to see the content",
                ((TextView) card.findViewById(R.id.issue_text_view)).getText().toString());
        // The fallback card hides its icon.
        assertEquals(View.GONE, card.findViewById(R.id.icon_view).getVisibility());
    }

    private static void signIn(Context ctx) {
        DataUtils.savePrimaryOrganization(ctx, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        User me = new User();
        // The user's organization matches the primary organization saved above.
        me.setOrganization("org1");
        me.setFirstName("Ann");
        me.setLastName("Lee");
        me.setKey("u1");
        me.setDepartment("Facilities");
        me.setDesignation("Technician");
        // Stores the user as JSON under USER in the prefs named by the saved current_db_key
        // followed by KN_PREFS. The screen reads its current user from there, which is where the
        // completed card's name comes from.
        PrefsStore.putStringPref(ctx, PrefsStore.getStringPref(ctx, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(me));
    }

    private static IssueActivity openIssue(Context ctx, String key) {
        Nugget nugget = new Nugget();
        nugget.setKey(key);
        nugget.setName("Leaking pipe");
        nugget.setType("incident-text-only");
        Intent intent = new Intent(ctx, IssueActivity.class).putExtra("nugget", nugget);
        // setup runs the activity's creation, and the idle after it delivers the first updates
        // load to the timeline.
        IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The outer type picks the card kind. The payload is always a one-element list holding a text
     * entry with the given value.
     */
    private static HashMap<String, Object> update(String name, String type, String value, long timestamp) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("type", "text");
        payload.put("value", value);
        List<HashMap<String, Object>> payloads = new ArrayList<>(Collections.singletonList(payload));
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("type", type);
        map.put("payload", payloads);
        map.put("timestamp", timestamp);
        return map;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Exact measure and layout bind the holders; without them,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String cardTitle(RecyclerView list, int position) {
        // Reads the title of the card at a position; called on a date row, it would look up a
        // title view that row may not have.
        return ((TextView) holder(list, position).itemView.findViewById(R.id.title_view)).getText().toString();
    }
}
