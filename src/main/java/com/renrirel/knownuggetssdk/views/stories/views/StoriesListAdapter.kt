/*
 * Shows a scrolling list of story entries. The adapter keeps the list given to setUserFeedItem and
 * sets each card's size and style once, when its holder is created. It then passes each entry to
 * StoriesListViewHolder.bind along with the click listener, which also receives reports of failed
 * fetches.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.StoryItemViewBinding
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed

/**
 * Sizes are applied in raw pixels via toInt, so fractional values are truncated; in circular mode
 * itemTextColor (a color value) colours the name.
 */
class StoriesListAdapter(
    private val itemClickListener: ItemClickListener,
    val itemHeight: Float,
    val itemWidth: Float,
    val circular: Boolean,
    val itemTextColor: Int
) : RecyclerView.Adapter<StoriesListViewHolder>() {

    /**
     * Replaced as a whole by setUserFeedItem, which keeps the caller's list object instead of
     * copying it, so later changes to that list appear only after another notify.
     */
    private var userFeedItems = ArrayList<StoriesUserFeed>()

    /**
     * Implemented by the host; the holder calls onIncorrectData when a nugget fetch for that
     * position fails.
     */
    interface ItemClickListener {
        fun onItemClickListener(position: Int)
        fun onIncorrectData(position: Int)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StoriesListViewHolder {
        val binding =
            StoryItemViewBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        val layoutParams = binding.card.layoutParams
        layoutParams.width = itemWidth.toInt()
        layoutParams.height = itemHeight.toInt()
        binding.card.layoutParams = layoutParams
        // The corner radius is half the width, so a square card becomes a circle; for example, 120
        // px wide gives radius 60. The 8 px padding is in raw pixels.
        if (circular) {
            binding.card.radius = itemWidth / 2
            binding.rlItem.setPadding(8, 8, 8, 8)
            binding.nameText.setTextColor(itemTextColor)
        }

        return StoriesListViewHolder(parent.context, binding, circular)
    }

    override fun onBindViewHolder(holder: StoriesListViewHolder, position: Int) {
        val item = userFeedItems[position]
        holder.bind(storiesUserFeed = item, position = position, itemClickListener = itemClickListener)
    }

    override fun getItemCount(): Int {
        return userFeedItems.size
    }

    fun setUserFeedItem(storiesUserFeedList: ArrayList<StoriesUserFeed>) {
        userFeedItems = storiesUserFeedList
        // No per-item changes are worked out, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
