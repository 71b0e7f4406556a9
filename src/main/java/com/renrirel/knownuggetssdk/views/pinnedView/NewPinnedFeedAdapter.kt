/*
 * Maps each position of a filtered feed list to a numeric view type taken from the nugget's type
 * string, then binds the matching feed holder with pinned and normal mode switched on.
 * getItemViewType and onBindViewHolder both index filteredFeedItems, and both may subtract one
 * from the position to skip a leading header, though each tests its own flags before doing so.
 * Binding the last position notifies the bottom listeners with the count reached. Compared with
 * PinnedFeedAdapter, it adds the banner-image type 13 and supplies a different card layout id.
 */
package com.renrirel.knownuggetssdk.views.pinnedView

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds2
import app.feed.holders.AlertFeedViewHolder
import app.feed.holders.CompactFeedViewHolder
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
 * Inherits item count and the list, flags and listeners it reads from PinnedFeedAdapter and
 * FeedAdapter, and overrides only the layout id, the type mapping and the binding.
 */
class NewPinnedFeedAdapter(context: Context, isPinnedView: Boolean) :
    PinnedFeedAdapter(context, isPinnedView) {

    /**
     * Supplies ResourceIds2.newPinnedFeedCard as the card layout id, in place of the parent's
     * pinnedFeedCard.
     */
    override fun getCardLayoutId(): Int {
        return ResourceIds2.newPinnedFeedCard
    }

    override fun getItemViewType(pos: Int): Int {
        // The last position reports type 9 while loadingFooter is set, before any nugget is read,
        // so the footer row never reaches the mapping below.
        if (pos == filteredFeedItems.size.minus(1) && loadingFooter) {
            return 9
        }
        // position 0 is taken by the pinned nugget header when it is shown
        val newPos = if (!mIsPinnedView && inflatePinnedNuggetView && pos > 0) pos - 1 else pos
        // Example: outside pinned view with the header inflated, pos 0 gives type 11 and pos 3
        // reads filteredFeedItems[2]; in pinned view there is no shift and pos 3 reads index 3.
        return if (!mIsPinnedView && inflatePinnedNuggetView && pos == 0) {
            11
        } else if (filteredFeedItems[newPos].nugget == null) {
            0
        } else {
            when (filteredFeedItems[newPos].nugget?.type) {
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
                "playlist" -> {
                    // Playlists get type 6, which onBindViewHolder binds with TaskFeedViewHolder.
                    6
                }
                "tasklist" -> {
                    // Both tasklist kinds share type 7 and so the same DeadlineFeedViewHolder
                    // binding.
                    7
                }
                "tasklist_shared" -> {
                    7
                }
                "quiz" -> {
                    8
                }
                "incident-text-only" -> {
                    // All four incident variants collapse to type 10, which IncidentFeedViewHolder
                    // binds with the item alone.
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
                "banner-image" -> {
                    // Type 13 exists only in this subclass; the parent sends banner-image through
                    // its else branch to type 0.
                    13
                }
                else -> {
                    // Unknown type strings render as type 0 rather than failing.
                    0
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        var newPos = pos
        // Reaching the last position passes the item count (pos + 1) to both optional bottom
        // listeners; binding pos 19 of a 20-item list reports 20, and this repeats on every rebind
        // of that row.
        if (pos == filteredFeedItems.size.minus(1)) {
            recyclerViewBottomListener?.onBottomReached(pos.plus(1))
            bookmarksBottomListener?.onBottomReached(pos.plus(1))
        }
        // The holder's view type, not the item, picks the branch, so each cast relies on the
        // holder having been created for that type code.
        when (holder.itemViewType) {
            0 -> {
                // This shift tests isHidePinnedHeader, not the flags used in getItemViewType; with
                // the header not hidden, pos 4 binds item 3, while pos 0 always binds item 0.
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as TagFeedViewHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            1 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as InfoFeedViewHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            2 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as FeedCardHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            3 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as FeedRowHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            4 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as VideoFeedViewHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            5 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as YoutubeViewHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            6 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as TaskFeedViewHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            // Deadline holders get no mode flags; deadLineBuffer is passed along with the item.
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
                (holder as AlertFeedViewHolder).setNormalMode(true)
                holder.setPinnedMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
            // Incident items are bound with the item alone, with no mode setters and no extra
            // argument.
            10 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as IncidentFeedViewHolder).bind(
                    filteredFeedItems[newPos]
                )
            }
            // Banner images use the compact holder, yet still with pinned and normal mode set.
            13 -> {
                if (!isHidePinnedHeader && pos > 0) {
                    newPos -= 1
                }
                (holder as CompactFeedViewHolder).setPinnedMode(true)
                holder.setNormalMode(true)
                holder.bind(filteredFeedItems[newPos], false)
            }
        }
    }
}
