/*
 * Captures a finger signature: touch events become line segments drawn into an off-screen bitmap,
 * onDraw copies that bitmap to the screen, and getSignatureBitmap flattens it onto white for
 * export. onSizeChanged must run before any stroke lands, because it creates the bitmap and its
 * canvas; until then, moves are ignored. The empty flag is set by the first segment drawn and
 * reset by clearCanvas, so callers can refuse an unsigned pad.
 */
package com.renrirel.knownuggetssdk.views.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrirel.knownuggetssdk.views.signature.model.Point;

/**
 * A pad that the user signs on with a finger (written from its callers: SignatureActivity, the
 * signature dialogs of FormView and LeaveRequestDetailView). Strokes are drawn into a bitmap; a
 * faster stroke draws thinner, from the velocity between two points.
 */
public class SignatureView extends View {

    /**
     * Stroke width range in pixels: a slow stroke draws at MAX_WIDTH, speed subtracts from it, and
     * the width never goes below MIN_WIDTH.
     */
    private static final float MIN_WIDTH = 2f;
    private static final float MAX_WIDTH = 7f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Point lastPoint;
    private boolean empty = true;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap is made on each size change and the old one is copied into its top-left
        // corner, so strokes survive a resize; any part outside the new size is cut off.
        Bitmap old = bitmap;
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 pixel
        // even before layout.
        bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        if (old != null) {
            bitmapCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point(event.getX(), event.getY(), event.getEventTime());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the gesture, so a vertical stroke inside a
                // scrolling dialog draws instead of scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastPoint = point;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (lastPoint != null && bitmapCanvas != null) {
                    // Width falls linearly with speed: velocity 3 gives 7 - 3 = 4, and velocity 5
                    // or more gives the floor of 2. A NaN or infinite velocity draws at the
                    // widest.
                    float velocity = point.velocityFrom(lastPoint);
                    float width = Float.isNaN(velocity) || Float.isInfinite(velocity)
                            ? MAX_WIDTH : Math.max(MIN_WIDTH, MAX_WIDTH - velocity);
                    paint.setStrokeWidth(width);
                    bitmapCanvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
                    empty = false;
                    invalidate();
                }
                // Clearing lastPoint after ACTION_UP means a later move that arrives without its
                // own ACTION_DOWN draws nothing, instead of a line from the old stroke's end.
                lastPoint = event.getActionMasked() == MotionEvent.ACTION_UP ? null : point;
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    /** Wipes the pad. */
    public void clearCanvas() {
        if (bitmap != null) {
            // Erasing to transparent keeps the same bitmap and canvas in place; getSignatureBitmap
            // paints white under it later.
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        empty = true;
        invalidate();
    }

    /** True while nothing has been drawn since the pad was created or cleared. */
    public boolean isBitmapEmpty() {
        return empty;
    }

    /** The signature on a white background, the size of the pad. */
    public Bitmap getSignatureBitmap() {
        // Built fresh on each call at the view's current size, so the pad must be laid out first;
        // a pad of size 0 gives a 1x1 white bitmap.
        Bitmap result = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        return result;
    }
}
