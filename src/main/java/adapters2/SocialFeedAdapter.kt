/*
 * Adapts a filtered social feed list to a RecyclerView, mapping each feed item's nugget type to a
 * numeric view type and then to a matching view holder. getItemViewType picks the type,
 * onCreateViewHolder builds the holder for that type, and onBindViewHolder fills it from the same
 * shifted index. When no filter is active, positions 0 and 1 are a header and a results-state row,
 * and later rows read the list at position minus 2. The header view is kept in a shared field, so
 * pauseHeader, resumeHeader and the delayed category render only act after the header holder has
 * been created.
 */
package adapters2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.SocialFeedItemBinding
import ui.holders.FooterViewHolder
import app.feed.holders.DeadlineFeedViewHolder
import app.feed.holders.IncidentFeedViewHolder
import app.feed.holders.NuggetViewHolder
import app.feed.holders.PlaceholderViewHolder
import app.feed.holders.StateViewHolder
import app.feed.holders.TaskFeedViewHolder
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.views.stories.views.SocialFeedListViewHolder
import com.renrirel.knownuggetssdk.views.superHome.SuperHomeHeaderView
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Builds on FeedAdapter's filtered list, listeners and layout ids; the header listener passed in
 * is kept as a property.
 */
class SocialFeedAdapter(context: Context?, private val headerFragmentListener: HeaderFragmentListener) : FeedAdapter(context) {

    /**
     * Cards are inflated from the layout id that ResourceIds2 supplies, and onCreateViewHolder
     * reads it back for task and deadline rows.
     */
    override fun getCardLayoutId(): Int {

        return ResourceIds2.feedCardLayout
    }

    /**
     * A null filtered list counts as empty, so the RecyclerView shows no rows instead of failing.
     */
    override fun getItemCount(): Int {
        return if (filteredFeedItems != null) {
            filteredFeedItems.size
        } else {
            0
        }
    }

    /**
     * The type codes chosen here must match the branches in onCreateViewHolder and
     * onBindViewHolder; a code with no create branch makes onCreateViewHolder throw.
     */
    override fun getItemViewType(position: Int): Int {

        if(position == 0 && !filterActive){
            return 14;
        }
        if(position == 1 && !filterActive){
            return 15;
        }
        // The footer test runs on the raw position before any shift. For example, with 10 items
        // and loadingFooter set, position 9 becomes type 9.
        if(position == filteredFeedItems.size-1 && loadingFooter){
            return 9;
        }

        // Without an active filter the first two rows are the header and the filter-results state
        var pos = position;
        // For example, position 5 with no filter reads the item at index 3, while an active filter
        // reads index 5 directly.
        if(!filterActive && position > 1){

            pos = position - 2;

        }
        // A feed entry without a nugget falls back to type 0, the plain text card.
        val nugget = (filteredFeedItems[pos] as Feed).nugget
            ?: return 0

        // Unknown nugget types also fall back to 0. All four incident variants share type 10, and
        // the two tasklist spellings share type 7.
        return when (nugget.type) {
            "text-only" -> 0
            "image-text" -> 1
            "audio-only" -> 2
            "image-audio" -> 3
            "video-only" -> 4
            "youtube" -> 5
            "playlist" -> 6
            "tasklist", "tasklist_shared" -> 7
            "quiz" -> 8
            "shared_task" -> 12
            "incident-text-only" -> 10
            "incident-audio-only" -> 10
            "incident-image-text" -> 10
            "incident-video-only" -> 10
            "banner-image" -> 13
            else -> 0
        }
    }

    /**
     * Does nothing until the header holder has been created and stored superHomeHeaderView.
     */
    fun pauseHeader(){
        if(superHomeHeaderView != null)
            superHomeHeaderView.onPause();
    }

    fun resumeHeader(){
        if(superHomeHeaderView != null)
            superHomeHeaderView.onResume();
    }

    /**
     * Posts to the main looper, so the render runs on the UI thread 5000 ms later. Each call posts
     * a separate callback.
     */
    fun scheduleCategoriesRender() {
        Handler(Looper.getMainLooper()).postDelayed(Runnable {

            renderCategoriesFor(this@SocialFeedAdapter)

        }, 5000L)
    }

    /**
     * Requires superHomeHeaderView to be set, since the log line dereferences it with !!; it is
     * only scheduled right after the header is created. If categoriesRenderer is null, nothing is
     * rendered.
     */
    private fun renderCategoriesFor(socialFeedAdapter: SocialFeedAdapter) {

        LogInstrumentation.e("CAT_INSTANCE",  "${socialFeedAdapter.superHomeHeaderView!!.kn_categories}")

        socialFeedAdapter.categoriesRenderer?.renderCategories(socialFeedAdapter.superHomeHeaderView.kn_categories)

    }

