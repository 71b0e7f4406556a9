/*
 * Tests the group chat screens against data written straight into the database. It covers
 * GroupListView's membership filter and mute icon, GroupChatActivity sending a typed message, and
 * GroupMemberListActivity's member list. Each test saves a primary organization and signs u1 in
 * with a minted custom token before building any view. group seeds a group record. waitFor idles
 * the main looper and lays the view out at a fixed size until the RecyclerView has an adapter and
 * at least one row, because rows exist only after layout.
 */
package com.renrirel.knownuggetssdk.views.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.renrirel.knownuggetssdk.activities.chat.GroupMemberListActivity;

import groupchat.GroupChatActivity;

/** The group list shows the groups the user belongs to, and the group chat sends a message to the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

    /**
     * Always writes under the orgGroups organization, whatever the context's primary organization
     * is, so only tests that save orgGroups can use it. members holds exactly one uid, mapped to
     * true.
     */
    private static void group(Activity activity, String key, String name, String member) {
        Map<String, Object> group = new HashMap<>();
        group.put("name", name);
        group.put("members", Collections.singletonMap(member, true));
        Helper.clientOrgRef(activity).child("orgGroups").child("groups").child(key).setValue(group);
    }

    /**
     * Stops when one row is laid out or after 5 s of real time. Callers assert on counts
     * afterwards, so a timeout shows up as a failed assertion.
     */
    private static void waitFor(View view, RecyclerView list) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((list.getAdapter() == null || list.getChildCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
            Thread.sleep(50);
        }
    }

    @Test
    public void groupListShowsOnlyMyGroups() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "orgGroups");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).signInWithCustomToken(CustomTokens.mint("u1"));
        group(activity, "g1", "Ops", "u1");
        // g2's only member is u9, so u1's list must leave it out.
        group(activity, "g2", "Sales", "u9");

        GroupListView view = new GroupListView(activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.groupsRecyclerView);
        waitFor(view, list);

        assertEquals(1, list.getAdapter().getItemCount());
        // The single row is g1, shown by its name.
        assertEquals("Ops", ((TextView) list.getChildAt(0).findViewById(R.id.groupName)).getText().toString());
    }

    /** Mute preference: a group muted under mutePref shows the mute icon in the group list. */
    @Test
    public void mutedGroupShowsTheMuteIcon() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "orgGroupsMute");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).signInWithCustomToken(CustomTokens.mint("u1"));
        Map<String, Object> group = new HashMap<>();
        group.put("name", "Ops");
        group.put("members", Collections.singletonMap("u1", true));
        Helper.clientOrgRef(activity).child("orgGroupsMute").child("groups").child("g1").setValue(group);
        // A true value at mutePref/u1/chat/g1 marks g1 as muted for u1.
        Helper.clientOrgRef(activity).child("orgGroupsMute").child("mutePref").child("u1").child("chat").child("g1").setValue(true);

        GroupListView view = new GroupListView(activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.groupsRecyclerView);
        waitFor(view, list);

        // The first and only row is the muted g1.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.muteIcon).getVisibility());
    }

    @Test
    public void groupChatSendsTextToTheGroup() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "orgGroups");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(host)).signInWithCustomToken(CustomTokens.mint("u1"));
        Group ops = new Group();
        ops.setKey("g1");
        ops.setName("Ops");
        // The group is passed as a Group object under the groupList extra, with only its key and
        // name set.
        Intent intent = new Intent(host, GroupChatActivity.class).putExtra("groupList", ops);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();

        ((EditText) chat.findViewById(R.id.chat_message_input)).setText("shift starts at 6");
        // With text already in the input, the click triggers the send.
        chat.findViewById(R.id.chat_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Group messages are stored under chat/groupMessages/<group key> in the organization.
        DataSnapshot messages = Helper.clientOrgRef(host).child("orgGroups").child("chat").child("groupMessages").child("g1").get().getResult();
        // Exactly one message was stored for g1.
        assertEquals(1, messages.getChildrenCount());
        DataSnapshot message = messages.getChildren().iterator().next();
        assertEquals("shift starts at 6", message.child("message").getValue());
        // from is the signed-in uid.
        assertEquals("u1", message.child("from").getValue());
    }

    /** A group's member list shows the members the user has a recent chat with. */
    @Test
    public void memberListShowsMembersWithRecentChats() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "orgMembers");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(host)).signInWithCustomToken(CustomTokens.mint("u1"));
        for (String uid : new String[]{"u2", "u3"}) {
            // Both u2 and u3 are members of g1, with role member.
            Helper.clientOrgRef(host).child("orgMembers").child("groupMembers").child("g1").child(uid).setValue(Collections.singletonMap("role", "member"));
        }
        Map<String, Object> ann = new HashMap<>();
        ann.put("firstName", "Ann");
        ann.put("lastName", "Lee");
        Helper.clientOrgRef(host).child("orgMembers").child("users").child("u2").setValue(ann);
        Map<String, Object> bo = new HashMap<>();
        bo.put("firstName", "Bo");
        bo.put("lastName", "Park");
        Helper.clientOrgRef(host).child("orgMembers").child("users").child("u3").setValue(bo);
        Map<String, Object> recent = new HashMap<>();
        recent.put("message", "see you");
        recent.put("status", "seen");
        recent.put("createdAt", 1700000000000L);
        // Only u2 has a recentContacts entry under u1; u3 has none, so only u2 is expected in the
        // list.
        Helper.clientOrgRef(host).child("orgMembers").child("chat").child("recentContacts").child("u1").child("u2").setValue(recent);

        // groupKey picks the group whose members are read; page_title carries the screen title.
        Intent intent = new Intent(host, GroupMemberListActivity.class).putExtra("groupKey", "g1").putExtra("page_title", "Ops");
        GroupMemberListActivity activity = Robolectric.buildActivity(GroupMemberListActivity.class, intent).setup().get();
        View content = activity.findViewById(android.R.id.content);
        RecyclerView list = activity.findViewById(R.id.membersRecyclerView);
        // The activity's content view is laid out, because the list sits inside it.
        waitFor(content, list);

        assertEquals(1, list.getAdapter().getItemCount());
        // The row name joins first and last name with a space: Ann and Lee give Ann Lee.
        assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.chatName)).getText().toString());
        ((android.view.ViewGroup) content).removeAllViews();
    }
}
