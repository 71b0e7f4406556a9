/*
 * Shows DayViewFeed rows in a RecyclerView and filters them by location. allFeeds holds every feed
 * added through setFeedList and is the only source the filter reads. filteredFeeds is what the
 * rows actually show and index into. getFilter copies allFeeds in performFiltering, which Android
 * runs on a worker thread, then replaces filteredFeeds in publishResults on the UI thread. The
 * ItemClickedListener goes into each row holder when it is created, and it also learns whether a
 * filter left any rows.
 */
package com.renrirel.knownuggetssdk.views.dayview

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.databinding.DetailLayoutBinding
import app.databinding.TextListItemBinderBinding

class DayViewAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Every feed ever added. It is locked on itself because performFiltering copies it from the
     * filter's worker thread.
     */
    private val allFeeds: ArrayList<DayViewFeed> = arrayListOf()
    /**
     * The rows currently shown. getItemCount and onBindViewHolder use this list, not allFeeds.
     */
    private var filteredFeeds: ArrayList<DayViewFeed> = arrayListOf()
    /**
     * Passed to each DayViewViewHolder when it is created, so setting it later does not reach
     * holders that already exist.
     */
    var itemClickedListener: ItemClickedListener? = null

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        // getItemViewType returns 2 for every position, so this branch builds the holder for every
        // row.
        return if (viewType == 2) {
            DayViewViewHolder(
                DetailLayoutBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ), parent.context, itemClickedListener
            )
        } else {
            DayVHeaderViewHolder(
                TextListItemBinderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ),
                parent.context
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DayViewViewHolder -> {
                val dayModel = filteredFeeds[position]
                holder.bind(dayModel)
            }
            is DayVHeaderViewHolder -> {
                val dayModel = filteredFeeds[position]
                holder.bind(dayModel)
            }
        }
    }


    override fun getItemCount(): Int {
        return filteredFeeds.size
    }

    /**
     * When a row is recycled, its holder's destroyHandler runs before the holder is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is DayViewViewHolder) {
            holder.destroyHandler()
        }
    }

    override fun getItemViewType(position: Int): Int {

        return 2
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setFeedList(dayViewFeedList: ArrayList<DayViewFeed>) {
        // Appends to both lists rather than replacing them, so passing the same feeds twice shows
        // them twice. Call clearFeedList first to start over.
        synchronized(allFeeds) { allFeeds.addAll(dayViewFeedList) }
        filteredFeeds.addAll(dayViewFeedList)
    }



    @SuppressLint("NotifyDataSetChanged")
    fun clearFeedList() {
        synchronized(allFeeds) { allFeeds.clear() }
        filteredFeeds.clear()
    }

    companion object {}

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(searchCharSequence: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                // Copies the list under the lock, so the loop works on a fixed snapshot while
                // setFeedList or clearFeedList may change allFeeds.
                val feeds = synchronized(allFeeds) { ArrayList(allFeeds) }
                // A null or empty query returns a snapshot of allFeeds as the result.
                if (searchCharSequence == null || searchCharSequence.isEmpty()) {
                    filterResults.values = feeds
                    filterResults.count = feeds.size
                } else {
                    val filteredList = arrayListOf<DayViewFeed>()
                    feeds.forEach {
                        // Keeps only feeds whose loc equals the query as a whole. For example, the
                        // query "Lab" keeps loc "Lab" but not "Lab 2" or "lab".
                        if (it.loc == searchCharSequence) {
                            filteredList.add(it)
                        }
                    }
                    filterResults.values = filteredList
                    filterResults.count = filteredList.size
                }

                return filterResults
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(
                searchCharSequence: CharSequence,
                filteredResults: FilterResults
            ) {
                // A zero count clears the rows and reports true to the listener. This happens when
                // nothing matched and also when allFeeds was empty.
                if (filteredResults.count > 0) {
                    filteredFeeds.clear()
                    filteredFeeds.addAll(filteredResults.values as ArrayList<DayViewFeed>)
                    notifyDataSetChanged()
                    itemClickedListener?.onFilterApplied(false)
                } else {
                    filteredFeeds.clear()
                    notifyDataSetChanged()
                    itemClickedListener?.onFilterApplied(true)
                }
            }
        }
    }

    /**
     * onFilterApplied receives true when the last filter left no rows.
     */
    interface ItemClickedListener {
        fun onItemClicked(dayView: DayViewFeed)
        fun onFilterApplied(isFilterEmpty: Boolean)
    }
}
