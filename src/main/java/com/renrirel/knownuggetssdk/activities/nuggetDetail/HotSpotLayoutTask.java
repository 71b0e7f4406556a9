/*
 * Places a page's hot spots after its image has loaded, running on the UI thread through the image
 * view's post. It works out the area the image fills when fitted inside the view, then rescales
 * every hot spot from image pixels into that area. It then replaces the activity's single hot spot
 * overlay with a new one of exactly that size, centered in the page container. Clicks on the new
 * overlay go to a HotSpotClickListener that holds this task and reaches the activity through it.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.facebook.imagepipeline.image.CloseableImage;
import com.renrirel.knownuggetssdk.customViews.HotSpotView;
import com.renrirel.knownuggetssdk.modelClasses.HotSpot;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;

class HotSpotLayoutTask implements Runnable {

    /**
     * Package-visible so that HotSpotClickListener can reach the activity, overlay and player
     * through it.
     */
    final ImageLoadCallback loadCallback;
    private final CloseableImage actualImage;

    HotSpotLayoutTask(ImageLoadCallback imageLoadCallback, CloseableImage image) {
        this.loadCallback = imageLoadCallback;
        this.actualImage = image;
    }

    @Override
    public void run() {
        LogInstrumentation.d("imageViewProp", "height " + loadCallback.imageView.getHeight());
        LogInstrumentation.d("imageViewProp", "width " + loadCallback.imageView.getWidth());
        LogInstrumentation.d("imageViewProp", "Actual height " + actualImage.getHeight());
        LogInstrumentation.d("imageViewProp", "Actual width " + actualImage.getWidth());
        // All sizes are doubles, so a zero image dimension gives infinite or NaN ratios instead of
        // throwing. A view with no size yet (0 x 0) gives a 0 x 0 area.
        double height = loadCallback.imageView.getHeight();
        double width = loadCallback.imageView.getWidth();
        double aheight = actualImage.getHeight();
        double awidth = actualImage.getWidth();
        double aaspectRatio = aheight / awidth;
        LogInstrumentation.d("imageViewProp", "aspect ratio " + (float) aaspectRatio);
        double x = 0;
        double y = 0;
        double cwidth = width, cheight = height;
        double heightRatio = cheight / aheight;
        double widthRatio = cwidth / awidth;
        // Fits the image inside the view: if the width-scaled height fits, the height is scaled to
        // the view width; otherwise the width is scaled to the view height. For example, a
        // 1000x500 image in a 500x800 view gives a 500x250 area.
        if (widthRatio * aheight <= cheight) {
            cheight = widthRatio * aheight;
        } else {
            cwidth = heightRatio * awidth;
        }

        // Recomputed from the fitted area, both ratios equal the same scale, so the offsets come
        // out at about 0. In the 1000x500 into 500x800 case the scale is 0.5, x = (500 -
        // 1000*0.5)/2 = 0 and y = (250 - 500*0.5)/2 = 0. The overlay is centered by its CENTER
        // gravity below.
        widthRatio = cwidth / awidth;
        heightRatio = cheight / aheight;
        if(awidth>=aheight) {
            x = (cwidth - awidth * widthRatio) / 2;
            y = (cheight - aheight * widthRatio) / 2;
        }else{
            x = (cwidth - awidth * heightRatio) / 2;
            y = (cheight - aheight * heightRatio) / 2;
        }
        LogInstrumentation.d("imageViewProp", "cheight " + cheight);
        LogInstrumentation.d("imageViewProp", "cwidth " + cwidth);
        LogInstrumentation.d("imageViewProp", "width scale" + widthRatio);
        LogInstrumentation.d("imageViewProp", "height scale" + heightRatio);
        LogInstrumentation.d("imageViewProp", "x" + x);
        LogInstrumentation.d("imageViewProp", "y" + y);
        LogInstrumentation.d("imageViewProp", "scale" + (awidth>=aheight?widthRatio:heightRatio));

        // Coordinates are overwritten in place in the callback's lists, with x becoming
        // x*widthRatio + x offset. At scale 0.5, a hot spot at image pixel (600, 200) lands at
        // (300, 100). Every element of an inner list must be a HotSpot, which is what
        // buildHotSpots produces.
        if (loadCallback.hotSpots != null) {
            for (int i = 0; i < loadCallback.hotSpots.size(); i++) {
                ArrayList list = (ArrayList) loadCallback.hotSpots.get(i);
                if (list != null) {
                    for (int j = 0; j < list.size(); j++) {
                        ((HotSpot) list.get(j)).setX((float) ((((HotSpot) list.get(j)).getX()) * widthRatio + x));
                        ((HotSpot) list.get(j)).setY((float) ((((HotSpot) list.get(j)).y) * heightRatio + y));
                    }
                }

            }
        }

        // The activity holds one overlay and one listener at a time, so the previous ones are
        // dropped before new ones are made. The removal is done on this callback's container.
        if (VerticalNuggetActivity.hotSpotViewOf(loadCallback.activity) != null) {
            loadCallback.container.removeView(VerticalNuggetActivity.hotSpotViewOf(loadCallback.activity));
            VerticalNuggetActivity.setHotSpotView(loadCallback.activity, null);
            LogInstrumentation.d("hotSpot", "view removed");
        }

        if (VerticalNuggetActivity.hotSpotListenerOf(loadCallback.activity) != null) {
            VerticalNuggetActivity.setHotSpotListener(loadCallback.activity, null);
        }
        LogInstrumentation.d("hotSpot", "view added");

        // The listener must be stored first, because the HotSpotView construction below reads it
        // back through hotSpotListenerOf.
        VerticalNuggetActivity.setHotSpotListener(loadCallback.activity, new HotSpotClickListener(this));

        VerticalNuggetActivity.setHotSpotView(loadCallback.activity, new HotSpotView(loadCallback.activity, loadCallback.hotSpots, true, VerticalNuggetActivity.hotSpotListenerOf(loadCallback.activity)));
        if (loadCallback.container != null) {
            loadCallback.container.setClickable(true);
            // The overlay is sized to the fitted image area, truncated to whole pixels, so the
            // scaled hot spot coordinates line up with the drawn image. If the container is null,
            // the overlay is stored on the activity but never shown.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) cwidth, (int) cheight);
            params.gravity = Gravity.CENTER;
            loadCallback.container.addView(VerticalNuggetActivity.hotSpotViewOf(loadCallback.activity), params);
            LogInstrumentation.d("hotspotclicked", "" + loadCallback.container.getChildCount());

        }

    }
}
