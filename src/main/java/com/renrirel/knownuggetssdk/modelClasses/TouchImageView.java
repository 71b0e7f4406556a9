/*
 * Keeps one Matrix and a running scale that change together: pinches scale both through the
 * detector, and one-finger moves translate the matrix while the image is zoomed.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user can pinch to zoom (1x to 4x) and drag while zoomed. While zoomed in,
 * ExtendedViewPager lets it scroll before the pager turns the page.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type the view ignores setImageMatrix, so neither zoom nor pan
        // would show.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total scale to 1..4 and turns it back into a step: at scale 3
                // with a detector factor of 2, min(4, 6) gives 4, factor becomes 4/3, and scale
                // ends at 4.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                if (scale == 1f) {
                    // Back at 1x, the offsets from panning are cleared as well, so the image
                    // returns to where it started.
                    zoom.reset();
                }
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return isZoomed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isZoomed() && !scaleDetector.isInProgress()) {
            zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(zoom);
        }
        // Stored on every event, ACTION_DOWN included, so each move measures from the previous
        // event of the first pointer rather than from an older gesture.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
