/*
 * Drives the blocking-nugget screen in Robolectric. signIn picks the primary organization and
 * signs a custom-token user into the SDK's Firebase app. openWithBlockingNugget seeds a nugget and
 * that user's blockingFeed entry, then starts BlockingNuggetActivity, and the tests inspect its
 * list or whether it is finishing. Each test uses its own organization key so one test's data
 * never lands under another's path. The screen waits on a timer and on database callbacks, so
 * every step that expects a change idles the main looper, sleeps past 2 s of real time and idles
 * again.
 */
package com.renrirel.knownuggetssdk.views.blockingNuggets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.BlockingNuggetActivity;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The blocking screen lists the user's road-block nuggets from the blocking feed. */
@RunWith(RobolectricTestRunner.class)
public class BlockingNuggetViewTest {

    @Test
    public void listsTheBlockingNuggets() throws InterruptedException {
        // The returned reference is clientOrganizations/org1, the root under which the users and
        // blockingFeed nodes below are written.
        DatabaseReference org = signIn("org1", "u1");
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        author.put("lastName", "Rao");
        // Gives the nugget's author u2 a user record with a first and last name in the same
        // organization.
        org.child("users").child("u2").setValue(author);

        BlockingNuggetActivity activity = openWithBlockingNugget(org, "org1", "u1", "b1", "Fire exit briefing", "u2");

        RecyclerView list = activity.findViewById(R.id.rv_feed_blocking);
        // Exactly one row, for the single entry seeded under blockingFeed/u1.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Once the last blocking nugget is consumed (its entry removed), the blocking screen closes. */
    @Test
    public void closesWhenTheLastBlockingNuggetIsConsumed() throws InterruptedException {
        DatabaseReference org = signIn("orgB14c", "ub14c");
        // Reader and author are the same uid and no users record is written, so c1 is the only
        // entry in the feed.
        BlockingNuggetActivity activity = openWithBlockingNugget(org, "orgB14c", "ub14c", "c1", "Allergen rules", "ub14c");
        // Removing c1, the only entry, leaves the user's blocking feed empty.
        BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(activity, "c1");
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the removal and the screen's 2 s timer real time to run, with idles on both sides
        // to flush queued main-thread callbacks.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();

        // isFinishing turns true only once the activity has called finish().
        assertTrue(activity.isFinishing());
    }

    /**
     * Stores orgKey as the primary organization and signs uid in on the SDK's Firebase app with a
     * minted custom token. It returns that app's clientOrganizations/orgKey reference for seeding
     * data.
     */
    private static DatabaseReference signIn(String orgKey, String uid) {
        Context context = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(context, orgKey);
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint(uid));
        return FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child(orgKey);
    }

    /** Seeds a general text nugget and the user's blocking entry for it, then opens the blocking screen past its 2 s timer. */
    private static BlockingNuggetActivity openWithBlockingNugget(DatabaseReference org, String orgKey, String uid,
                                                                 String key, String name, String authorUid) throws InterruptedException {
        // The user's entry goes under blockingFeed/uid, the node whose entries the screen lists.
        SignedIn.listedNugget(org, orgKey, org.child("blockingFeed").child(uid), key, name, authorUid);

        // setup() takes the activity through create, start and resume before the timer is awaited.
        BlockingNuggetActivity activity = Robolectric.buildActivity(BlockingNuggetActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500); // the list is shown after a 2 s timer
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