    /**
     * The index shift below must match the one in getItemViewType so that the bound item is the
     * one whose type was chosen.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        LogInstrumentation.d("bindViewHolder","POS $position SIZE${filteredFeedItems.size}")
        // When the last position is bound, the bottom listener is called for positions p-1, p-2, p
        // and p+1 in that order, and the bookmarks listener for p+1.
        if(position == filteredFeedItems.size-1){

            if(recyclerViewBottomListener != null)
                recyclerViewBottomListener!!.onBottomReached(position-1);

            if(recyclerViewBottomListener != null)
                recyclerViewBottomListener!!.onBottomReached(position-2);

            if(recyclerViewBottomListener != null)
                recyclerViewBottomListener!!.onBottomReached(position);

            if(recyclerViewBottomListener != null)
                recyclerViewBottomListener!!.onBottomReached(position+1);

            if(bookmarksBottomListener != null){
                bookmarksBottomListener!!.onBottomReached(position + 1);
            }
        }
        val viewType = holder.itemViewType;
        var pos = position;
        if(!filterActive && position > 1){

            pos = position - 2;

        }
        // Types 9 and 14 have no branch, so the footer and header holders are left as created.
        when (viewType) {
            0, 1, 2, 3,4,5 -> {
                (holder as SocialFeedListViewHolder).bind(filteredFeedItems[pos] as Feed)
            }
            6 -> {
                (holder as TaskFeedViewHolder).setNormalMode(true)
                holder.bind( filteredFeedItems[pos] as Feed, false)
            }
            7 -> {
                (holder as DeadlineFeedViewHolder).setNormalMode(true)
                holder.bind( filteredFeedItems[pos] as Feed, deadLineBuffer, false)
            }

            // A quiz row is bound as a regular card first; the poll view is then shown with the
            // shifted index.
            8 -> {
                (holder as SocialFeedListViewHolder).bind(filteredFeedItems[pos] as Feed)
                holder.showPollView(true,  filteredFeedItems[pos] as Feed, pos)
            }

            10 -> {
                (holder as IncidentFeedViewHolder).setCompactMode(isRecyclerViewFeedCompact)
                holder.bind(filteredFeedItems[pos] as Feed)
            }
            12 -> {
                (holder as NuggetViewHolder).bind(filteredFeedItems[pos] as Feed)
            }
            13 -> {
                (holder as SocialFeedListViewHolder).bind(filteredFeedItems[pos] as Feed)
            }
            // Only reached when no filter is active, since type 15 is only returned then.
            15 -> {
                val h = holder as StateViewHolder
                // A list of exactly 2 entries whose first classificationType is "TimeOut" shows
                // the error state, any other 2-entry list shows the empty state, and every other
                // size shows loaded.
                if(filteredFeedItems.size == 2 && (filteredFeedItems[0] as Feed).classificationType == "TimeOut"){
                    h.showError()
                }
                else if(filteredFeedItems.size == 2){
                    h.showEmpty(true)
                }else{
                    h.showLoaded()
                }
            }
        }
    }
    /**
     * The three layout ids are read once up front and used by the branches that inflate raw
     * layouts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val cardLayout = cardLayoutId
        val taskFeedLayout = taskLayoutId
        val frameTagImageFeedLayout = pinnedLayoutId
        // Types 0 to 5, 8 and 13 all build the same SocialFeedItemBinding holder; they differ only
        // in how they are bound. That holder needs a non-null listener because of the !!.
        when (viewType) {
            0 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)
            }
            1 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)
            }
            2 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)

            }
            3 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)

            }
            4 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)
            }
            5 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)
            }
            // The task and deadline holders both inflate the card layout.
            6 -> {
                val viewTaskList = inflater.inflate(cardLayout, parent, false)
                return TaskFeedViewHolder(viewTaskList, listener)
            }
            7 -> {
                val viewQuiz = inflater.inflate(cardLayout, parent, false)
                return DeadlineFeedViewHolder(viewQuiz, listener)
            }
            8 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)
            }

            9 -> {
                // The footer is inflated from taskLayoutId.
                val viewFooter = inflater.inflate(taskFeedLayout, parent, false)
                return FooterViewHolder(viewFooter)
            }
            10 -> {
                val framedTagImageFeedView = inflater.inflate(frameTagImageFeedLayout, parent, false)
                return IncidentFeedViewHolder(framedTagImageFeedView, isRecyclerViewFeed,  listener)
            }
            12 -> {
                val audioFeedView = inflater.inflate(audioLayoutId, parent, false)
                return NuggetViewHolder(audioFeedView, listener)
            }
            13 -> {
                val binding =
                    SocialFeedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

                return SocialFeedListViewHolder(parent.context, binding,  listener!!)

            }
            14 -> {
                // Stores the new header in the shared field before scheduling the category render,
                // which reads that field 5000 ms later.
                superHomeHeaderView = SuperHomeHeaderView(parent.context)
                scheduleCategoriesRender()
                return PlaceholderViewHolder(superHomeHeaderView)
            }
            15 -> {
                val v =
                    inflater.inflate(ResourceIds2.filterResultsLayout, parent, false)

                return StateViewHolder(v);
            }
            else -> throw RuntimeException("Invalid view type $viewType")
        }
    }

    /**
     * Lets the social card holder do its own teardown before the base class handles recycling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if(holder is SocialFeedListViewHolder){
            holder.onViewRecycled()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Declares no members.
     */
    interface HeaderFragmentListener{

    }
}
