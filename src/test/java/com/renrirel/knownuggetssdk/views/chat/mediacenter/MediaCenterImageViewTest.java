/*
 * Robolectric test of the media centre's image grid for a one-to-one chat. One image is first
 * recorded through ChatHelper for the signed-in user, against peer key "u2". MediaCenterImageView
 * is then built in a second activity whose intent carries a User with that same key. The main
 * looper is idled, the grid is measured and laid out, and one cell is expected. Tapping that
 * cell's thumbnail must start CarouselActivity with the image URL as the "urls" extra.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Ids;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.chat.ChatHelper;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.view.MediaCenterImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The media centre of a 1:1 chat shows the images the chat sent, and a tap opens them in the carousel. */
@RunWith(RobolectricTestRunner.class)
public class MediaCenterImageViewTest {

    @Test
    public void chatImagesAreListedAndOpenInTheCarousel() {
        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(signIn, "orgMedia", "emp-media");
        // The image is stored before the view exists, so the view's load finds it. The "u2" here
        // must equal the key of the User put on the host's intent below, or the grid stays empty.
        ChatHelper.setMediaCenterMedia(signIn, "https://img.example/roster.jpg", "u2", "m1", false);

        User other = new User();
        other.setKey("u2");
        // The peer reaches the view only through the host activity's "user" intent extra.
        Activity host = Robolectric.buildActivity(Activity.class, new Intent().putExtra("user", other)).setup().get();
        MediaCenterImageView view = new MediaCenterImageView(host);
        host.setContentView(view);
        // Idling the main looper runs the database callbacks that were posted to it, which fills
        // the grid's adapter.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = view.findViewById(ResourceIds.imageRecyclerView);
        // An exact 480×800 measure and layout makes the RecyclerView create its child views.
        // Without these two calls, getChildCount would be 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);

        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).findViewById(Ids.media_thumbnail).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CarouselActivity.class.getName(), opened.getComponent().getClassName());
        // The carousel receives a one-element list holding exactly the stored URL.
        assertEquals(Collections.singletonList("https://img.example/roster.jpg"), opened.getStringArrayListExtra("urls"));
    }
}
