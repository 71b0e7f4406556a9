package com.renrirel.knownuggetssdk.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** H1: a 1:1 message is written under the pair's chat path, updates both recent-contact entries, and loads back. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendJobTest {

    @Test
    public void sentMessageIsStoredAndLoadsAsLatest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        String me = Helper.getUserUid(activity);

        ChatHelper.sendMessage(activity, "u2", "hello", null, null);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot seen = Helper.clientOrgRef(activity).child("org1").child("chat").child("recentContacts")
                .child(me).child("u2").get().getResult();
        assertEquals("seen", seen.child("status").getValue());
        DataSnapshot unseen = Helper.clientOrgRef(activity).child("org1").child("chat").child("recentContacts")
                .child("u2").child(me).get().getResult();
        assertEquals("unseen", unseen.child("status").getValue());
        assertEquals("hello", unseen.child("message").getValue());

        bolts.Task loaded = ChatHelper.getLatestMessages(activity, "u2", 20);
        long end = System.currentTimeMillis() + 5000;
        while (!loaded.isCompleted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(loaded.isCompleted());
        List<ChatMessage> messages = (List<ChatMessage>) loaded.getResult();
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).getMessage());
        assertEquals(me, messages.get(0).getFrom());
    }
}
