/*
 * Drives TextNuggetActivity and TextImageNuggetActivity, checking that a text nugget is shown and
 * that likes, comments and acknowledgements are written to the database. It also checks that the
 * offline button follows the SDK's setSavingOfflineAllowed setting. The helpers open each nugget
 * through NuggetNavigator from a host activity and then build whatever activity it started, so a
 * screen's choice of layout is tested along with the routing. read waits for a node's value by
 * attaching a single-value listener and draining the looper. Several waits use idleFor because the
 * screens drop taps that come too soon after start-up.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.NuggetPreferences;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A text nugget opens with its title and notes, and a tap on like is written to the database. */
@RunWith(RobolectricTestRunner.class)
public class TextNuggetActivityTest {

    @Test
    public void showsTheNuggetAndWritesALike() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The saved organization is what the like request must report as "organization".
        DataUtils.savePrimaryOrganization(ctx, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        // Signing in with a token minted for "u1" makes the like land under likes/n1/u1.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        Nugget nugget = new Nugget();
        nugget.setKey("n1");
        nugget.setType("text-only");
        nugget.setClassificationType("general");
        nugget.setName("Hand washing");
        nugget.setNotes("Wash for twenty seconds");
        Intent intent = new Intent().putExtra("nugget", nugget).putExtra("type", "TXT")
                .putExtra("classificationType", "general");

        TextNuggetActivity activity = Robolectric.buildActivity(TextNuggetActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Hand washing", ((TextView) activity.findViewById(ResourceIds.text_desc)).getText().toString());
        assertTrue(((TextView) activity.findViewById(ResourceIds.notes_tv)).getText().toString().contains("Wash for twenty seconds"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within 500 ms of boot are dropped as double taps
        // The like layout is tapped only after the one-second wait above.
        activity.findViewById(ResourceIds.like_layout3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseReference root = FirebaseDatabase.getInstance(app).getReference();
        // The like itself must carry a createdAt under likes/n1/u1.
        assertNotNull(read(root.child("likes").child("n1").child("u1").child("createdAt")));
        Map<?, ?> requests = (Map<?, ?>) read(root.child("likeRequest"));
        // the database lives for the whole run: other tests' like requests may be there too
        Map<?, ?> request = (Map<?, ?>) requests.values().stream().filter(r -> "n1".equals(((Map<?, ?>) r).get("nuggetId"))).findFirst().get();
        assertEquals("u1", request.get("userId"));
        assertEquals("org1", request.get("organization"));
    }

    /** A comment sent from the comments dialog is stored under the nugget and an addComment request is queued. */
    @Test
    public void aSentCommentIsWritten() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        // The comment must be stored with the uid returned here as its userId.
        String uid = SignedIn.user(host, "orgComment", "viewer@orgComment");
        Nugget nugget = new Nugget();
        nugget.setKey("c1");
        nugget.setType("text-only");
        nugget.setClassificationType("general");
        nugget.setPreferences(new NuggetPreferences(true));
        Intent intent = new Intent().putExtra("nugget", nugget).putExtra("type", "TXT");
        TextNuggetActivity activity = Robolectric.buildActivity(TextNuggetActivity.class, intent).setup().get();
        // The three-second wait lets the first send go through instead of being dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // sends within 2 s of the last are dropped

        // Tapping the comment layout opens the comments dialog, which becomes the latest dialog.
        activity.findViewById(ResourceIds.comment_layout3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceIds.edittext_comment)).setText("Well put");
        dialog.findViewById(ResourceIds.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The comment is read as the first child of comments/c1.
        Map<?, ?> comment = (Map<?, ?>) ((Map<?, ?>) SignedIn.read(host, "clientOrganizations/orgComment/comments/c1")).values().iterator().next();
        assertEquals("Well put", comment.get("comment"));
        assertEquals(uid, comment.get("userId"));
        Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) SignedIn.read(host, "commentRequest")).values().iterator().next();
        assertEquals("addComment", request.get("task"));
    }

    /** A tap on acknowledge on the text and the text-image screens records the agreement. */
    @Test
    public void aTapOnAcknowledgeIsRecorded() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        SignedIn.user(host, "orgAck", "viewer@orgAck");
        // The two screens name their acknowledge buttons differently, so each helper call is given
        // its own id.
        acknowledge(host, "text-only", TextNuggetActivity.class, ResourceIds.acknowledge_button);
        acknowledge(host, "image-text", TextImageNuggetActivity.class, ResourceIds.acknowledgeButton);

        Set<Object> agreed = new HashSet<>();
        // Gathers the nuggetId of every "agreed" event; containsAll lets other tests' events stay
        // in the node.
        for (Object e : ((Map<?, ?>) SignedIn.read(host, "analyticsRequest")).values()) {
            if ("agreed".equals(((Map<?, ?>) e).get("event"))) agreed.add(((Map<?, ?>) e).get("nuggetId"));
        }
        // The set is passed as the message, so a failure shows which acknowledgements were
        // recorded.
        assertTrue(agreed.toString(), agreed.containsAll(Arrays.asList("ack-text-only", "ack-image-text")));
    }

