/*
 * Renders a feed list in a RecyclerView in which, while no filter is active, position 0 holds a
 * header view, position 1 holds a status row and feed items start at position 2. getItemViewType
 * turns each Feed's nugget type string into an integer view type. onCreateViewHolder inflates a
 * layout and builds the holder for that type, and onBindViewHolder casts the holder back and binds
 * the Feed found at the shifted index. Creating the header type builds a SuperHomeHeaderView,
 * keeps it in superHomeHeaderView and schedules a main-thread task that renders its categories
 * four seconds later. pauseHeader and resumeHeader forward lifecycle calls to that stored header.
 */
package adapters2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.views.superHome.SuperHomeHeaderView
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import ui.holders.FooterViewHolder

import app.feed.holders.AlertFeedViewHolder
import app.feed.holders.CompactFeedViewHolder
import app.feed.holders.DeadlineFeedViewHolder
import app.feed.holders.FeedCardHolder
import app.feed.holders.IncidentFeedViewHolder
import app.feed.holders.FeedRowHolder
import app.feed.holders.InfoFeedViewHolder
import app.feed.holders.NuggetViewHolder
import app.feed.holders.PlaceholderViewHolder
import app.feed.holders.StateViewHolder
import app.feed.holders.TagFeedViewHolder
import app.feed.holders.TaskFeedViewHolder
import app.feed.holders.VideoFeedViewHolder
import app.feed.holders.YoutubeViewHolder

/**
 * Fields used here but not declared here, such as filteredFeedItems, filterActive, loadingFooter
 * and listener, are inherited from FeedAdapter.
 */
class FeedHeaderAdapter(context: Context, private val headerListener: HeaderListener) : FeedAdapter(context) {

    interface HeaderListener {
    }


    override fun getItemCount(): Int {

        // A null list gives a count of zero, so nothing is created or bound.
        return if (filteredFeedItems != null) {
            filteredFeedItems.size
        } else {
            0
        }
    }
    override fun getItemViewType(position: Int): Int {

        // without an active filter the header and the pulse row take the first two positions
        if (position == 0 && !filterActive) {
            return 14
        }
        if (position == 1 && !filterActive) {
            return 15
        }

        // The footer check comes before the index shift and the nugget lookup, so the last
        // position shows the footer while loadingFooter is set, whatever its Feed holds.
        if (position == filteredFeedItems.size - 1 && loadingFooter ) {
            return 9
        }


        var feedPosition = position

        if (!filterActive) {
            if (position > 1) {
                // Removes the two leading slots, so position 5 reads filteredFeedItems[3]; with a
                // filter active, position and index are equal.
                feedPosition = feedPosition - 2
            }
        }
        val feed = filteredFeedItems[feedPosition] as Feed
        // A missing nugget or nugget type falls back to type 0, which is bound as a
        // TagFeedViewHolder.
        val nugget = feed.nugget ?: return 0
        val type = nugget.type ?: return 0;

        // Several incident variants share type 10 and both tasklist strings share 7; unknown
        // strings also map to 0.
        return when (type) {
            "text-only" -> 0
            "image-text" -> 1
            "audio-only" -> 2
            "image-audio" -> 3
            "video-only" -> 4
            "youtube" -> 5
            "playlist" -> 6
            "tasklist", "tasklist_shared" -> 7
            "quiz" -> 8
            "incident-text-only", "incident-video-only", "incident-audio-only", "incident-image-text" -> 10
            "shared_task" -> 12
            "banner-image" -> 13
            else -> 0
        }
    }

    override fun getCardLayoutId(): Int {
        // Most view types in onCreateViewHolder inflate this card layout.
        return ResourceIds2.feedCardLayout
    }

    fun pauseHeader() {
        // The safe call makes this a no-op until the header type has been created.
        superHomeHeaderView?.onPause()
    }

    fun resumeHeader() {
        superHomeHeaderView?.onResume()
    }

