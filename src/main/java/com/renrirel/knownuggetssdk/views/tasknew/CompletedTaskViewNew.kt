/*
 * Shows finished new-style tasks by specializing CompletedIssuesView with its own adapter,
 * classification and type strings, empty message and removal call. Each incoming batch of nuggets
 * is merged into the inherited completedNuggets list without duplicates. The whole list is then
 * given to the inherited adapter and redrawn. Sorting by creation time happens only for location
 * batches that arrive after the list already holds items.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import adapter.FeedAdapter
import android.content.Context
import android.util.AttributeSet
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.modelClasses.NuggetData
import com.renrirel.knownuggetssdk.views.task.CompletedIssuesView
import taskadapter.CompletedNewTaskAdapter
import java.util.Collections
import java.util.Date

class CompletedTaskViewNew : CompletedIssuesView {
    
    constructor(context: Context?) : super(context)
    
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * A new adapter instance is returned on each call.
     */
    override fun getAdapter(): FeedAdapter {
        return CompletedNewTaskAdapter()
    }

    override fun setMuteListener(issueId: String?) {
    }

    override fun getClassificationType(): String {
        return "tasks"
    }

    override fun getCompletedTaskType(): String {
        return "finishedNewTasks"
    }

    override fun setEmptyMessage() {
        emptyText?.text = context.getString(ResourceIds3.completed_tasks_empty)
    }

    /**
     * A null nuggetData throws here.
     */
    override fun removeCompletedTask(nuggetData: NuggetData?) {
        Helper.removeFinishedNewTaskFromCompletedList(context, nuggetData!!.getNugget())
    }

    override fun showNuggets(nuggetList: MutableList<NuggetData>?, isFromLocation: Boolean) {
        // A null or empty batch only triggers the empty state; completedNuggets is left as it was.
        if (nuggetList.isNullOrEmpty()) {
            showEmptyState()
        } else {
            if (isFromLocation) {
                // This branch is taken only when the list already has items; a first location
                // batch goes to the ?: branch below, which adds items without sorting. The run
                // block yields Unit, not null, so the fallback never also runs.
                completedNuggets?.takeIf { it.isNotEmpty() }?.run {
                    for (newNugget in nuggetList) {
                        // Items already present, judged by equals, are skipped, so a repeated
                        // batch adds nothing.
                        if (!completedNuggets.contains(newNugget)) {
                            completedNuggets.add(newNugget)
                        }
                    }
                    sortByCreatedAt(completedNuggets)
                } ?: run {
                    for (newNugget in nuggetList) {
                        if (!completedNuggets.contains(newNugget)) {
                            completedNuggets.add(newNugget)
                        }
                    }
                }
            } else {
                for (newNugget in nuggetList) {
                    if (!completedNuggets.contains(newNugget)) {
                        completedNuggets.add(newNugget)
                    }
                }
            }
            showRecycler()
            adapter?.let {
                // The adapter always receives the full accumulated list, not just the new batch.
                it.setItems(completedNuggets)
                it.notifyDataSetChanged()
            }
        }
    }

    override fun sortByCreatedAt(nuggetList: MutableList<NuggetData>?) {
        // o2 is compared to o1, so the newest comes first: feedCreatedAt 200 sorts before 100.
        Collections.sort(nuggetList) { o1, o2 -> Date(o2.nugget.feedCreatedAt).compareTo(Date(o1.nugget.feedCreatedAt)) }
    }
}
