/*
 * An empty abstract base class that has only a public no-argument constructor.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

public abstract class CarouselStateBase {
    public CarouselStateBase() {
    }
}
