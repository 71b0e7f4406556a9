/*
 * Point with public float fields, usable directly or through the getters; the constructor widens
 * its long arguments, exact only up to 2^24 (16777217 becomes 16777216).
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One corner of a hotspot polygon on an image, in image pixels until the screen maps it into view
 * space.
 */
public class HotSpot {

    public float x;
    public float y;

    public HotSpot(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
