/*
 * Binds one story entry to a card. When the entry has no nugget, it fetches one through
 * StoryDataHolder; otherwise it uses the stored nugget. boundKey records which entry the holder
 * shows now, so fetch results that arrive after recycling are dropped. Circular mode shows only
 * the name, on a consumed or pending background, while the other mode fills in the name and
 * author.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.databinding.StoryItemViewBinding
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder
import androidx.appcompat.content.res.AppCompatResources

class StoriesListViewHolder(
    val context: Context,
    private val viewStoryItemViewBinding: StoryItemViewBinding,
    val circular: Boolean
) : RecyclerView.ViewHolder(viewStoryItemViewBinding.root) {

    /**
     * Key of the entry last passed to bind, checked in the fetch callback.
     */
    private var boundKey: Any? = null

    /**
     * Passes the position captured at bind time to the listener.
     */
    private fun dispatchItemClick(
        itemClickListener: StoriesListAdapter.ItemClickListener,
        position: Int,
        view: View?
    ) {
        itemClickListener.onItemClickListener(position)
    }

    fun bind(
        storiesUserFeed: StoriesUserFeed,
        position: Int,
        itemClickListener: StoriesListAdapter.ItemClickListener
    ) {
        // Set before the fetch starts, so the callback compares against the latest binding.
        boundKey = storiesUserFeed.key
        if (storiesUserFeed.nuggetData == null) {
            StoryDataHolder.fetchStoryNugget(
                context,
                storiesUserFeed.key,
                object : StoryDataHolder.StoryNuggetListener {
                    override fun onFeedSuccess(storyNugget: StoryNugget?) {
                        // The callback may arrive after this holder has been recycled for another
                        // position, so the nugget is only bound if the holder still shows this entry.
                        if (boundKey == storiesUserFeed.key) bindNuggetData(storyNugget)
                    }

                    // Failures report the position captured at bind time, without checking
                    // boundKey.
                    override fun onFeedFailed() {
                        itemClickListener.onIncorrectData(position)
                    }
                })
        } else {
            bindNuggetData(storiesUserFeed.nuggetData)
        }
        // In non-circular mode the background is left as it is.
        if (storiesUserFeed.nuggetConsumed && circular) {
            viewStoryItemViewBinding.itemBackground.background =
                AppCompatResources.getDrawable(context, DrawableIds.storyConsumedBackground)
        } else if (circular) {
            viewStoryItemViewBinding.itemBackground.background =
                AppCompatResources.getDrawable(context, DrawableIds.storyPendingBackground)
        }

        viewStoryItemViewBinding.card.setOnClickListener {
            dispatchItemClick(itemClickListener, position, it)
        }

    }

    /**
     * A null nugget sets the text fields to null and gives the image loader a null URL; the
     * thumbnail URL is read from the map's "imageUrl" entry.
     */
    fun bindNuggetData(nuggetData: StoryNugget?) {
        if (circular) {
            viewStoryItemViewBinding.detailsLayout.visibility = View.GONE
            viewStoryItemViewBinding.nameText.visibility = View.VISIBLE
            viewStoryItemViewBinding.nameText.text = nuggetData?.name
        } else {
            viewStoryItemViewBinding.nameTextLarge.text = nuggetData?.name
            viewStoryItemViewBinding.authorText.text = nuggetData?.authorName
        }
        ImageLoaderUtils.loadImage(viewStoryItemViewBinding.thumbnail, nuggetData?.thumbnail?.get("imageUrl"))
    }
}
