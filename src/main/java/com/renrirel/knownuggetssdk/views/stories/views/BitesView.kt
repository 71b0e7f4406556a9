/*
 * Shows the story feed as a horizontal list. init reads the item size, circular mode and text
 * color from XML, installs the adapter and layout manager, then asks StoryDataHolder for the feed.
 * On success, StoryDataHolder.storiesFeedList goes to the adapter and to a new auto-scroll helper.
 * The layout manager calls that helper after every layout, and clicks and onResume pause or resume
 * it, but only when not circular. Removals from the shared list trigger a full adapter refresh.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RecyclerPanelBinding
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.StyleableAttrs
import com.renrirel.knownuggetssdk.customViews.CustomLayoutManager
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder

class BitesView : ConstraintLayout, StoriesListAdapter.ItemClickListener {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    var binding: RecyclerPanelBinding? = null
    /**
     * Stays null until the first successful feed load, so the layout and click paths that use it
     * do nothing before then.
     */
    var autoScrollRecyclerViewHelper: StoriesAutoScrollRecyclerViewHelper? = null
    var circular = false
    var itemHeight = 194f
    var itemWidth = 150f
    /**
     * Starts as a color resource id; init replaces it with a resolved color int, taken either from
     * XML or from that resource.
     */
    var itemTextColor = ColorIds.defaultItemTextColor

    fun init(context: Context, attrs: AttributeSet?) {
        binding = RecyclerPanelBinding.inflate(LayoutInflater.from(context), this, true)

        val a = context.obtainStyledAttributes(
            attrs,
            StyleableAttrs.bitesViewAttrs, 0, 0
        )
        try {
            // getDimension returns pixels; the fallbacks 194f and 150f are used as raw pixel
            // values when the attribute is absent.
            itemHeight = a.getDimension(StyleableAttrs.itemHeightAttr, 194f)
            itemWidth = a.getDimension(StyleableAttrs.itemWidthAttr, 150f)
            circular = a.getBoolean(StyleableAttrs.circularAttr, false)
            itemTextColor = a.getColor(StyleableAttrs.itemTextColorAttr, ContextCompat.getColor(context, ColorIds.defaultItemTextColor))

        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            a.recycle()
        }

        // The adapter must exist before the feed request, since onFeedSuccess casts the recycler's
        // adapter to StoriesListAdapter.
        setFeedAdapter()
        loadStoryFeed()
    }

    private fun loadStoryFeed() {
        StoryDataHolder.fetchStoryFeed(context, object : StoryDataHolder.StoriesFeedListener {
            override fun onFeedSuccess() {
                val adapter = binding?.recycler?.adapter as StoriesListAdapter
                adapter.setUserFeedItem(StoryDataHolder.storiesFeedList)
                autoScrollRecyclerViewHelper = StoriesAutoScrollRecyclerViewHelper(
                    StoryDataHolder.storiesFeedList,
                    binding?.recycler!!,
                    context
                )
            }

            override fun onFeedFailed() {
            }

        })
    }

    private fun setFeedAdapter() {
        binding?.recycler?.layoutManager =
            object : CustomLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
                override fun onLayoutCompleted(state: RecyclerView.State) {
                    super.onLayoutCompleted(state)
                    // Video handling runs only once the feed is non-empty and only in non-circular
                    // mode.
                    if (StoryDataHolder.storiesFeedList.size > 0 && !circular) {
                        autoScrollRecyclerViewHelper?.handleIfPositionIsVideo()
                    }
                }
            }

        binding?.recycler?.adapter = StoriesListAdapter(
            this,
            itemHeight,
            itemWidth,
            circular,
            itemTextColor
        )

        // The property holds a single listener, so SocialFeedView assigning it later replaces this
        // one.
        StoryDataHolder.storiesFeedChange =
            object : StoryDataHolder.StoriesFeedChange {
                override fun onFeedStoriesRemoved() {
                    binding?.recycler?.adapter?.notifyDataSetChanged()
                }
            }
    }


    override fun onItemClickListener(position: Int) {
        if (!circular) {
            autoScrollRecyclerViewHelper?.onPause()
        }
        val bundle = Bundle()
        bundle.putString("category", "v2_sh_bites_opened")
        AnalyticsHelper.logSelectContent(context, bundle)
        StoriesActivity.startStoriesActivity(context, position, false)
    }

    override fun onIncorrectData(position: Int) {
        // Out-of-range positions are ignored: for a list of 3, position 3 does nothing, while
        // position 1 removes that item, shifts the last one down and refreshes the whole list.
        if (position >= 0 && position < StoryDataHolder.storiesFeedList.size) {
            StoryDataHolder.storiesFeedList.removeAt(position)
            binding?.recycler?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Left for the host to call; besides resuming auto-scroll, it rebinds every item.
     */
    fun onResume() {
        if (!circular) {
            autoScrollRecyclerViewHelper?.onResume()
        }
        binding?.recycler?.adapter?.notifyDataSetChanged()
    }
}