    fun scheduleCategoryRender() {
        // The callback runs on the main thread, where the header view can be touched.
        val handler = Handler(Looper.getMainLooper()) // main thread handler
        handler.postDelayed({

            // Runs 4000 ms after the header holder is created, by which time its categories can be
            // read.
            applyCategories(this@FeedHeaderAdapter)

        }, 4000) // 4 seconds = 4000 ms
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        LogInstrumentation.d("bindViewHolder", "POS " + position + " SIZE" + filteredFeedItems.size)

        // Binding the last position notifies the bottom listeners: the general listener gets
        // position-1, position-2, position and position+1 in that order, and the bookmarks
        // listener gets position+1.
        if (position == filteredFeedItems.size - 1) {

            if (recyclerViewBottomListener != null) {
                recyclerViewBottomListener.onBottomReached(position - 1)
                recyclerViewBottomListener.onBottomReached(position - 2)
                recyclerViewBottomListener.onBottomReached(position)
                recyclerViewBottomListener.onBottomReached(position + 1)

            }

            if (bookmarksBottomListener != null) {
                bookmarksBottomListener.onBottomReached(position + 1);
            }

        }

        var feedPosition = position
        // The holder's type was fixed when it was created, so each cast below matches the class
        // built for the same number in onCreateViewHolder.
        val viewType = holder.itemViewType
        // This shift must stay the same as the one in getItemViewType, or a holder would be bound
        // to a different Feed than the one its type was chosen from.
        if (!filterActive && position > 1) {
            feedPosition = feedPosition - 2
        }
        when (viewType) {
            0 -> {
                val textHolder = holder as TagFeedViewHolder
                textHolder.setNormalMode(true)
                textHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            1 -> {
                val imageHolder = holder as InfoFeedViewHolder
                imageHolder.setNormalMode(true)
                imageHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            4 -> {
                val vh = holder as VideoFeedViewHolder
                vh.setNormalMode(true)
                vh.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            2 -> {
                val feedCardHolder = holder as FeedCardHolder
                feedCardHolder.setNormalMode(true)
                feedCardHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            3 -> {
                val rowHolder = holder as FeedRowHolder
                rowHolder.setNormalMode(true)
                rowHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            5 -> {
                val youtubeViewHolder = holder as YoutubeViewHolder
                youtubeViewHolder.setNormalMode(true)
                youtubeViewHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }

            6 -> {
                val vhPlaylist = holder as TaskFeedViewHolder
                vhPlaylist.setNormalMode(true)
                vhPlaylist.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            7 -> {
                val deadlineFeedViewHolder = holder as DeadlineFeedViewHolder
                deadlineFeedViewHolder.setNormalMode(true)
                // Deadline cards also get deadLineBuffer along with the Feed.
                deadlineFeedViewHolder.bind(filteredFeedItems[feedPosition] as Feed,  deadLineBuffer, false)
                return
            }
            8 -> {
                val alertFeedViewHolder = holder as AlertFeedViewHolder
                alertFeedViewHolder.setNormalMode(true)
                alertFeedViewHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            15 -> {
                val stateViewHolder = holder as StateViewHolder
                // With exactly two items, the status row shows an error when the first item's
                // classificationType is "TimeOut" and shows empty otherwise; any other size shows
                // loaded.
                if (filteredFeedItems.size == 2 && (filteredFeedItems[0] as Feed).classificationType == "TimeOut") {
                    stateViewHolder.showError()
                } else if (filteredFeedItems.size == 2) {
                    stateViewHolder.showEmpty()
                } else {
                    stateViewHolder.showLoaded()
                }
                return
            }
            13 -> {
                val compactFeedViewHolder = holder as CompactFeedViewHolder
                compactFeedViewHolder.setNormalMode(true)
                compactFeedViewHolder.bind(filteredFeedItems[feedPosition] as Feed, false)
                return
            }
            10 -> {
                val incidentFeedViewHolder = holder as IncidentFeedViewHolder
                // Incident cards take the compact flag from isRecyclerViewFeedCompact instead of
                // being put in normal mode.
                incidentFeedViewHolder.setCompactMode(isRecyclerViewFeedCompact);
                incidentFeedViewHolder.bind(filteredFeedItems[feedPosition] as Feed)
                return
            }
            12 -> {
                val vhNugget = holder as NuggetViewHolder
                vhNugget.bind(filteredFeedItems[feedPosition] as Feed);
            }

        }


    }

    /**
     * Each view type number returned by getItemViewType needs a matching branch here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        // The three layout ids are resolved on every call, even though each branch uses at most
        // one of them.
        val cardLayoutId = getCardLayoutId();
        val taskLayoutId = getTaskLayoutId();
        val pinnedLayoutId = getPinnedLayoutId();
        // A type with no branch, such as 11, which getItemViewType never returns, reaches the else
        // branch and throws a RuntimeException.
        when (viewType) {
            0 -> {
                val view = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = TagFeedViewHolder(view, listener)
                return viewHolder
            }
            1 -> {
                val view = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = InfoFeedViewHolder(view, listener)
                return viewHolder
            }
            4 -> {
                val vv = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = VideoFeedViewHolder(vv, listener)
                return viewHolder
            }
            2 -> {
                val fh = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = FeedCardHolder(fh, listener)
                return viewHolder
            }
            3 -> {
                val rv = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = FeedRowHolder(rv, listener)
                return viewHolder
            }
            5 -> {
                val yv = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = YoutubeViewHolder(yv, listener)
                return viewHolder
            }

            6 -> {
                val vhPlaylist = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = TaskFeedViewHolder(vhPlaylist, listener)
                return viewHolder
            }
            7 -> {
                val They = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = DeadlineFeedViewHolder(They, listener)
                return viewHolder
            }
            8 -> {
                val vw = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = AlertFeedViewHolder(vw, listener)
                return viewHolder
            }
            15 -> {
                // The status row uses its own pulse layout and does not take the item listener.
                val view = inflater.inflate(ResourceIds2.feedPulseLayout, parent, false)
                viewHolder = StateViewHolder(view)
                return viewHolder
            }
            9 -> {
                // The loading footer reuses the task layout id.
                val view = inflater.inflate(taskLayoutId, parent, false)
                viewHolder = FooterViewHolder(view)
                return viewHolder
            }

            14 -> {
                // Each header creation replaces the stored view, so pauseHeader, resumeHeader and
                // applyCategories act on the newest header.
                superHomeHeaderView = SuperHomeHeaderView(parent.context);
                scheduleCategoryRender();
                // The header view is wrapped in a PlaceholderViewHolder; onBindViewHolder has no
                // branch for type 14, so binding leaves it unchanged.
                return PlaceholderViewHolder(superHomeHeaderView!!);
            }

            13 -> {
                val bannerImage = inflater.inflate(cardLayoutId, parent, false)
                viewHolder = CompactFeedViewHolder(bannerImage, listener)
                return viewHolder;
            }
            10 -> {
                val alertCardView = inflater.inflate(pinnedLayoutId, parent, false)
                // Incident holders are built from the pinned layout and also receive
                // isRecyclerViewFeed.
                viewHolder = IncidentFeedViewHolder(alertCardView, this.isRecyclerViewFeed, listener)
                return viewHolder
            }
            12 -> {
                // Shared tasks use the audio layout id.
                val sharedNugget = inflater.inflate(getAudioLayoutId(), parent, false)
                viewHolder = NuggetViewHolder(sharedNugget, listener)
                return viewHolder;

            }
            else -> throw RuntimeException("Invalid view type " + viewType)

        }


    }

    private fun applyCategories(adapter: FeedHeaderAdapter) {
        // Relies on superHomeHeaderView having been set in onCreateViewHolder before this call was
        // scheduled; the categories are logged, then handed to categoriesRenderer, and the render
        // step is skipped when the renderer is null.
        LogInstrumentation.e("CAT_INSTANCE", adapter.superHomeHeaderView!!.kn_categories.toString());
        adapter.categoriesRenderer?.renderCategories(adapter.superHomeHeaderView!!.kn_categories);
    }
}