    /** The offline button shows only when the SDK allows saving offline, on the text and text-image screens. */
    @Test
    public void theOfflineButtonShowsOnlyWhenSavingOfflineIsAllowed() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        SignedIn.user(host, "orgOffline", "viewer@orgOffline");
        try {
            // The flag is set to true, then to false, and set to false again in finally so it does
            // not reach later tests.
            KnowNuggetsSDK.getInstance().setSavingOfflineAllowed(true);
            assertEquals(View.VISIBLE, offlineVisibility(host, "text-only", TextNuggetActivity.class, ResourceIds.offline_layout3));
            assertEquals(View.VISIBLE, offlineVisibility(host, "image-text", TextImageNuggetActivity.class, ResourceIds.offlineLayout));
            KnowNuggetsSDK.getInstance().setSavingOfflineAllowed(false);
            assertEquals(View.GONE, offlineVisibility(host, "text-only", TextNuggetActivity.class, ResourceIds.offline_layout3));
            assertEquals(View.GONE, offlineVisibility(host, "image-text", TextImageNuggetActivity.class, ResourceIds.offlineLayout));
        } finally {
            KnowNuggetsSDK.getInstance().setSavingOfflineAllowed(false);
        }
    }

    /**
     * Builds a nugget keyed "offline-<type>", asks NuggetNavigator to open it from host, builds
     * the activity that was started and returns the visibility of the given offline layout.
     */
    private static int offlineVisibility(Activity host, String type, Class<? extends Activity> screen, int layout) {
        Nugget nugget = new Nugget();
        nugget.setKey("offline-" + type);
        nugget.setType(type);
        nugget.setClassificationType("general");
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        NuggetNavigator.openNugget(host, type, bundle);
        // getNextStartedActivity takes the intent the navigator just started from the host's
        // queue, so each call opens its own nugget.
        return Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup().get().findViewById(layout).getVisibility();
    }

    /**
     * Opens the nugget keyed "ack-<type>" the same way, waits out the start-up delay, then taps
     * the acknowledge button and drains the looper so the analytics event is written.
     */
    private static void acknowledge(Activity host, String type, Class<? extends Activity> screen, int button) {
        Nugget nugget = new Nugget();
        nugget.setKey("ack-" + type);
        nugget.setType(type);
        nugget.setClassificationType("general");
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        NuggetNavigator.openNugget(host, type, bundle);
        Activity opened = Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps within 1 s of boot are dropped
        opened.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The value is kept in a one-element array because the listener cannot assign a local
     * variable; idle runs the callback before the return, and null comes back if the node is empty
     * or the read is cancelled.
     */
    static Object read(DatabaseReference ref) {
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }
}
