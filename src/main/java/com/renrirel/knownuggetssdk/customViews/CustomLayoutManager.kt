/*
 * Linear layout manager whose smooth scrolls center the target item in the parent rather than just
 * bringing it into view, at a speed scaled by screen density. smoothScrollToPosition builds a new
 * scroller on each call, sets its target and starts it. The scroll direction comes from this
 * manager's orientation and reverseLayout.
 */
package com.renrirel.knownuggetssdk.customViews

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

open class CustomLayoutManager(
    val context: Context,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(
    context,
    orientation,
    reverseLayout
) {
    val MILLISECONDS_PER_INCH = 200f
    override fun smoothScrollToPosition(
        recyclerView: RecyclerView?,
        state: RecyclerView.State?,
        position: Int
    ) {
        val clickPosSmoothScroller =
            object : CenteredSmoothScroller(context) {
                override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                    return this@CustomLayoutManager.computeScrollVectorForPosition(
                        targetPosition
                    )
                }

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // Milliseconds per pixel: at 400 dpi this is 200 / 400 = 0.5 ms, so 1000 px
                    // takes about 500 ms; larger values scroll slower.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                }
            }

        clickPosSmoothScroller.setTargetPosition(position)
        // A failed start is printed and swallowed, so the list simply stays where it is.
        try {
            startSmoothScroll(clickPosSmoothScroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Scrolls so that the target view's center lines up with the parent's center.
    private abstract class CenteredSmoothScroller(context: Context?) :
        LinearSmoothScroller(context) {
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // Offset that moves the view's center onto the box's center, ignoring snapPreference.
            // For a box of 0..1000 and a view at 1200..1400, the result is 500 - 1300 = -800.
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }
    }
}
