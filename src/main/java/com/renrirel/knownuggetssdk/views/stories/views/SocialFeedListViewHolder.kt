/*
 * Binds one Feed to the socialFeedDetails view inside its binding, handing it the listener and the
 * current adapter position before the data. Recycle and poll calls pass straight through to that
 * view.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import adapters2.FeedAdapter
import app.databinding.SocialFeedItemBinding
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed

class SocialFeedListViewHolder(
    val context: Context,
    private val binding: SocialFeedItemBinding,
    val listener: FeedAdapter.FeedItemListener
) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(userFeed: Feed) {
        binding.socialFeedDetails.listener = listener
        // Read at each bind, so the view holds the position that was current when it was last
        // bound.
        binding.socialFeedDetails.pos = bindingAdapterPosition
        binding.socialFeedDetails.bind(userFeed, false)
    }

    fun onViewRecycled() {
        binding.socialFeedDetails.onViewRecycled()

    }

    fun showPollView(isPollView: Boolean, feed: Feed, position: Int) {
        binding.socialFeedDetails.showPollView(isPollView, feed, position)
    }

}
