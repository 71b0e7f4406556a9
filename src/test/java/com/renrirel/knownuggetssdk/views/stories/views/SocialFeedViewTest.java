/*
 * Robolectric tests for SocialFeedView and SocialFeedDetailActivity. showFeedOfOneNugget writes a
 * user-feed entry, the nugget record it points to and the author's profile. It then attaches a new
 * SocialFeedView and idles the looper, and two tests inspect the result, one after reattaching the
 * view. The detail tests instead build the activity from an Intent carrying a Feed extra. The
 * audio test polls the looper until the player reports ready, then removes the player and checks
 * that its time text stops changing.
 */
package com.renrirel.knownuggetssdk.views.stories.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VideoNuggetActivityTest;
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayProgressBorderView;
import com.renrirel.knownuggetssdk.modelClasses.AudioItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The social feed lists the general nuggets in the user's feed, a row with its title, once the view is on screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedViewTest {

    @Test
    public void listsTheUsersGeneralFeed() {
        SocialFeedView view = showFeedOfOneNugget("orgD9s", "emp-d9s");

        SocialFeedListAdapter adapter = (SocialFeedListAdapter) view.getBinding().recyclerView.getAdapter();
        assertEquals(1, adapter.getItemCount());
        // Width is exactly 1080 and height at most 1920; the layout then uses the measured height,
        // so the RecyclerView creates its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        assertEquals(1, view.getBinding().recyclerView.getChildCount());
        // shows walks the row's view tree for any TextView with the title, so no particular view
        // id is relied on.
        assertTrue(shows(view.getBinding().recyclerView.getChildAt(0), "Shift handover"));
    }

    @Test
    public void reattachingTheViewListsEachItemOnce() {
        SocialFeedView view = showFeedOfOneNugget("orgD9r", "emp-d9r");
        assertEquals(1, view.getBinding().recyclerView.getAdapter().getItemCount());
        Activity host = (Activity) view.getContext();
        ((ViewGroup) view.getParent()).removeView(view);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        SocialFeedListAdapter adapter = (SocialFeedListAdapter) view.getBinding().recyclerView.getAdapter();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void aNuggetToAgreeToCanBeAgreedOnceOpened() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        SignedIn.user(host, "orgD9a", "emp-d9a");
        Nugget nugget = new Nugget();
        nugget.setKey("n1");
        nugget.setName("Safety policy");
        nugget.setType("text-only");
        nugget.setClassificationType("general");
        // shouldAgree marks the nugget as one the user must agree to, which the detail screen is
        // expected to enable a button for.
        nugget.setShouldAgree(true);
        Feed feed = new Feed(nugget, null, false, false, false, 0, "general", 1700000000000L);
        Intent intent = new Intent(host, SocialFeedDetailActivity.class).putExtra("feed", feed);

        SocialFeedDetailActivity detail = Robolectric.buildActivity(SocialFeedDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(detail.findViewById(R.id.agree_button).isEnabled());
    }

    /** The audio player's progress loop ends when the player leaves the screen. */
    @Test
    public void audioProgressStopsWhenThePlayerIsRemoved() throws Exception {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        SignedIn.user(host, "orgD9u", "emp-d9u");
        AudioItem audio = new AudioItem();
        // The audio source is a silent WAV file written to the cache directory by the video test's
        // helper.
        audio.url = Uri.fromFile(VideoNuggetActivityTest.silentWav(host.getCacheDir(), 6)).toString();
        Nugget nugget = new Nugget();
        nugget.setKey("n1");
        nugget.setType("audio-only");
        nugget.setClassificationType("general");
        // The payload holds a one-item audio list whose entry points at that file.
        nugget.getPayload().audio = new ArrayList<>(Arrays.asList(audio));
        Feed feed = new Feed(nugget, null, false, false, false, 0, "general", 1700000000000L);
        Intent intent = new Intent(host, SocialFeedDetailActivity.class).putExtra("feed", feed);
        SocialFeedDetailActivity detail = Robolectric.buildActivity(SocialFeedDetailActivity.class, intent).setup().get();
        AudioPlayProgressBorderView player = detail.findViewById(R.id.audio_player);
        player.getBinding().frameLayout.performClick(); // builds the player; the play icon comes back once it is ready
        // Polls up to 100 rounds, each advancing the looper 100 ms and sleeping 20 ms of real
        // time, so the player's background preparation can post back. Together that is at most ten
        // seconds of looper time.
        for (int i = 0; i < 100 && player.getBinding().imageView.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, player.getBinding().imageView.getVisibility());

        ((ViewGroup) player.getParent()).removeView(player);
        // A marker text is written after removal; if it is still there after a second of looper
        // time, no progress tick has rewritten the time.
        TextView time = player.getBinding().timeView;
        time.setText("--:--");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("--:--", time.getText().toString());
    }

    /** Shows the social feed of a signed-in user whose general feed holds one nugget, "Shift handover". */
    private static SocialFeedView showFeedOfOneNugget(String orgId, String employee) {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, orgId, employee);
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations/" + orgId);
        Map<String, Object> item = new HashMap<>();
        item.put("classificationType", "general");
        item.put("createdAt", 1700000000000L);
        // The feed entry under userFeed/<uid>/general/n1 carries only the classification and time;
        // the nugget's content is read from nuggets/general/n1.
        org.child("userFeed").child(uid).child("general/n1").setValue(item);
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("author", "a1");
        nugget.put("name", "Shift handover");
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("createdAt", 1700000000000L);
        org.child("nuggets/general/n1").setValue(nugget);
        // The author a1 gets a profile with a name only.
        org.child("users/a1").setValue(Collections.singletonMap("name", "Ann"));

        SocialFeedView view = new SocialFeedView(host);
        host.setContentView(view);
        // Idling runs the database reads started when the view was attached.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares character content, so a styled or spanned title still matches the
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first and stops at the first match.
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
