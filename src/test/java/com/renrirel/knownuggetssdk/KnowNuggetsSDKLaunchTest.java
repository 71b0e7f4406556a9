package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job B9: the host launches a nugget by its alias or key. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKLaunchTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    private final List<String> launches = new ArrayList<>();
    private Activity activity;
    private DatabaseReference org;
    private String uid;

    private final KnowNuggetsSDK.NuggetLaunchCallback callback = new KnowNuggetsSDK.NuggetLaunchCallback() {
        @Override
        public void onNuggetLaunchSuccess() {
            launches.add("success");
        }

        @Override
        public void onNuggetLaunchFailed(String msg) {
            launches.add("failed " + msg);
        }

        @Override
        public void onSurveyResponse(NuggetDetailResponse response) {
        }
    };

    @Before
    public void signIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        uid = SignedIn.user(activity, "orgB9", "emp-b9");
        org = SignedIn.root(activity).child("clientOrganizations/orgB9");
        Map<String, Object> alias = new HashMap<>();
        alias.put("nuggetID", "n1");
        alias.put("type", "general");
        org.child("nuggetAlias/fryer-safety").setValue(alias);
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", "Fryer safety");
        nugget.put("type", "text-only");
        nugget.put("author", "lead-1");
        org.child("nuggets/general/n1").setValue(nugget);
    }

    /** B9: an alias whose nugget is in the user's feed opens the nugget's detail screen. */
    @Test
    public void launchAnnouncementViewOpensTheAliasedNugget() {
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "lead-1");
        entry.put("classificationType", "general");
        entry.put("createdAt", 1700000000000L);
        org.child("userFeed").child(uid).child("general/n1").setValue(entry);

        sdk.launchAnnouncementView(activity, "fryer-safety", callback);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextNuggetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("n1", ((Nugget) started.getSerializableExtra("nugget")).getKey());
        assertEquals("Fryer safety", ((Nugget) started.getSerializableExtra("nugget")).getName());
        assertEquals("[success]", launches.toString());
    }

    /** B9: a key not yet in the feed is first put into the user's feed, then opened. */
    @Test
    public void launchSingleAnnouncementViewAddsAMissingNuggetToTheFeedFirst() {
        sdk.launchSingleAnnouncementView(activity, "n1", callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(uid, SignedIn.read(activity, "clientOrganizations/orgB9/userFeed/" + uid + "/general/n1/author"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextNuggetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("[success]", launches.toString());
    }

    /** B9: an alias nobody holds is reported as failed and opens nothing. */
    @Test
    public void anUnknownAliasFailsTheLaunch() {
        sdk.launchBitesView(activity, "no-such-alias", callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[failed Wrong Alias Id]", launches.toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
