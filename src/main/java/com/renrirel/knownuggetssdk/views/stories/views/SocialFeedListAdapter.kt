/*
 * Adapts a list of Feed items for a RecyclerView. Each row inflates a social feed item binding and
 * is bound by SocialFeedListViewHolder, and setUserFeedItem swaps in the whole list at once.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.view.LayoutInflater
import android.view.ViewGroup
import adapters2.FeedAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.SocialFeedItemBinding
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed

class SocialFeedListAdapter(private val itemClickListener: ItemClickListener) :
    RecyclerView.Adapter<SocialFeedListViewHolder>() {

    private var feedItems = ArrayList<Feed>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SocialFeedListViewHolder {
        val binding = SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Every holder gets its own item listener object, created here, which it passes on to the
        // feed details view at bind time.
        return SocialFeedListViewHolder(parent.context, binding, object : FeedAdapter.FeedItemListener {
            override fun onFeedItemClicked(feed: Feed, position: Int) {
                TODO("Not yet implemented")
            }

            override fun onMoreButtonClicked(feed: Feed, position: Int) {
                TODO("Not yet implemented")
            }

            override fun onLongClicked(feed: Feed, position: Int) {
                TODO("Not yet implemented")
            }

        })
    }

    override fun getItemCount() = feedItems.size

    override fun onBindViewHolder(holder: SocialFeedListViewHolder, position: Int) {
        val item = feedItems[position]
        holder.bind(item)
    }

    /**
     * Keeps the caller's list itself rather than a copy, then rebinds every row.
     */
    fun setUserFeedItem(feedList: ArrayList<Feed>) {
        this.feedItems = feedList
        notifyDataSetChanged()
    }

    interface ItemClickListener {
        fun onItemClickListener(position: Int)
    }
}
