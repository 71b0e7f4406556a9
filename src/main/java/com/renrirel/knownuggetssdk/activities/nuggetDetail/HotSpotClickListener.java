/*
 * Handles taps on a page's hot spot overlay. If the overlay reports the tap as consumed, the
 * activity's carousel moves one page forward, and the nugget is marked complete when the returned
 * count equals the activity's total image count. Any other tap restarts the current audio from the
 * beginning. The listener reaches the activity through the layout task that created it.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import listeners.HotSpotListener;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class HotSpotClickListener
        implements HotSpotListener {

    private final HotSpotLayoutTask layoutTask;

    HotSpotClickListener(HotSpotLayoutTask layoutTask) {
        this.layoutTask = layoutTask;
    }
    @Override
    public void onHotSpotClicked(boolean consumed) {
        if (consumed) {
            ImageCarousel imageCarousel = VerticalNuggetActivity.carouselViewOf(layoutTask.loadCallback.activity);
            if (imageCarousel != null) {
                // Completion needs the value returned by swipeNext to equal totalImageCount
                // exactly; with 4 images, only a return of 4 completes the nugget.
                int count = imageCarousel.swipeNext();
                LogInstrumentation.d("hotspotconsumption", "count " + count + " totalImage " + VerticalNuggetActivity.totalImageCountOf(layoutTask.loadCallback.activity));
                if (count == VerticalNuggetActivity.totalImageCountOf(layoutTask.loadCallback.activity)) {
                    layoutTask.loadCallback.activity.completeNugget();
                    LogInstrumentation.d("hotspotconsumption", "consumption raised");
                }
            }
            LogInstrumentation.d("hotspotclicked", "inside");
        } else {
            LogInstrumentation.d("hotspotclicked", "outside");
            SimpleExoPlayer player = VerticalNuggetActivity.audioPlayerOf(layoutTask.loadCallback.activity);
            // The player is null before any page has started audio, and then nothing is reset.
            if (player != null) {
                player.seekTo(0L);
            }
        }
    }
}
