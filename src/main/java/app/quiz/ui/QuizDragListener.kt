/*
 * Handles the drop of a left-side match item onto a row of a match list. The dragged view arrives
 * as the event's local state, and its parent RecyclerView and tag give the source adapter and
 * position. The receiving view gives the target list, either through its resource id or through
 * its own parent and tag. The dragged model is marked answered and stored as the target's
 * sourceValue, and any model the target held before is reported through the source adapter. Both
 * adapters then redraw the changed row through updateListAt. Events other than a drop are accepted
 * and otherwise ignored.
 */
package app.quiz.ui

import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds

class QuizDragListener : View.OnDragListener {
    /**
     * Set on the first drop and not cleared afterwards. While it is false, every event handled
     * makes the dragged view visible.
     */
    private var dropped: Boolean = false

    override fun onDrag(v: View, event: DragEvent): Boolean {
        when (event.action) {
            DragEvent.ACTION_DROP -> {
                dropped = true
                val dragData = event.localState as View?

                var sourceRecycler: RecyclerView
                var draggedItemLocation = -1
                val targetRecycler: RecyclerView

                // v is the view receiving the drop, not the view being dragged.
                val draggedViewId = v.id
                val draggedTag = v.tag


                // A drop on a match list itself resolves that list and leaves draggedItemLocation
                // at -1. A drop on a row takes the row's parent and reads the single character
                // after the side letter, so tag "R2" gives 2.
                if (draggedViewId == ResourceIds.firstMatchList) {
                    targetRecycler =
                        v.rootView.findViewById<View>(ResourceIds.firstMatchList) as RecyclerView
                } else if (draggedViewId == ResourceIds.secondMatchList) {
                    targetRecycler =
                        v.rootView.findViewById<View>(ResourceIds.secondMatchList) as RecyclerView
                } else {
                    targetRecycler = v.parent as RecyclerView
                    val tag = v.tag as String
                    draggedItemLocation = tag.substring(1, 2).toInt()
                }

                // Drops onto left-side items are rejected
                if (draggedTag == null ||
                    (draggedTag as String).contains("L")
                ) {
                    return false
                }
                if (dragData != null) {
                    try {
                        // A failed cast or index below throws and lands in the catch, which prints
                        // the exception. The method then still returns true.
                        sourceRecycler = dragData.parent as RecyclerView
                        val sourceListAdapter =
                            sourceRecycler.adapter as DragNMatchAdapter?

                        val sourceTag = dragData.tag as String
                        val sourceLocation = sourceTag.substring(1, 2).toInt()
                        val sourceList = sourceListAdapter?.getItems()
                        val dragged = sourceList?.get(sourceLocation)
                        // An item that is already matched can't be dropped again
                        if (dragged != null) {
                            val isAlreadyAnswered = dragged.isAnswered
                            if (isAlreadyAnswered) {
                                return false
                            }
                            // The model object is the same one held in the source adapter's list,
                            // so setting isAnswered here hides that row's accent view when it is
                            // rebound.
                            dragged.isAnswered = true
                        }

                        val targetListAdapter =
                            targetRecycler.adapter as DragNMatchAdapter?
                        val targetList =
                            targetListAdapter?.getItems()
                        if (targetList !=
                            null
                        ) {
                            // Before being replaced, any model the target already held is reported
                            // through the source adapter's listener.
                            val target =
                                targetList[draggedItemLocation]
                            if (target != null) {
                                val targetOption = target.sourceValue
                                if (targetOption != null && sourceListAdapter != null) {
                                    sourceListAdapter.selectItem(targetOption.id)
                                }
                                target.sourceValue = dragged
                            }
                        }

                        // Both lists are getItems copies whose items were changed in place. Each
                        // adapter takes its copy back and redraws one row: a drag from "L0" onto
                        // "R2" redraws left row 0 and right row 2.
                        if (sourceList != null) {
                            sourceListAdapter!!.updateListAt(
                                sourceList,
                                sourceLocation
                            )
                        }
                        if (targetList != null) {
                            targetListAdapter!!.updateListAt(targetList, draggedItemLocation)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            else -> {}
        }

        // Runs for every event type, not only for drops.
        if (!dropped && event.localState != null) (event.localState as View).visibility =
            View.VISIBLE
        // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the drag's
        // later events.
        return true
    }
}
