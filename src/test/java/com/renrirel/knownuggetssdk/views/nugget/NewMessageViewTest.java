/*
 * Checks that NewMessageView writes exactly one nugget for the signed-in user under the
 * organization's general nuggets after a title and message are entered and sent. Sign-in runs on a
 * separate host first. The Host below then builds the view in its own onCreate, so the user is
 * already signed in when the view is created.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** Composing a text message and sending it creates the user's general nugget in the database. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageViewTest {

    /**
     * Creates the NewMessageView in onCreate, so setup() hands back a host whose content is ready
     * to fill. The creation callback is left empty.
     */
    public static class Host extends AppCompatActivity implements NewMessageView.NewMessageListener {
        NewMessageView view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            view = new NewMessageView(this);
            setContentView(view);
        }

        @Override public void onNewMessageCreated(String nuggetKey) { }
    }

    @Test
    public void sendingATextMessageCreatesTheNugget() {
        // Sign-in happens before Host is built, because Host's onCreate constructs the view.
        RecyclerViewFeedTest.Host signIn = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(signIn, "orgD8new", "emp-d8new");
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        ((EditText) host.findViewById(R.id.name)).setText("Freezer door");
        ((EditText) host.findViewById(R.id.message)).setText("Keep it shut");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the views' click debounce
        host.findViewById(R.id.sendButton).performClick();
        // Lets the send and its database write finish before the branch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Map<?, ?> general = (Map<?, ?>) SignedIn.read(host, "clientOrganizations/orgD8new/nuggets/general");
        // The branch started empty, so one child means one nugget was created. Its key is
        // generated, so the test takes the only value rather than a named child.
        assertEquals(1, general.size());
        Map<?, ?> nugget = (Map<?, ?>) general.values().iterator().next();
        assertEquals("Freezer door", nugget.get("name"));
        // The message field is stored as notes.
        assertEquals("Keep it shut", nugget.get("notes"));
        assertEquals(uid, nugget.get("author"));
    }
}
