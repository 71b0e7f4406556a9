/*
 * Drives the comments screen against the SDK's database. The list test signs in with a minted
 * custom token, seeds an author and two comments under comments/n1 of org1, and opens the screen
 * for nugget n1. It then writes a third comment while the screen is open, to show the list follows
 * live changes. The posting tests sign in through SignedIn.user with their own organization each,
 * type into the input or leave it empty, press send, and read back what landed under the nugget's
 * comments.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The comments screen lists a nugget's comments and adds one that arrives while it is open. */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    @Test
    public void listsCommentsAndAddsANewOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Saved as primary organization so it matches the org1 path the comments are seeded under.
        DataUtils.savePrimaryOrganization(context, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        // Signed in as u1, a different user from u2, who wrote every seeded comment.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        author.put("lastName", "Rao");
        // u2 is the userId that comment() puts on each comment, given a first and last name here.
        org.child("users").child("u2").setValue(author);
        org.child("comments").child("n1").child("k1").setValue(comment("Checked the valve", 1700000000000L));
        // The createdAt values are 60000 ms apart, so k1 is older than k2.
        org.child("comments").child("n1").child("k2").setValue(comment("Pressure is fine", 1700000060000L));

        Nugget nugget = new Nugget();
        nugget.setKey("n1");
        Intent intent = new Intent(context, CommentsActivity.class).putExtra("nugget", nugget);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        // Lets the seeded comments reach the screen before the count is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // Written after the screen is up, so growing from 2 to 3 shows it keeps listening instead
        // of reading once.
        org.child("comments").child("n1").child("k3").setValue(comment("Valve replaced", 1700000120000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Posting: text typed and sent is written under the nugget's comments and joins the open list. */
    @Test
    public void sentCommentIsStoredAndListed() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String me = SignedIn.user(host, "orgC11post", "emp-c11");
        Nugget nugget = new Nugget();
        nugget.setKey("n-c11");
        nugget.setClassificationType("general");
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(host, CommentsActivity.class).putExtra("nugget", nugget)).setup().get();
        // idleFor advances the looper clock 3 seconds, so delayed work queued while the screen
        // starts also runs before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ((EditText) activity.findViewById(ResourceIds.comment_input)).setText("Valve checked");
        activity.findViewById(ResourceIds.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The whole comments node of the nugget; one child means exactly one comment was written,
        // whatever push key it got.
        Map stored = (Map) SignedIn.read(host, "clientOrganizations/orgC11post/comments/n-c11");
        assertEquals(1, stored.size());
        Map written = (Map) stored.values().iterator().next();
        assertEquals("Valve checked", written.get("comment"));
        // The writer is the signed-in user, the uid SignedIn.user returned.
        assertEquals(me, written.get("userId"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.comments_recycler_view)).getAdapter().getItemCount());
    }

    /** Error path: sending an empty box writes nothing and asks for a comment. */
    @Test
    public void emptyCommentIsNotSent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(host, "orgC11empty", "emp-c11-empty");
        Nugget nugget = new Nugget();
        nugget.setKey("n-c11-empty");
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(host, CommentsActivity.class).putExtra("nugget", nugget)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The input was never filled, so send sees empty text.
        activity.findViewById(ResourceIds.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // null means nothing at all was stored under the nugget's comments.
        assertEquals(null, SignedIn.read(host, "clientOrganizations/orgC11empty/comments/n-c11-empty"));
        assertEquals("Enter Comment", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shapes a comment as the screen reads it, always by u2.
     */
    private static Map<String, Object> comment(String text, long createdAt) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("comment", text);
        comment.put("userId", "u2");
        comment.put("createdAt", createdAt);
        return comment;
    }
}
