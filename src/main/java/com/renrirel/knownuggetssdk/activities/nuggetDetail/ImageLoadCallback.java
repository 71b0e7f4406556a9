/*
 * Fresco controller listener for one carousel page. It carries the activity, image view, converted
 * hot spots and page container to HotSpotLayoutTask. When the final image is set, it posts that
 * task to the image view so that the layout runs on the UI thread with the decoded image's size.
 * Load failures are ignored, and the page then gets no hot spot overlay.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import com.facebook.drawee.controller.BaseControllerListener;

import android.graphics.drawable.Animatable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.imagepipeline.image.CloseableImage;

import java.util.ArrayList;

class ImageLoadCallback extends BaseControllerListener {

    final VerticalNuggetActivity activity;
    final ImageView imageView;
    final ArrayList hotSpots;
    final FrameLayout container;

    ImageLoadCallback(VerticalNuggetActivity verticalNuggetActivity, ImageView imageView, ArrayList hotSpots, FrameLayout container) {
        this.activity = verticalNuggetActivity;
        this.imageView=imageView;
        this.hotSpots=hotSpots;
        this.container=container;
    }

    @Override
    public void onFailure(String id, Throwable throwable) {

    }

    @Override
    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
        // The raw overload casts imageInfo to CloseableImage, so any other image info type throws
        // ClassCastException here.
        onFinalImageSet(id, (CloseableImage) imageInfo, animatable);
    }

    public void onFinalImageSet(
            String id,
            CloseableImage imageInfo,
            Animatable animatable) {
        CloseableImage image = imageInfo;
        imageView.post(new HotSpotLayoutTask(this, image));
    }
}
