/*
 * Shows the signed-in user's pinned nuggets as a horizontal feed read from Firebase Realtime
 * Database under the organization's "pinnedNuggets" node for the user. The view registers with
 * EventBus when it is built and unregisters on detach, where it also drops its value listener.
 * attachUserFeedListener watches the newest pinned entry to detect the empty case.
 * attachFeedListener pages in entries by widening a limitToLast query by ten per page, or
 * loadFilteredFeeds fetches them by RPC for a chosen category. refreshFeedView sorts the inherited
 * feedItems newest-pinned first and hands them to the adapter. Clicks open the nugget in a screen
 * chosen by its type and a stored preference.
 */
package com.renrirel.knownuggetssdk.views.pinnedNuggets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.bus.events.FilterOnAfterTextChangeEvent
import com.renrirel.knownuggetssdk.customViews.CustomLayoutManager
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.NuggetNavigator
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.categories.KNCategoriesRPCHelper
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeed
import com.renrirel.knownuggetssdk.views.pinnedView.NewPinnedFeedAdapter
import com.renrirel.knownuggetssdk.views.pinnedView.PinnedFeedAdapter
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import adapters2.FeedAdapter
import app.video.FeedState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections
import java.util.Date

class PinnedNuggetsView : RecyclerViewFeed {
    /**
     * This query and userFeedValueEventListener form a pair. They are kept so
     * removeUserFeedListeners can detach exactly the listener attachUserFeedListener added.
     */
    var userFeedAvailableQuery: Query? = null
    var userFeedValueEventListener: ValueEventListener? = null
    /**
     * Replaced on every attachFeedListener call. It carries the inherited feedListener as a child
     * listener.
     */
    var userFeedQuery: Query? = null
    var autoScrollRecyclerViewHelper: FeedState? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // greenrobot EventBus throws if the same subscriber is registered twice, hence the check.
        // The @Subscribe method below gives it a subscriber method to find.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        // Removing the value listener stops Firebase callbacks from updating this view after it
        // has left the window.
        removeUserFeedListeners()
    }

    /**
     * Detaches only when both the query and the listener are set. Nulling both afterwards makes a
     * repeat call do nothing.
     */
    private fun removeUserFeedListeners() {
        userFeedAvailableQuery?.let { query ->
            userFeedValueEventListener?.let { listener ->
                query.removeEventListener(listener)
            }
        }
        userFeedAvailableQuery = null
        userFeedValueEventListener = null
    }

    fun onPauseView() {
    }

    fun onResumeView() {
    }

    override fun scheduleTimeout() {
        updateViewState(false, false, false, true)
    }

    /**
     * Hides only the retry button, progress bar, status text and search input. The list and header
     * keep their visibility.
     */
    override fun showEmptyState() {
        retryButton.visibility = View.GONE
        progressBar.visibility = View.GONE
        statusText.visibility = View.GONE
        searchInput.visibility = View.GONE
    }

    override fun attachUserFeedListener() {
        var organization = DataUtils.getOrganization(context)
        // Ordering by pinnedAt with startAt(10000.0) keeps only children whose pinnedAt sorts at
        // or above 10000.0. Children with no pinnedAt sort as null and fall before that start.
        // limitToLast(1) then keeps just the highest one.
        userFeedAvailableQuery = Helper.clientOrgRef(context).child(organization)
            .child("pinnedNuggets").child(Helper.getUserUid()).orderByChild("pinnedAt").startAt(10000.0).limitToLast(1)
        userFeedValueEventListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // Removes itself on cancellation, but the fields still reference the query and
                // listener until removeUserFeedListeners runs.
                userFeedAvailableQuery?.removeEventListener(this)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A null value means no entry matched. The view reports it as loaded, resets the
                // feed state and shows the empty layout.
                if (dataSnapshot.value == null) {
                    interactionListener?.nuggetLoaded()
                    initialLoadState = 0
                    resetFeedState()
                    updateViewState(false, true, false, false)
                    return
                }

                // With limitToLast(1) there is at most one child. Only map-valued children are
                // parsed. A FeedItemModel with a null createdAt throws on the !! and falls into
                // the catch.
                for (snapshot in dataSnapshot.children) {
                    try {
                        snapshot?.let {
                            it.value?.let { data ->
                                if (data.javaClass == HashMap::class.java) {
                                    it.getValue(FeedItemModel::class.java)?.let { feedItem ->
                                        lastCreatedAt = feedItem.createdAt!!
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Entries that cannot be parsed are skipped
                    }
                }
            }
        }

        // The listener is added only after both fields are set, so a later detach can always
        // remove it. Firebase calls it once with the current data and again on each change.
        userFeedAvailableQuery?.addValueEventListener(userFeedValueEventListener!!)
    }

    override fun setupAdapter() {
        adapter = if (isPinnedView)
            NewPinnedFeedAdapter(context, true)
        else
            PinnedFeedAdapter(context, true)

        // Built here because it needs the recyclerView and feedItems that exist by this point.
        autoScrollRecyclerViewHelper = FeedState(feedItems, recyclerView, context)

        recyclerView.layoutManager = object : CustomLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                feedItems.size
            }
        }
        recyclerView.adapter = adapter

        adapter.setOnBottomReachedListener(object : OnBottomReachedListener {
            override fun onBottomReached(position: Int) {
                // Because position is either 0 or nonzero, this passes whenever position equals
                // feedItems.size. For example, with 10 items, reaching position 10 sets page to 2.
                if ((position % 10 == 0 || position != 0) && position == feedItems.size) {
                    page += 1
                    // Only the unfiltered feed re-queries Firebase, with limitToLast(page * 10),
                    // so 20 on page 2. For a filtered category, only the page number grows.
                    if (selectedCategoryId.isEmpty() || selectedCategoryId.equals("all", ignoreCase = true)) {
                        attachFeedListener()
                    }
                }
            }
        })

        adapter.setListener(object : FeedAdapter.FeedItemListener {
            override fun onFeedItemClicked(feed: Feed, position: Int) {
                val nugget = feed.nugget
                LogInstrumentation.d("SelectedNuggetId", "" + nugget?.key)
                // The null check comes after the log line, so a missing nugget is still logged as
                // "null" before the click is ignored.
                if (nugget == null) return

                Helper.recordNuggetOpenEvent(context, feed.nugget.key, "FeedView")

                val bundle = Bundle()
                bundle.putString("id", feed.nugget.key)
                bundle.putString("name", feed.nugget.name)
                bundle.putString("nugget_type", nugget.type)
                bundle.putString("classification_type", nugget.classificationType)
                // The analytics bundle is separate from stringBundle, which carries the nugget to
                // the screen being opened.
                bundle.putString("category", "v2_sh_pinned_opened")
                AnalyticsHelper.logSelectContent(context, bundle)

                val stringBundle = Bundle()
                stringBundle.putSerializable("nugget", feed.nugget)
                stringBundle.putSerializable("author", feed.author)
                stringBundle.putBoolean("isFav", feed.isBookmarked)
                stringBundle.putBoolean("isLiked", feed.isLiked)
                stringBundle.putBoolean("isFromFeed", true)
                stringBundle.putString("classificationType", "general")
                stringBundle.putBoolean("shouldShowMicroNot", true)
                stringBundle.putBoolean("isConsumed", feed.isRead)

                if (feed.nugget != null) {
                    // Copies feed-level timestamps onto the nugget object so they travel with it.
                    nugget.feedCreatedAt = feed.createdAt
                    nugget.feedAgreedAt = feed.feedAgreedAt
                    nugget.feedConsumedAt = feed.consumedAt

                    // Quiz and task-list nuggets open only when an interactionListener is set.
                    // They go through openNuggetActivity, where classificationType is overwritten
                    // with the raw classification instead of "general".
                    if (nugget.type == "quiz" || nugget.type == "tasklist" || nugget.type == "tasklist_shared") {
                        interactionListener?.let {
                            stringBundle.putSerializable("nugget", feed.nugget)
                            stringBundle.putSerializable("author", feed.author)
                            stringBundle.putBoolean("isFav", feed.isBookmarked)
                            stringBundle.putBoolean("isLiked", feed.isLiked)
                            stringBundle.putBoolean("isFromFeed", true)
                            stringBundle.putString("classificationType", classification)
                            stringBundle.putBoolean("shouldShowMicroNot", true)
                            stringBundle.putBoolean("isConsumed", feed.isRead)
                            openNuggetActivity(stringBundle)
                        }
                    } else {
                        // Other types use the classification, or "general" when it is null or
                        // empty.
                        stringBundle.putString(
                            "classificationType",
                            if (!classification.isNullOrEmpty()) classification else "general"
                        )

                        // When the "kn_social_feed" preference in the "Knownuggets" store is true,
                        // the whole Feed goes to SocialFeedDetailActivity and stringBundle is not
                        // used.
                        if (PrefsStore.getBooleanPref(context, "Knownuggets", "kn_social_feed", false)) {
                            val intent = Intent(context, SocialFeedDetailActivity::class.java)
                            intent.putExtra("feed", feed)
                            intent.putExtra("fromComment", false)
                            context.startActivity(intent)
                        } else
                            NuggetNavigator.openNugget(context, feed.nugget!!.type, stringBundle)
                    }
                }
            }

            override fun onLongClicked(feed: Feed, position: Int) {
            }

            override fun onMoreButtonClicked(feed: Feed, position: Int) {
                showFeedOptions(feed, position)
            }
        })
    }

    /**
     * Does nothing unless a user and a user id are available.
     */
    override fun attachFeedListener() {
        var organization = DataUtils.getOrganization(context)
        Helper.getUser(context)?.let {
            Helper.getUserUid(context)?.let { userId ->
                feedListener?.let { listener -> userFeedQuery?.removeEventListener(listener) }
                // The old child listener is removed before the query is rebuilt, so at most one
                // query carries feedListener. Firebase replays every existing child to a newly
                // attached child listener. For page 3, the 30 highest pinnedAt entries are
                // delivered again.
                userFeedQuery = Helper.clientOrgRef(context).child(organization)
                    .child("pinnedNuggets").child(Helper.getUserUid()).orderByChild("pinnedAt").startAt(10000.0)
                    .limitToLast(page * 10)
                // The loading footer is shown only for pages after the first, since page 1 is the
                // initial load.
                if (page > 1) showLoadingFooter()
                feedListener?.let { listener -> userFeedQuery?.addChildEventListener(listener) }
            }
        }
    }

    fun loadFilteredFeeds() {
        val categoriesRPCHelper = KNCategoriesRPCHelper()
        // Asks for the current classification and selectedCategoryId through the categories RPC.
        // Each FeedItemModel received goes to the inherited loadNugget. A cancelled request only
        // hides the header.
        categoriesRPCHelper.feedFilterRPC(context, classification, 0, true,
            selectedCategoryId, object : KNCategoriesRPCHelper.FilterDataListener {
                override fun onFilterDataReceived(filteredMap: FeedItemModel) {
                    loadNugget(filteredMap)
                }

                override fun onFilteredDataCancelled() {
                    setFeedNoPinnedAnnouncement()
                }
            })
    }

    /**
     * Clears both item lists and the adapter, and resets page to 1 so the next Firebase query
     * starts at limitToLast(10).
     */
    override fun resetFeedsForCategory() {
        feedItems.clear()
        queuedItems.clear()
        adapter.clearFeedListItems()
        adapter.notifyDataSetChanged()
        page = 1
    }

    fun callCategoriesSearch(categorySelected: String) {
        selectedCategoryId = categorySelected
        resetFeedsForCategory()

        // Only "all", in any case, uses the Firebase listener. An empty id goes to the RPC path
        // here, while onBottomReached treats an empty id like "all".
        if (selectedCategoryId.equals("all", ignoreCase = true)) {
            attachFeedListener()
        } else {
            loadFilteredFeeds()
        }
    }

    override fun refreshFeedView() {
        retryLayout?.visibility = View.GONE
        updateViewState(false, false, false, true)
        // With no items, the pinned-view variant hides its whole header. The return leaves the
        // method early.
        if (feedItems.isEmpty()) {
            showEmptyFeed()
            if (isPinnedView) {
                headerLayout?.let {
                    headerLayout.visibility = View.GONE
                    return
                }
            }
        } else {
            if (isPinnedView) {
                headerLayout?.let {
                    headerLayout.visibility = View.VISIBLE
                    titleText?.visibility = View.VISIBLE
                }
            }
            showFeedList()
            // Sorting happens before setFeeds, so the adapter always receives the
            // newest-pinned-first order.
            adapter?.let { feedAdapter ->
                Collections.sort<Feed>(feedItems) { feed1: Feed, feed2: Feed ->
                    compareByPinnedAt(
                        feed1,
                        feed2
                    )
                }
                feedAdapter.setFeeds(feedItems)
                // The to-do page flag is set only for the "tasklist" and "tasklist_shared"
                // classifications, ignoring case.
                if (classification.equals("tasklist", ignoreCase = true) || classification.equals("tasklist_shared", ignoreCase = true)) {
                    feedAdapter.setTodoPage(true)
                } else {
                    feedAdapter.setTodoPage(false)
                }
                feedAdapter.setDeadLineBuffer(deadlineBuffer)
                feedAdapter.notifyDataSetChanged()
                // Filtering runs after notifyDataSetChanged, on the freshly sorted list.
                refilterFeeds()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAfterTextChange(filterOnAfterTextChangeEvent: FilterOnAfterTextChangeEvent) {
        if ("feed" == filterOnAfterTextChangeEvent.pageType) {
        }
    }

    /**
     * Hides only the header. Any items already in the list stay as they are.
     */
    fun setFeedNoPinnedAnnouncement() {
        headerLayout?.visibility = View.GONE
    }

    companion object {
        /**
         * pinnedAt is wrapped as milliseconds in a Date, and B is compared to A, so the order is
         * descending. For example, pinnedAt values 100, 300 and 200 sort as 300, 200, 100.
         */
        private fun compareByPinnedAt(feed1: Feed, feed2: Feed): Int {
            val dateModifiedA = Date(feed1.pinnedAt)
            val dateModifiedB = Date(feed2.pinnedAt)
            return dateModifiedB.compareTo(dateModifiedA)
        }
    }
}
