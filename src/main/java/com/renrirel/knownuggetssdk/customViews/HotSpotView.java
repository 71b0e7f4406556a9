/*
 * Draws a set of polygons as an invisible path and reports whether a touch lands inside them.
 * onDraw rebuilds the path from the nested point lists and turns it into a hit region.
 * onTouchEvent tests each ACTION_DOWN against that region and tells the listener true or false, so
 * touch tests always use the shape from the most recent draw.
 */
package com.renrirel.knownuggetssdk.customViews;

import listeners.HotSpotListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.renrirel.knownuggetssdk.modelClasses.HotSpot;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;

public class HotSpotView extends View {

    private HotSpotListener listener;
    private boolean selectable;
    private Paint paint;
    private Path path;
    /**
     * Each element must be a list of HotSpot points forming one polygon; a null list draws nothing
     * and leaves an empty hit region.
     */
    private ArrayList hotSpots = new ArrayList();
    private Region hitRegion;
    private Canvas canvas;

    public HotSpotView(Context context, ArrayList hotSpots, boolean selectable, HotSpotListener listener) {
        super(context);
        this.hotSpots = hotSpots;
        this.selectable = selectable;
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        LogInstrumentation.d("hotspotview", "draw called");

        if (paint != null) {
            paint = null;
        }

        path = new Path();

        if (hotSpots != null) {
            for (int i = 0; i < hotSpots.size(); i++) {
                ArrayList hotSpotArrayList = (ArrayList) hotSpots.get(i);
                for (int j = 0; j < hotSpotArrayList.size(); j++) {
                    // The first point starts a new contour and the rest extend it; close() then
                    // joins the last point back to the first, so (0,0),(10,0),(0,10) gives a
                    // triangle.
                    if (j == 0) {

                        path.moveTo(((HotSpot) hotSpotArrayList.get(0)).getX(), ((HotSpot) hotSpotArrayList.get(0)).getY());
                    } else {
                        path.lineTo(((HotSpot) hotSpotArrayList.get(j)).getX(), ((HotSpot) hotSpotArrayList.get(j)).getY());
                    }

                    LogInstrumentation.d("imageViewProp", "scaled x " + ((HotSpot) hotSpotArrayList.get(j)).getX());
                    LogInstrumentation.d("imageViewProp", "scaled y " + ((HotSpot) hotSpotArrayList.get(j)).getY());
                }
                path.close();
            }
        }

        if (paint != null) {
            paint = null;
        }
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        // Alpha 0 makes the drawn path invisible; the path matters only as the source of
        // hitRegion.
        paint.setAlpha(0);
        this.canvas = canvas;
        canvas.drawPath(path, paint);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        hitRegion = new Region();
        // The clip region is the path's bounding box, 0,0 to 10,10 for the triangle above, so
        // hitRegion holds the filled area of the polygons.
        hitRegion.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final ArrayList points = new ArrayList();
        Point p = new Point();
        p.x = (int) event.getX();
        p.y = (int) event.getY();
        points.add(p);
        // Each touch event requests a redraw, which rebuilds the path and the hit region.
        invalidate();

        LogInstrumentation.d("hotspotview", "point: " + p);

        // Only ACTION_DOWN is tested; a press at (2,2) lies inside the triangle and reports true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (hitRegion.contains(p.x, p.y)) {
                LogInstrumentation.d("hotspotview", "Touch IN");
                //hit, use listener
                if (listener != null)
                    listener.onHotSpotClicked(true);

            } else {
                LogInstrumentation.d("hotspotview", "Touch OUT");
                if (listener != null)
                    listener.onHotSpotClicked(false);
            }
        }

        // Every event is consumed, including moves and releases that trigger no callback.
        return true;
    }
}
