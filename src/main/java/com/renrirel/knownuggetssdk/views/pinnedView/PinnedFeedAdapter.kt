/*
 * Adapts a filtered feed list for a RecyclerView, picking a view type for each item from its
 * nugget type string and binding the matching holder in compact or expanded form. getItemCount,
 * getItemViewType and onBindViewHolder all index filteredFeedItems; the last two may shift the
 * position back by one to skip a leading header, and each decides this from different flags.
 * Binding the last position tells the bottom listeners that the end of the list was reached.
 * NewPinnedFeedAdapter extends this class and replaces its layout id, type mapping and binding.
 */
package com.renrirel.knownuggetssdk.views.pinnedView

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds2
import adapters2.FeedAdapter
import app.feed.holders.AlertFeedViewHolder
import app.feed.holders.DeadlineFeedViewHolder
import app.feed.holders.FeedCardHolder
import app.feed.holders.IncidentFeedViewHolder
import app.feed.holders.FeedRowHolder
import app.feed.holders.InfoFeedViewHolder
import app.feed.holders.TagFeedViewHolder
import app.feed.holders.TaskFeedViewHolder
import app.feed.holders.VideoFeedViewHolder
import app.feed.holders.YoutubeViewHolder

/**
 * Declared open so that subclasses such as NewPinnedFeedAdapter can extend it.
 */
open class PinnedFeedAdapter(context: Context, isPinnedView: Boolean) :
    FeedAdapter(context, isPinnedView) {

    /**
     * Holds the constructor's isPinnedView, set in init; when it is true, getItemViewType never
     * reserves position 0 for the header.
     */
    var mIsPinnedView = false

    init {
        this.mIsPinnedView = isPinnedView
    }

    /**
     * Returns ResourceIds2.pinnedFeedCard as the card layout id; the subclass substitutes its own.
     */
    override fun getCardLayoutId(): Int {
        return ResourceIds2.pinnedFeedCard
    }

    /**
     * Counts only the entries of filteredFeedItems, returning 0 when the list is null; no extra
     * row is added for a header or footer.
     */
    override fun getItemCount(): Int {
        return if (filteredFeedItems != null) {
            filteredFeedItems.size
        } else {
            0
        }
    }

    override fun getItemViewType(pos: Int): Int {
        // Type 9 marks the loading footer at the last position while loadingFooter is set.
        if (pos == filteredFeedItems.size.minus(1) && loadingFooter) {
            return 9
        } else {
            // position 0 is taken by the pinned nugget header when it is shown
            val newPost = if (!mIsPinnedView && inflatePinnedNuggetView && pos > 0) pos - 1 else pos
            // With mIsPinnedView false and inflatePinnedNuggetView true, position 0 is type 11 and
            // pos 5 reads filteredFeedItems[4].
            return if (!mIsPinnedView && inflatePinnedNuggetView && pos == 0) {
                11
            } else if (filteredFeedItems[newPost].nugget == null) {
                0
            } else {
                // Turns the nugget type string into a code; the incident variants share 10 and
                // both tasklist kinds share 7.
                when (filteredFeedItems[newPost].nugget?.type) {
                    "text-only" -> {
                        0
                    }
                    "image-text" -> {
                        1
                    }
                    "audio-only" -> {
                        2
                    }
                    "image-audio" -> {
                        3
                    }
                    "video-only" -> {
                        4
                    }
                    "youtube" -> {
                        5
                    }
                    "tasklist" -> {
                        7
                    }
                    "tasklist_shared" -> {
                        7
                    }
                    "quiz" -> {
                        8
                    }
                    "playlist" -> {
                        6
                    }
                    "incident-text-only" -> {
                        10
                    }
                    "incident-image-text" -> {
                        10
                    }
                    "incident-video-only" -> {
                        10
                    }
                    "incident-audio-only" -> {
                        10
                    }
                    else -> {
                        0
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        var newPos = pos
        // Each bind of the last position reports pos + 1 as the reached count to whichever bottom
        // listeners are set.
        if (pos == filteredFeedItems.size.minus(1)) {
            recyclerViewBottomListener?.onBottomReached(pos.plus(1))
            bookmarksBottomListener?.onBottomReached(pos.plus(1))
        }
        // Branches on the holder's view type; each cast assumes the holder was created for that
        // code.
        when (holder.itemViewType) {
            0 -> {
                // This shift uses isHidePinnedHeader, separate from the getItemViewType flags;
                // with the header not hidden, pos 2 binds item 1, and pos 0 always binds item 0.
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as TagFeedViewHolder).setCompact(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            1 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as InfoFeedViewHolder).setCompact(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            2 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as FeedCardHolder).setExpanded(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            3 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as FeedRowHolder).setExpanded(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            4 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as VideoFeedViewHolder).setCompact(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            5 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as YoutubeViewHolder).setCompact(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            6 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as TaskFeedViewHolder).setCompact(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            // Tasklist items get deadLineBuffer passed alongside the item.
            7 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as DeadlineFeedViewHolder).bind(
                    filteredFeedItems[newPos],
                    deadLineBuffer, false
                )
            }
            8 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as AlertFeedViewHolder).bind(
                    filteredFeedItems[newPos],
                    false
                )
            }
            // Incident items are bound with the item alone, with no mode setter and no extra
            // argument.
            10 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as IncidentFeedViewHolder).bind(
                    filteredFeedItems[newPos]
                )
            }
        }
    }
}
