/*
 * Callback that receives the position of a clicked carousel image.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

public interface ImageClickListener {
    void onClick(int position);
}
