package com.renrirel.knownuggetssdk.views.quiz;

import imagecontrol.ImageControllerListener;

import android.graphics.drawable.Animatable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;

/**
 * Image load listener that places a hotspot overlay once the final image is known; load failures
 * are ignored.
 */
class QuizView$29 extends ImageControllerListener {
    final FrameLayout val$container;
    final ArrayList val$hotSpots;
    final ImageView val$tempImageView;
    final QuizView this$0;

    @Override
    public void onFailure(String id, Throwable throwable) {
    }

    QuizView$29(final QuizView this$0, final ImageView val$tempImageView, final ArrayList val$hotSpots, final FrameLayout val$container) {
        this.this$0 = this$0;
        this.val$tempImageView = val$tempImageView;
        this.val$hotSpots = val$hotSpots;
        this.val$container = val$container;
    }

    @Override
    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
        // Untyped callback narrowed to ImageInfo; any other object type would throw
        // ClassCastException.
        onFinalImageSet(id, (ImageInfo) imageInfo, animatable);
    }

    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
        // Posting to the view defers the measurement until the view has been laid out and sized.
        this.val$tempImageView.post(new QuizView$29$1(this, imageInfo));
    }
}
