/*
 * Checks that a banner-image nugget opened from the feed starts VerticalNuggetActivity, that
 * showing its only, and so last, image records a consumed analytics event, and that a tap on like
 * writes the user's like. Each test signs in under its own organization through SignedIn on a
 * NuggetViewSurveyTest.Host. The open helper builds the one-image nugget, launches it the way the
 * navigator does, and returns the started screen. The results are read back from the database with
 * SignedIn.read.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** A banner nugget opens on the vertical screen, and showing its last image records it as consumed. */
@RunWith(RobolectricTestRunner.class)
public class VerticalNuggetActivityTest {

    @Test
    public void lastImageShownRecordsConsumption() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        // A separate organization keeps this test's analytics apart from the like test's.
        SignedIn.user(host, "orgBanner", "viewer@orgBanner");
        open(host, "banner1");

        boolean consumed = false;
        // The node may be missing altogether, in which case the loop runs over an empty list and
        // the assertion fails with "null" as its message.
        Object requests = SignedIn.read(host, "analyticsRequest");
        for (Object e : requests == null ? Collections.emptyList() : ((Map<?, ?>) requests).values()) {
            // Any single entry for banner1 with the event consumed is enough; other entries leave
            // the flag unchanged.
            consumed |= "banner1".equals(((Map<?, ?>) e).get("nuggetId")) && "consumed".equals(((Map<?, ?>) e).get("event"));
        }
        assertTrue(String.valueOf(requests), consumed);
    }

    /** A tap on the banner's like view writes the user's like. */
    @Test
    public void aTapOnLikeIsWritten() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        // The uid returned by sign-in is the user segment of the like path checked below.
        String uid = SignedIn.user(host, "orgBannerLike", "viewer@orgBannerLike");
        VerticalNuggetActivity screen = open(host, "banner2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within 500 ms of boot are dropped as double taps

        screen.findViewById(ResourceIds.likeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the presence of createdAt matters; its value is a timestamp.
        assertNotNull(SignedIn.read(host, "likes/banner2/" + uid + "/createdAt"));
    }

    /** Opens a one-image general banner nugget from the feed as NuggetNavigator starts it. */
    private static VerticalNuggetActivity open(NuggetViewSurveyTest.Host host, String key) {
        // With a single image, the first image shown is also the last, so opening the screen is
        // enough to reach the consumption point.
        ImageItem image = new ImageItem();
        image.setUrl("file:///banner.jpg");
        image.setContentType("image/jpeg");
        Nugget nugget = new Nugget();
        nugget.setKey(key);
        nugget.setType("banner-image");
        nugget.setClassificationType("general");
        nugget.getPayload().setImages(new ArrayList<>(Collections.singletonList(image)));
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        // isFromFeed marks the launch as coming from a feed, as NuggetNavigator would receive it.
        bundle.putBoolean("isFromFeed", true);

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        Intent started = shadowOf(host).getNextStartedActivity();
        VerticalNuggetActivity screen = Robolectric.buildActivity(VerticalNuggetActivity.class, started).setup().get();
        // Draining the looper lets the screen show its image and run any writes it posts before
        // the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
