package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** E1: sharing a task from ShareActivity writes one share request naming the chosen users and groups. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    @Test
    public void sendWritesAShareRequestForTheChosenPeople() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        User me = new User();
        me.setOrganization("org1");
        me.setFirstName("Ann");
        PrefsStore.putStringPref(ctx, PrefsStore.getStringPref(ctx, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(me));

        Intent intent = new Intent(ctx, ShareActivity.class)
                .putExtra("nuggetId", "n1").putExtra("authorId", "a1").putExtra("classificationType", "tasks");
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(ctx)).getReference()
                .child("newShareRequests").removeValue();
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onSendClicked(Arrays.asList("u2", "u3"), Collections.singletonList("g1"), Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot requests = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(ctx))
                .getReference().child("newShareRequests").get().getResult();
        assertEquals(1, requests.getChildrenCount());
        HashMap request = (HashMap) requests.getChildren().iterator().next().getValue();
        assertEquals("n1", request.get("nuggetId"));
        assertEquals("shared_task", request.get("type"));
        assertEquals("org1", request.get("organization"));
        assertEquals(Arrays.asList("u2", "u3"), (List) request.get("users"));
        assertEquals(Collections.singletonList("g1"), (List) request.get("groups"));
    }
}
