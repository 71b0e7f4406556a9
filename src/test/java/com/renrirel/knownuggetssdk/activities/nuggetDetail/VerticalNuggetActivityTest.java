package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** C2: a banner nugget opens on the vertical screen, and showing its last image records it as consumed. */
@RunWith(RobolectricTestRunner.class)
public class VerticalNuggetActivityTest {

    @Test
    public void lastImageShownRecordsConsumption() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        SignedIn.user(host, "orgBanner", "viewer@orgBanner");
        ImageItem image = new ImageItem();
        image.setUrl("file:///banner.jpg");
        image.setContentType("image/jpeg");
        Nugget nugget = new Nugget();
        nugget.setKey("banner1");
        nugget.setType("banner-image");
        nugget.setClassificationType("general");
        nugget.getPayload().setImages(new ArrayList<>(Collections.singletonList(image)));
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        bundle.putBoolean("isFromFeed", true);

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        Intent started = shadowOf(host).getNextStartedActivity();
        Robolectric.buildActivity(VerticalNuggetActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        boolean consumed = false;
        Object requests = SignedIn.read(host, "analyticsRequest");
        for (Object e : requests == null ? Collections.emptyList() : ((Map<?, ?>) requests).values()) {
            consumed |= "banner1".equals(((Map<?, ?>) e).get("nuggetId")) && "consumed".equals(((Map<?, ?>) e).get("event"));
        }
        assertTrue(String.valueOf(requests), consumed);
    }
}
