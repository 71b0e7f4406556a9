/*
 * A ScrollView whose scrolling can be switched off. When it is disabled, it neither intercepts
 * child touches nor accepts the touch-down that starts a scroll. Other events still pass through.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class LockedScrollView(
    context: Context, attrs: AttributeSet?
) : ScrollView(context, attrs) {
    private var scrollingEnabled: Boolean = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When disabled, children keep every touch.
        return scrollingEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only the touch-down is gated. Without it this view does not start a scroll gesture.
        return if (ev.action == MotionEvent.ACTION_DOWN) {
            scrollingEnabled && super.onTouchEvent(ev)
        } else {
            super.onTouchEvent(ev)
        }

    }

    fun setScrollingEnabled(enabled: Boolean) {
        scrollingEnabled = enabled
    }
}
