/*
 * Tests RecentContactsView, the recent-chats list, against data written directly into the database
 * for the signed-in u1. recentChat stores a user named firstName Lee and u1's recent entry for
 * that user. The tests then add a group chat, a mute preference, a search query or a refreshing
 * activity result, and check the rows. settle idles the main looper and lays the view out at 480
 * by 800 until the list shows an exact row count, so it can wait for the list to shrink as well as
 * grow.
 */
package com.renrirel.knownuggetssdk.views.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The recent contacts list shows the user's recent 1:1 chat with the other user's name and last message. */
@RunWith(RobolectricTestRunner.class)
public class RecentContactsJobTest {

    @Test
    public void recentChatIsListedWithNameAndLastMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "orgRecent");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).signInWithCustomToken(CustomTokens.mint("u1"));
        // The entry is unseen, which the row shows through unseenIndicator.
        recentChat(activity, "orgRecent", "u2", "Ann", "see you", "unseen");

        RecentContactsView view = new RecentContactsView(activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.recent_chats_recycler);
        settle(view, list, 1);

        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The name comes from the user record: firstName Ann plus the helper's fixed last name
        // Lee.
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.chatName)).getText().toString());
        assertEquals("see you", ((TextView) row.findViewById(R.id.lastMessage)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.unseenIndicator).getVisibility());
    }

    /** A group the user belongs to joins the list with its recent chat, newest first, and a chat muted in mutePref shows the mute icon. */
    @Test
    public void groupChatIsMergedNewestFirstAndMutedChatIsMarked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "orgRecentGroups");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).signInWithCustomToken(CustomTokens.mint("u1"));
        Map<String, Object> group = new HashMap<>();
        group.put("name", "Ops");
        group.put("members", java.util.Collections.singletonMap("u1", true));
        // u1 is the group's only member, so g1 belongs in u1's list.
        Helper.clientOrgRef(activity).child("orgRecentGroups").child("groups").child("g1").setValue(group);
        recentChat(activity, "orgRecentGroups", "u2", "Ann", "see you", "seen");
        Map<String, Object> newer = new HashMap<>();
        newer.put("message", "shift moved");
        newer.put("senderName", "Bo");
        newer.put("status", "seen");
        // 1700000500000 is later than the 1700000000000 that recentChat stores, so the group entry
        // sorts first.
        newer.put("createdAt", 1700000500000L);
        // Group entries sit in the same recentContacts/u1 node as one-to-one entries, keyed by the
        // group key.
        Helper.clientOrgRef(activity).child("orgRecentGroups").child("chat").child("recentContacts").child("u1").child("g1").setValue(newer);
        // Mutes the one-to-one chat with u2, not the group.
        Helper.clientOrgRef(activity).child("orgRecentGroups").child("mutePref").child("u1").child("chat").child("u2").setValue(true);

        RecentContactsView view = new RecentContactsView(activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.recent_chats_recycler);
        settle(view, list, 2);

        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Ops", ((TextView) first.findViewById(R.id.chatName)).getText().toString());
        // A group's last message is prefixed with senderName and a colon: Bo and shift moved give
        // Bo: shift moved.
        assertEquals("Bo: shift moved", ((TextView) first.findViewById(R.id.lastMessage)).getText().toString());
        // g1 has no mutePref entry, so its icon stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.muteIcon).getVisibility());
        View second = list.getChildAt(1);
        assertEquals("Ann Lee", ((TextView) second.findViewById(R.id.chatName)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.muteIcon).getVisibility());
    }

    /** Typing a name in the search box narrows the shown list to the matching chat. */
    @Test
    public void searchNarrowsTheShownListToTheMatchingChat() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "orgRecentSearch");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).signInWithCustomToken(CustomTokens.mint("u1"));
        recentChat(activity, "orgRecentSearch", "u2", "Ann", "hi", "seen");
        // Both users get the last name Lee, so only the first name tells the two rows apart.
        recentChat(activity, "orgRecentSearch", "u3", "Bo", "hi", "seen");

        RecentContactsView view = new RecentContactsView(activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.recent_chats_recycler);
        settle(view, list, 2);
        ((EditText) view.findViewById(R.id.search_edit_text)).setText("ann");
        // settle waits for the count to drop from two to one, a change that a wait for any row at
        // all would not catch.
        settle(view, list, 1);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.chatName)).getText().toString());
    }

    /** Coming back from a chat that asks for a refresh reloads the list and hides the loading card again. */
    @Test
    public void refreshAfterChatReloadsAndHidesTheLoadingCard() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "orgRecentRefresh");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).signInWithCustomToken(CustomTokens.mint("u1"));
        recentChat(activity, "orgRecentRefresh", "u2", "Ann", "see you", "seen");

        RecentContactsView view = new RecentContactsView(activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.recent_chats_recycler);
        settle(view, list, 1);
        // Hands the view the result of a chat that asks for a reload: request code 551, RESULT_OK
        // and refresh_view set to true.
        view.onActivityResult(551, Activity.RESULT_OK, new Intent().putExtra("refresh_view", true));
        View card = view.findViewById(R.id.loading_card);
        // Settles repeatedly while the loading card is visible, for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (card.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            settle(view, list, 1);
        }
        // One more settle so the reloaded list is laid out before its count is read.
        settle(view, list, 1);

        assertEquals(View.GONE, card.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Stores user {@code uid} ({@code firstName} Lee) and the signed-in u1's recent chat with them. */
    private static void recentChat(Activity activity, String org, String uid, String firstName, String message, String status) {
        Map<String, Object> user = new HashMap<>();
        user.put("firstName", firstName);
        user.put("lastName", "Lee");
        user.put("phone", "+100");
        Helper.clientOrgRef(activity).child(org).child("users").child(uid).setValue(user);
        Map<String, Object> recent = new HashMap<>();
        recent.put("message", message);
        recent.put("status", status);
        // Every entry from this helper has the same createdAt, so their order relative to each
        // other is never tested.
        recent.put("createdAt", 1700000000000L);
        // Always writes under u1, so the helper assumes u1 is the signed-in user.
        Helper.clientOrgRef(activity).child(org).child("chat").child("recentContacts").child("u1").child(uid).setValue(recent);
    }

    private static void settle(View view, RecyclerView list, int rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // As a do-while it runs at least once. Every call therefore pumps the looper and lays out
        // even when the count already matches, which the refresh loop's repeated calls rely on.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
            Thread.sleep(50);
        } while ((list.getAdapter() == null || list.getChildCount() != rows) && System.currentTimeMillis() < end);
    }
}
