package com.renrirel.knownuggetssdk.views.quiz;

import android.widget.FrameLayout;

import com.facebook.imagepipeline.image.ImageInfo;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.customViews.HotSpotView;
import com.renrirel.knownuggetssdk.modelClasses.HotSpot;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;

/**
 * Runs after layout so the image view has real dimensions; maps hotspot coordinates from image
 * pixels into view pixels.
 */
@Instrumented
class QuizView$29$1 implements Runnable {
    final QuizView$29 this$1;
    final ImageInfo val$imageInfo;

    QuizView$29$1(QuizView$29 this$1, ImageInfo val$imageInfo) {
        this.this$1 = this$1;
        this.val$imageInfo = val$imageInfo;
    }

    @Override
    public void run() {
        LogInstrumentation.d("imageViewProp", "height " + this.this$1.val$tempImageView.getHeight());
        LogInstrumentation.d("imageViewProp", "width " + this.this$1.val$tempImageView.getWidth());
        LogInstrumentation.d("imageViewProp", "Actual height " + val$imageInfo.getHeight());
        LogInstrumentation.d("imageViewProp", "Actual width " + val$imageInfo.getWidth());
        // View size is read here, not at image load, because before layout it is zero and every
        // ratio would collapse.
        double height = (double) this.this$1.val$tempImageView.getHeight();
        double width = (double) this.this$1.val$tempImageView.getWidth();
        double actualHeight = (double) val$imageInfo.getHeight();
        double actualWidth = (double) val$imageInfo.getWidth();
        LogInstrumentation.d("imageViewProp", "aspect ratio " + ((float) (actualHeight / actualWidth)));
        // If the source image has zero width or height these ratios become infinite or NaN.
        double widthRatio = width / actualWidth;
        double heightRatio = height / actualHeight;
        // The comparison holds by construction, so height becomes the width-fitted height; the
        // next block then recomputes width from that height.
        if (width == widthRatio * actualWidth) {
            height = widthRatio * actualHeight;
        }
        if (height == heightRatio * actualHeight) {
            width = heightRatio * actualWidth;
        }
        // Example: a 1000x500 image in a 500x500 view gives widthRatio 0.5 and height 250, so both
        // scales are 0.5.
        double xscale = width / actualWidth;
        double yscale = height / actualHeight;
        // The scale comes from the image's longer side, so a landscape image uses the horizontal
        // scale.
        double scale = actualWidth >= actualHeight ? xscale : yscale;
        // Offsets centre the scaled image in the view; with matching fitted sizes both are zero.
        double x = (width - (actualWidth * scale)) / 2.0d;
        double y = (height - (actualHeight * scale)) / 2.0d;
        LogInstrumentation.d("imageViewProp", "cheight " + height);
        LogInstrumentation.d("imageViewProp", "cwidth " + width);
        LogInstrumentation.d("imageViewProp", "width scale" + xscale);
        LogInstrumentation.d("imageViewProp", "height scale" + yscale);
        LogInstrumentation.d("imageViewProp", "x" + x);
        LogInstrumentation.d("imageViewProp", "y" + y);
        LogInstrumentation.d("imageViewProp", "scale" + scale);
        // Each outer entry is its own list of hotspots; null lists at either level are skipped.
        if (this.this$1.val$hotSpots != null) {
            for (int k = 0; k < this.this$1.val$hotSpots.size(); k++) {
                int i;
                ArrayList<HotSpot> hotspots = (ArrayList) this.this$1.val$hotSpots.get(k);
                if (hotspots != null) {
                    // Coordinates are rewritten in place, so running this twice on the same list
                    // would scale them twice.
                    for (i = 0; i < hotspots.size(); i++) {
                        ((HotSpot) hotspots.get(i)).setX((float) ((((double) ((HotSpot) hotspots.get(i)).getX()) * xscale) + x));
                        ((HotSpot) hotspots.get(i)).setY((float) ((((double) ((HotSpot) hotspots.get(i)).getY()) * yscale) + y));
                    }
                }
            }
        }
        // Any earlier overlay is removed first so repeated image loads do not stack overlays in
        // the container.
        if (QuizView.getResultListener(this.this$1.this$0) != null) {
            this.this$1.val$container.removeView(QuizView.getResultListener(this.this$1.this$0));
            QuizView.setResultListener(this.this$1.this$0, null);
            LogInstrumentation.d("hotSpot", "view removed");
        }
        if (QuizView.getConsumptionHandler(this.this$1.this$0) != null) {
            QuizView.setConsumptionHandler(this.this$1.this$0, null);
        }
        LogInstrumentation.d("hotSpot", "view added");
        // The click handler is created before the overlay because the overlay's constructor
        // receives it.
        QuizView.setConsumptionHandler(this.this$1.this$0, new QuizView$29$1$1(this));
        QuizView.setResultListener(this.this$1.this$0, new HotSpotView(this.this$1.this$0.getContext(), this.this$1.val$hotSpots, true, QuizView.getConsumptionHandler(this.this$1.this$0)));
        if (this.this$1.val$container != null) {
            this.this$1.val$container.setClickable(true);
            // The overlay is sized to the fitted image area and centred, gravity 17 being
            // Gravity.CENTER, so it lies over the drawn image.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
            params.gravity = 17;
            QuizView.getResultListener(this.this$1.this$0).setBackgroundColor(this.this$1.this$0.getContext().getResources().getColor(ColorIds.hotSpotOverlay));
            // Partial transparency keeps the image visible beneath the coloured overlay.
            QuizView.getResultListener(this.this$1.this$0).setAlpha(0.4f);
            this.this$1.val$container.addView(QuizView.getResultListener(this.this$1.this$0), params);
            LogInstrumentation.d("hotspotclicked", "" + this.this$1.val$container.getChildCount());
        }
    }
}
