/*
 * Checks that the notification list turns a shared-nugget notification into a YouTube player
 * launch. The test selects an organization and signs in a user. It writes a YouTube nugget, its
 * author and a new_nugget_shared notification that links the two, then taps the first list item.
 * It takes the intent that tap started, builds YoutubePlayerActivity from that same intent, and
 * checks that the player holds the nugget's video id.
 */
package com.renrirel.knownuggetssdk.views.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubePlayerActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The older notification list: a tap on a shared YouTube nugget opens it in YoutubePlayerActivity, which cues its video. */
@RunWith(RobolectricTestRunner.class)
public class NotificationViewYoutubeTest {

    /**
     * NotificationView needs its host to implement OnFeedInteractionListener. Both callbacks stay
     * empty because the test watches the started activity instead.
     */
    public static class Host extends Activity implements NotificationView.OnFeedInteractionListener {
        @Override
        public void nuggetLoaded() {
        }

        @Override
        public void nuggetSelected(Nugget item, User author, boolean bookmarked, boolean liked) {
        }
    }

    @Test
    public void tapOnASharedYoutubeNuggetOpensThePlayer() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Selects org1 as the primary organization, matching the clientOrganizations branch that
        // Helper.clientOrgRef points the writes at below.
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        // Signs in as ytu1, the same key the notification is filed under below, so the list loads
        // it as this user's notification.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("ytu1"));
        DatabaseReference org = Helper.clientOrgRef(host).child("org1");
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", "Forklift basics");
        nugget.put("type", "youtube");
        // The video id sits in the first entry of payload.youtubeItems. yt-7 is the id the player
        // must end up holding.
        nugget.put("payload", Collections.singletonMap("youtubeItems",
                Collections.singletonList(Collections.singletonMap("id", "yt-7"))));
        org.child("nuggets").child("general").child("ytn2").setValue(nugget);
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Ana");
        author.put("lastName", "Silva");
        org.child("users").child("yta1").setValue(author);
        Map<String, Object> payload = new HashMap<>();
        payload.put("nuggetId", "ytn2");
        payload.put("authorId", "yta1");
        Map<String, Object> notification = new HashMap<>();
        // nuggetPayload links this notification to the nugget ytn2 and the author yta1 written
        // above.
        notification.put("type", "new_nugget_shared");
        notification.put("nuggetPayload", payload);
        org.child("notifications").child("ytu1").child("k1").setValue(notification);

        NotificationView view = new NotificationView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = view.findViewById(ResourceIds.F9);
        // Clicks position 0, the only notification, with no item view and id 0.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records activities started from the host instead of launching them, and this
        // pops the intent the tap produced.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player is built from that exact intent, so whatever it carries is what gets the
        // video id across.
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yt-7", ((YouTubePlayerView) player.findViewById(ViewIds.youtubePlayerView)).getVideoId());
    }
}
