package nugget.ui.list;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Add this to RecyclerView to be notified of single taps on its items
 */
public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // The listener returns true on single tap up, so the detector reports only taps and not
        // scrolls, flings or long presses.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        /* find touched view */
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        /* check if touched view is in this RecyclerView and if gesture detector is happy with the touch event */
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The view is fetched before the detector runs, so the row is the one under the finger
            // when the tap ends.
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // Returning false never takes the gesture from the list, so scrolling and child clicks
        // still work.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}

    /**
     * Called with the tapped row view and the value rv.n0 gives for that view.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
