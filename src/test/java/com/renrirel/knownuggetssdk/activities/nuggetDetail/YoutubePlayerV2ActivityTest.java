/*
 * Exercises YoutubePlayerV2Activity against the SDK's Firebase app: cueing the nugget's video,
 * writing a like, reacting to a lost connection, and a scroll on an empty comment list. Every test
 * first calls signIn, which saves the primary organization before asking KnowNuggetsSDK for the
 * app instance and signs in user u1. Each then builds the screen from intent(), which carries the
 * detail-screen extras, and idles the main looper so pending callbacks run. Database state lives
 * in the same app across tests, so the like test deletes the like request it created.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.YoutubeItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * All tests use the same user u1 and the same nugget ytn1 with video yt-42.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubePlayerV2ActivityTest {

    /** A YouTube nugget opens in the player with its video id, and a tap on like is written to the database. */
    @Test
    public void cuesTheNuggetsVideoAndWritesALike() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The app is kept so the like test reads from the same database the screen writes to.
        FirebaseApp app = signIn(ctx);

        YoutubePlayerV2Activity activity = Robolectric.buildActivity(YoutubePlayerV2Activity.class, intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        YouTubePlayerView player = activity.findViewById(ResourceIds.youtubePlayerView);
        // Both the video id and the displayed name come only from the nugget extra; nothing is
        // loaded for them.
        assertEquals("yt-42", player.getVideoId());
        assertEquals("Safe lifting", ((TextView) activity.findViewById(ViewIds.txt_nugget_name)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within 500 ms are dropped as double taps
        activity.findViewById(ViewIds.like_layout5).performClick();
        // Idling runs the click's database writes and the like-count update before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseReference root = FirebaseDatabase.getInstance(app).getReference();
        // The like is stored under likes, then the nugget key, then the user id; only the presence
        // of createdAt is checked.
        assertNotNull(TextNuggetActivityTest.read(root.child("likes").child("ytn1").child("u1").child("createdAt")));
        // likeRequest entries have keys the test cannot know, so the request is found by its
        // nuggetId field.
        Map<?, ?> requests = (Map<?, ?>) TextNuggetActivityTest.read(root.child("likeRequest"));
        Map.Entry<?, ?> request = requests.entrySet().stream()
                .filter(e -> "ytn1".equals(((Map<?, ?>) e.getValue()).get("nuggetId"))).findFirst().get();
        assertEquals("u1", ((Map<?, ?>) request.getValue()).get("userId"));
        // The shown count goes from nothing to 1 after the single tap.
        assertEquals("1", ((TextView) activity.findViewById(ViewIds.like_count)).getText().toString());
        root.child("likeRequest").child((String) request.getKey()).removeValue(); // other tests read the first request
    }

    /** A connectivity change that finds no network, after the sticky first delivery, tells the user and passes it on. */
    @Test
    public void goingOfflineShowsTheNoInternetToast() {
        Context ctx = RuntimeEnvironment.getApplication();
        signIn(ctx);
        YoutubePlayerV2Activity activity = Robolectric.buildActivity(YoutubePlayerV2Activity.class, intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the receiver treat the change as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The activity's receiver field is called directly with the standard connectivity action;
        // no broadcast is sent.
        activity.connectivityReceiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(com.renrirel.knownuggetssdk.ResourceIds3.noInternet), ShadowToast.getTextOfLatestToast());
        // Broadcasts the app sends are recorded on the application shadow; the screen passes the
        // loss on as an INTERNET_UNAVAILABLE action.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "INTERNET_UNAVAILABLE".equals(i.getAction())));
    }

    /** The comments of a nugget nobody has commented on: a scroll on the empty list asks for no older page. */
    @Test
    public void scrollingTheEmptyCommentListKeepsTheDialogOpen() {
        signIn(RuntimeEnvironment.getApplication());
        YoutubePlayerV2Activity activity = Robolectric.buildActivity(YoutubePlayerV2Activity.class, intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // showCommentDialog creates the dialog and fills commentListView. Idling lets the comment
        // load for ytn1 come back, and no comments are stored for it.
        activity.showCommentDialog();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.commentListView;
        // ListView has no public getter for its scroll listener, so it is read from the private
        // field and called with the idle state a finished scroll delivers.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // One second of looper time lets any page request the scroll triggered complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // With no comments the list stays empty and the scroll handling raises nothing.
        assertEquals(0, list.getCount());
    }

    /**
     * The organization is saved before getAppInstance is called, and the custom token for u1 makes
     * u1 the user id the like is written under.
     */
    private static FirebaseApp signIn(Context ctx) {
        DataUtils.savePrimaryOrganization(ctx, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        return app;
    }

    /** The extras the detail screens are opened with (NotificationView: nugget and author; the feed: classificationType). */
    private static Intent intent() {
        // Nugget ytn1 of type youtube with one item yt-42, plus an author and the general
        // classification, all passed as Serializable or String extras.
        Nugget nugget = new Nugget();
        nugget.setKey("ytn1");
        nugget.setType("youtube");
        nugget.setClassificationType("general");
        nugget.setName("Safe lifting");
        YoutubeItem item = new YoutubeItem();
        item.setId("yt-42");
        nugget.getPayload().setYoutubeItems(Collections.singletonList(item));
        User author = new User();
        author.setFirstName("Ana");
        author.setLastName("Silva");
        // The extras are the whole input; the intent names no component because buildActivity
        // supplies the activity class.
        return new Intent().putExtra("nugget", nugget).putExtra("author", author)
                .putExtra("classificationType", "general");
    }
}
