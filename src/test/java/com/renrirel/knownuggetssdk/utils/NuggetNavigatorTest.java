package com.renrirel.knownuggetssdk.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** C1: a tapped text nugget is routed to the text detail screen with the feed's extras. */
@RunWith(RobolectricTestRunner.class)
public class NuggetNavigatorTest {

    @Test
    public void textNuggetOpensTextScreenWithItsExtras() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Nugget nugget = new Nugget();
        nugget.setKey("n1");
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
}
