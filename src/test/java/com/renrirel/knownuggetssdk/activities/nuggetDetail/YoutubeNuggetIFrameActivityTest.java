/*
 * Checks that a youtube-type nugget routed through NuggetNavigator lands on the iframe player
 * screen with its item's video id. A host activity signs a user in and opens the nugget.
 * Robolectric records the started intent without launching it, so the test builds
 * YoutubeNuggetIFrameActivity from that intent and reads the id off the player view.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.YoutubeItem;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;
import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** A YouTube nugget tapped in a feed opens the iframe player screen on its video id. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeNuggetIFrameActivityTest {

    @Test
    public void youtubeNuggetOpensThePlayerOnItsVideo() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        SignedIn.user(host, "orgTube", "viewer@orgTube");
        YoutubeItem item = new YoutubeItem();
        item.setId("dQw4w9WgXcQ");
        Nugget nugget = new Nugget();
        nugget.setKey("yt1");
        nugget.setType("youtube");
        nugget.setClassificationType("general");
        nugget.setName("Store opening");
        // The payload holds a mutable one-element list; the asserted id is this item's.
        nugget.getPayload().setYoutubeItems(new ArrayList<>(Collections.singletonList(item)));
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        // This is the intent openNugget issued through the host. Building the activity from it
        // hands the nugget over exactly as routing did.
        Intent started = shadowOf(host).getNextStartedActivity();
        YoutubeNuggetIFrameActivity activity = Robolectric.buildActivity(YoutubeNuggetIFrameActivity.class, started).setup().get();

        // No looper idling happens after setup, so the id must already be bound when creation
        // finishes.
        assertEquals("dQw4w9WgXcQ", ((YoutubePlayerIFrameView) activity.findViewById(R.id.playerView)).getVideoId());
    }
}
