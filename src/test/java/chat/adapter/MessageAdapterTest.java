/*
 * Checks the view type MessageAdapter gives each row of a four-message list once u1 is signed in.
 * It seeds an organization, signs in, fills the adapter and reads back one type per row, so the
 * user's own message is compared with runs of received messages.
 */
package chat.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The group rows' types: own messages, and received ones followed by the same sender (sender name hidden). */
@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    /**
     * Builds a message with only its sender uid set; the rows in this test differ in nothing else.
     */
    private static ChatMessage from(String uid) {
        ChatMessage message = new ChatMessage();
        message.setFrom(uid);
        return message;
    }

    @Test
    public void ownRowsAndRunsOfOneSender() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The organization is saved and u1 is signed in before the adapter is built, so u1's row
        // is the signed-in user's own message when types are read.
        DataUtils.savePrimaryOrganization(host, "orgTypes");
        FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(host)).signInWithCustomToken(CustomTokens.mint("u1"));
        ArrayList<ChatMessage> messages = new ArrayList<>();
        messages.add(from("u1"));
        messages.add(from("a"));
        messages.add(from("a"));
        messages.add(from("b"));
        MessageAdapter adapter = new MessageAdapter();
        adapter.setMessages(messages);

        // Row 0 is u1's own message. Row 1 is from a and followed by another from a. Row 2 is from
        // a and followed by b. Row 3 is the last. The asserted numbers pin the type chosen for
        // each of these cases.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(4, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals(1, adapter.getItemViewType(3));
    }
}
