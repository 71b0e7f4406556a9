/*
 * A touch interceptor that only watches: every event goes to a GestureDetector, a completed tap
 * reports onClick for the row under the finger and a long press reports onLongClick, while the
 * RecyclerView keeps handling the events itself.
 */
package itemclick

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Turns taps and long presses on a RecyclerView's rows into clicks with the row's position. */
class RecyclerItemClickListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val clickListener: OnItemClickListener
) : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onClick(view: View, position: Int)
        fun onLongClick(view: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes gestureDetector.onTouchEvent return true on a tap's up event, which
        // is what triggers onClick below.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        override fun onLongPress(e: MotionEvent) {
            // A long press over empty space reports nothing.
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child))
        }
    })

    /**
     * Always returns false, so scrolling and the rows' own clicks keep working; the position can
     * be RecyclerView.NO_POSITION while the adapter is changing.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child))
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
