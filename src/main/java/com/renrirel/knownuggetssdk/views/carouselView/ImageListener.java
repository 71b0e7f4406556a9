/*
 * Hooks for filling, downloading and rotating the image at a carousel position;
 * ImageCarouselWithEffect calls setImageForPosition for each image page it builds.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import android.widget.FrameLayout;
import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView, FrameLayout frameLayout);

    void downloadImage(int position, ImageView imageView);

    void rotateImage(int position, float angle, ImageView imageView);
}
