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
import com.renrirel.knownuggetssdk.activities.BlockingNuggetActivity;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** B14: the blocking screen lists the user's road-block nuggets from the blocking feed. */
@RunWith(RobolectricTestRunner.class)
public class BlockingNuggetViewTest {

    @Test
    public void listsTheBlockingNuggets() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(context, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", "Fire exit briefing");
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("author", "u2");
        nugget.put("organization", "org1");
        nugget.put("createdAt", 1700000000000L);
        org.child("nuggets").child("general").child("b1").setValue(nugget);
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Asha");
        author.put("lastName", "Rao");
        org.child("users").child("u2").setValue(author);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "general");
        entry.put("author", "u2");
        entry.put("createdAt", 1700000000000L);
        org.child("blockingFeed").child("u1").child("b1").setValue(entry);

        BlockingNuggetActivity activity = Robolectric.buildActivity(BlockingNuggetActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500); // the list is shown after a 2 s timer
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_feed_blocking);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** B14: once the last blocking nugget is consumed (its entry removed), the blocking screen closes. */
    @Test
    public void closesWhenTheLastBlockingNuggetIsConsumed() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(context, "orgB14c");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("ub14c"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgB14c");
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", "Allergen rules");
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("author", "ub14c");
        nugget.put("organization", "orgB14c");
        nugget.put("createdAt", 1700000000000L);
        org.child("nuggets").child("general").child("c1").setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "general");
        entry.put("author", "ub14c");
        entry.put("createdAt", 1700000000000L);
        org.child("blockingFeed").child("ub14c").child("c1").setValue(entry);

        BlockingNuggetActivity activity = Robolectric.buildActivity(BlockingNuggetActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500); // the list is shown after a 2 s timer
        shadowOf(Looper.getMainLooper()).idle();
        BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(activity, "c1");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }
}
