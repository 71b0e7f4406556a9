/*
 * Calls NuggetNavigator.openNugget from a bare Robolectric activity and inspects the intents that
 * activity started. The first test expects a text-only nugget to reach TextNuggetActivity with
 * type TXT and the bundle's nugget. The second turns on the social feed preference, calls twice at
 * once and expects a single SocialFeedDetailActivity start. It then lets the main looper run long
 * enough for the lock on repeated taps to reset.
 */
package com.renrirel.knownuggetssdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A tapped text nugget is routed to the text detail screen with the feed's extras. */
@RunWith(RobolectricTestRunner.class)
public class NuggetNavigatorTest {

    @Test
    public void textNuggetOpensTextScreenWithItsExtras() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Nugget nugget = new Nugget();
        nugget.setKey("n1");
        // text-only is the type handed to the navigator, yet the started intent is expected to
        // carry TXT in its type extra.
        nugget.setType("text-only");
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        bundle.putString("classificationType", "general");

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TextNuggetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("TXT", started.getStringExtra("type"));
        assertEquals("n1", ((Nugget) started.getSerializableExtra("nugget")).getKey());
    }

    @Test
    public void secondQuickTapWithTheSocialFeedOpensNoSecondScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The kn_social_feed flag in the Knownuggets prefs is what sends this test to the social
        // feed detail screen instead of the text screen.
        PrefsStore.putBooleanPref(host, "Knownuggets", "kn_social_feed", true);
        Nugget nugget = new Nugget();
        nugget.setKey("n2");
        nugget.setType("text-only");
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        bundle.putString("classificationType", "general");

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        // The second call follows the first with no looper time in between, so it arrives while
        // the lock is still held.
        NuggetNavigator.openNugget(host, nugget.getType(), bundle);

        assertEquals(SocialFeedDetailActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity hands out started intents one at a time, so null here means the
        // second call started nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the lock's own reset, for the tests after this one
    }
}
