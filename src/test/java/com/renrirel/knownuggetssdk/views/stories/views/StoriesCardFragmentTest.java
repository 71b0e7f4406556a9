package com.renrirel.knownuggetssdk.views.stories.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** An image card of a story runs for its time, held while the user holds it. */
@RunWith(RobolectricTestRunner.class)
public class StoriesCardFragmentTest {

    @Test
    public void anImageCardShownAgainAfterRunningOutRunsItsWholeTime() {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        // the picture is in the memory cache, as Fresco's decoder needs native code the test lacks
        String url = "https://example.com/card.png";
        ImagePipeline pipeline = Fresco.getImagePipeline();
        pipeline.getBitmapMemoryCache().cache(
                pipeline.getCacheKey(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).build(), null),
                CloseableReference.of(CloseableStaticBitmap.of(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888),
                        bitmap -> { }, ImmutableQualityInfo.FULL_QUALITY, 0)));
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        int[] nextCards = {0};
        StoriesCardFragment card = new StoriesCardFragment().setStoryFeedDataAndInterface(
                new StoriesCard("c1", 0, "image", url, "Card", 0L, null),
                new StoriesCardFragment.StoriesCardCallbacks() {
                    @Override public void onNextCard() { nextCards[0]++; }
                    @Override public void onPreviousCard() { }
                    @Override public void onCloseStories() { }
                }, null);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric leaves the picture's drawable hidden, which keeps Fresco from loading it
        ((SimpleDraweeView) card.requireView().findViewById(R.id.stories_card_image)).getTopLevelDrawable().setVisible(true, false);
        ProgressBar time = card.requireView().findViewById(R.id.stories_card_time);

        // held for a second after two seconds, then let go: it runs out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        card.onPauseContent(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.onPauseContent(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, nextCards[0]);

        // back to the same card: it starts over and runs its five seconds
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, nextCards[0]);
        assertTrue(time.getProgress() >= 75);
    }
}
