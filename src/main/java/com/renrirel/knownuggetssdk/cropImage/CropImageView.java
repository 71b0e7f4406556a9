/*
 * Extends the touchable image view, and for each of its touch, draw and layout hooks runs the base
 * step first, then walks a pending list. Raw touch events are all handed to one dispatch call with
 * the stored context.
 */
package com.renrirel.knownuggetssdk.cropImage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renrirel.knownuggetssdk.cropImage.overlay.CropCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class CropImageView extends TouchableImageView {

    /**
     * Raw list, so entries are plain Objects and are passed to dispatch as they are.
     */
    ArrayList pendingItems = new ArrayList<>();
    Context viewContext;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The pending list is expected to stay empty; reaching an entry fails.
    @Override
    protected void onTouchDown(float x, float y) {
        // The base step runs before the list walk, so base behaviour happens whatever the list
        // holds.
        super.onTouchDown(x, y);

        for (Iterator it = pendingItems.iterator(); it.hasNext(); ) {
            CropCallback.dispatch(it.next());
            throw null;
        }
    }

    @Override
    protected void onTouchMove(float x, float y, float scale) {
        super.onTouchMove(x, y, scale);

        for (Iterator it = pendingItems.iterator(); it.hasNext(); ) {
            CropCallback.dispatch(it.next());
            throw null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Iterator it = pendingItems.iterator(); it.hasNext(); ) {
            CropCallback.dispatch(it.next());
            throw null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // During layout the list is only walked while the shared crop state is non-null.
        if (CropStateHolder.getState() != null) {
            for (Iterator it = pendingItems.iterator(); it.hasNext(); ) {
                CropCallback.dispatch(it.next());
                throw null;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true tells Android this view consumed the event, so it gets the rest of the
        // gesture and parents do not see it. super.onTouchEvent is never called here.
        CropCallback.dispatch(viewContext);
        return true;
    }
}
