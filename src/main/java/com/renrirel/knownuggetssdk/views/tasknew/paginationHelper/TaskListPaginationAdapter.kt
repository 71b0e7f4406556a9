/*
 * Binds a paged list of Feed items to rows inflated from the task list layout, each shown through
 * a DeadlineFeedViewHolder. Paging diffs items by nugget key, and every bound item gets the same
 * deadline buffer.
 */
package com.renrirel.knownuggetssdk.views.tasknew.paginationHelper

import android.view.LayoutInflater
import android.view.ViewGroup
import adapters2.FeedAdapter
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import app.feed.holders.DeadlineFeedViewHolder
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed

class TaskListPaginationAdapter (
    private val deadLineBuffer: Long
) : PagingDataAdapter<Feed, DeadlineFeedViewHolder>(feedComparator) {

    /**
     * The listener is read only when a holder is created, so set it before rows are inflated.
     * Holders made earlier keep the listener they received.
     */
    var itemListener: FeedAdapter.FeedItemListener? = null


    companion object {
        const val defaultSpan = 8
        /**
         * Two items are the same row when their nugget keys match. Their contents are then
         * compared with equals to decide whether to rebind.
         */
        private val feedComparator = object : DiffUtil.ItemCallback<Feed>() {
            override fun areItemsTheSame(oldItem: Feed, newItem: Feed) =
                oldItem.nugget.key == newItem.nugget.key

            override fun areContentsTheSame(oldItem: Feed, newItem: Feed) =
                oldItem == newItem
        }
    }

    override fun onBindViewHolder(holder: DeadlineFeedViewHolder, position: Int) {
        // A null item is skipped, and the holder keeps whatever it showed before.
        getItem(position)?.let {
            holder.bind(it, deadLineBuffer, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeadlineFeedViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                ResourceIds2.taskListItem,
                parent,
                false
        )
        return DeadlineFeedViewHolder(view, itemListener)
    }

}
