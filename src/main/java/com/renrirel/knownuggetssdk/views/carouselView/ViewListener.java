/*
 * Supplies a whole page view for a carousel position; returning null makes the carousel throw.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import android.view.View;

public interface ViewListener {
    View setViewForPosition(int i);
}
