/*
 * Tests the chat flow against the database. ChatHelper.sendMessage writes the message and both
 * users' recent-contact entries, getLatestMessages loads it back, ChatActivity renders sent and
 * received rows, and uploadChatImages reports a failed upload. Several of these calls return bolts
 * tasks or fill a RecyclerView asynchronously, so the tests poll: they idle the main looper, sleep
 * 50 ms, and give up after 5 seconds. Each test builds its own activity and sets its organization
 * first, because the paths read back include that organization node.
 */
package com.renrirel.knownuggetssdk.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ReceivedChatMessageViewHolder;
import app.chat.SentChatMessageViewHolder;
import chat.adapter.ChatMessagesAdapter;

import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.chat.ChatActivity;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import upload.UploadEndPoints;

/**
 * A 1:1 message is written under the pair's chat path, updates both recent-contact entries, and loads back;
 * the chat screen shows the conversation through ChatMessagesAdapter (own and received rows).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendJobTest {

    @Test
    public void sentMessageIsStoredAndLoadsAsLatest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        // The signed-in user's id, used as the sender's key in the paths below.
        String me = Helper.getUserUid(activity);

        ChatHelper.sendMessage(activity, "u2", "hello", null, null);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot seen = Helper.clientOrgRef(activity).child("org1").child("chat").child("recentContacts")
                .child(me).child("u2").get().getResult();
        // The sender's own entry for u2 is marked seen.
        assertEquals("seen", seen.child("status").getValue());
        DataSnapshot unseen = Helper.clientOrgRef(activity).child("org1").child("chat").child("recentContacts")
                .child("u2").child(me).get().getResult();
        // u2's entry for the sender is unseen and carries the message text.
        assertEquals("unseen", unseen.child("status").getValue());
        assertEquals("hello", unseen.child("message").getValue());

        // Asks for at most 20 messages; the result comes back through a task, not a callback.
        bolts.Task loaded = ChatHelper.getLatestMessages(activity, "u2", 20);
        long end = System.currentTimeMillis() + 5000;
        // The task may complete off the main thread, so the loop both runs main-looper work and
        // waits in real time.
        while (!loaded.isCompleted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Failing here on a timeout keeps getResult from being read on an unfinished task.
        assertTrue(loaded.isCompleted());
        List<ChatMessage> messages = (List<ChatMessage>) loaded.getResult();
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).getMessage());
        assertEquals(me, messages.get(0).getFrom());
    }

    /** The chat screen's rows: my message in the sent holder, the other user's in the received one. */
    @Test
    public void chatScreenShowsOwnAndReceivedRows() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "orgRows");
        // Signs in as u1, so "u1" matches the to field of the message written below.
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(host)).signInWithCustomToken(CustomTokens.mint("u1"));
        ChatHelper.sendMessage(host, "u2", "mine", null, null);
        Map<String, Object> theirs = new HashMap<>();
        theirs.put("from", "u2");
        theirs.put("to", "u1");
        theirs.put("message", "theirs");
        theirs.put("timestamp", 1700000000000L);
        // Writes the other user's message straight into the pair's message node, as if u2 had sent
        // it. The node's key is built by sortTwoString from both ids.
        Helper.clientOrgRef(host).child("orgRows").child("chat").child("messages").child(DataUtils.sortTwoString("u1", "u2")).push().setValue(theirs);

        User other = new User();
        other.setKey("u2");
        other.setFirstName("Ann");
        // The chat screen takes the other user from the "user" extra.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(host, ChatActivity.class).putExtra("user", other)).setup().get();
        View content = chat.findViewById(android.R.id.content);
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        long end = System.currentTimeMillis() + 5000;
        // The RecyclerView creates child views only when measured and laid out. Each pass
        // therefore lays out the content again at 480 by 800 until both rows exist or 5 seconds
        // pass.
        while (list.getChildCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            content.layout(0, 0, 480, 800);
            Thread.sleep(50);
        }

        assertTrue(list.getAdapter() instanceof ChatMessagesAdapter);
        assertEquals(2, list.getChildCount());
        // Own messages use the sent holder with tvMessage; received ones use the received holder
        // with messageText.
        assertTrue(list.getChildViewHolder(list.getChildAt(0)) instanceof SentChatMessageViewHolder);
        assertEquals("mine", ((TextView) list.getChildAt(0).findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(list.getChildViewHolder(list.getChildAt(1)) instanceof ReceivedChatMessageViewHolder);
        assertEquals("theirs", ((TextView) list.getChildAt(1).findViewById(R.id.messageText)).getText().toString());
    }

    /** An image the upload endpoint cannot take fails the returned task instead of leaving it open. */
    @Test
    public void failedImageUploadFailsTheTask() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(activity, "orgImg", "emp-1");
        // nothing listens on port 1
        UploadEndPoints.orgUploadEndPoint = "http://127.0.0.1:1/";
        // The endpoint is a static field shared with other tests, so the finally block resets it
        // even when an assertion fails.
        try {
            ArrayList<byte[]> images = new ArrayList<>();
            images.add(new byte[]{1, 2, 3});
            bolts.Task sent = ChatHelper.uploadChatImages(activity, "u2", images, null);
            long end = System.currentTimeMillis() + 5000;
            while (!sent.isCompleted() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Faulted, not merely completed: the connection error reaches the task as a failure.
            assertTrue(sent.isFaulted());
        } finally {
            UploadEndPoints.orgUploadEndPoint = "";
        }
    }
}
