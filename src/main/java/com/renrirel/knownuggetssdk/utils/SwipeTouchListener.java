/*
 * Turns touches on a view into swipe callbacks: onTouch feeds every event to a GestureDetector,
 * whose callback classifies each fling by its dominant axis, direction, distance and speed.
 * Subclasses must implement the left and right swipes, while top and bottom default to doing
 * nothing.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureCallback());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector consumed the event; because onDown returns true, a down
        // event counts as consumed and the rest of the gesture keeps arriving.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Empty by default; override it to react to vertical swipes.
     */
    public void onSwipeTop(){

    }
    public void onSwipeBottom(){

    }
    public abstract void onSwipeRight();
    public abstract void onSwipeLeft();

    private final class GestureCallback extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum travel in pixels along the dominant axis.
         */
        private static final int break_threshold = 100;
        /**
         * Minimum fling speed in pixels per second.
         */
        private static final int velocity_break_threshold = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector go on to report flings.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float distanceY = e2.getY() - e1.getY();
                float distanceX = e2.getX() - e1.getX();
                // Example: dx = 150 and dy = -40 makes the fling horizontal, and with speed above
                // 100 it calls onSwipeRight.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > break_threshold && Math.abs(velocityX) > velocity_break_threshold) {
                        if (distanceX > 0)
                            onSwipeRight();
                        else
                            onSwipeLeft();
                    }
                } else {
                    if (Math.abs(distanceY) > break_threshold && Math.abs(velocityY) > velocity_break_threshold) {
                        if (distanceY > 0)
                            onSwipeBottom();
                        else
                            onSwipeTop();
                    }
                }
                // Reports the fling as handled even when it falls below the thresholds and no
                // callback runs.
                return true;
            } catch (Exception exception) {
                // Any exception, such as one from a missing start event, is printed and the fling
                // is reported as unhandled.
                exception.printStackTrace();
            }
            return false;
        }
    }
}
