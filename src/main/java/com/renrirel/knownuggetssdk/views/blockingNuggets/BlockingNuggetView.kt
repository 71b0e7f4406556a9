/*
 * Shows a list of blocking nuggets that a BlockingNuggetFbHelper listener delivers, and opens them
 * for the user, starting with the first one automatically. Data flows from
 * listenForBlockingNuggets through onNuggetsReceived and loadUsersForNuggets, which filter and
 * normalize nuggets into feedWrapper and fetch their authors, then setUsersInFeedWrapper and
 * refreshFeedList, which pair nuggets with users by index, sort them and hand them to
 * setListInAdapter after a two-second debounce. A click on an item is routed by classification to
 * forms, SOP, quiz or tasklist, course, or generic nugget screens, and a NuggetView listener
 * forwards each detail response to the RoadBlockNuggetManager callback. The view assumes its
 * context is an Activity, because several paths cast it to finish the host or post to the UI
 * thread.
 */
package com.renrirel.knownuggetssdk.views.blockingNuggets

import bolts.Task
import CourseListEvents.CourseListCallbacks
import nuggetstatus.NuggetStatusApi
import app.forms.helper.FormViewHelper
import carddata.CardDataAccessor
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrirel.knownuggetssdk.DimenIds
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.activities.coursedetail.CourseDetailActivity
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse
import com.renrirel.knownuggetssdk.sdkhelper.RoadBlockNuggetManager
import com.renrirel.knownuggetssdk.utils.EntityValidators
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.utils.NuggetNavigator
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress
import com.renrirel.knownuggetssdk.views.nugget.NuggetView
import com.renrirel.knownuggetssdk.views.search.NewSearchAdapter
import java.util.Timer
import java.util.TimerTask

/**
 * Receives adapter clicks because setRecyclerView registers this view as the NewSearchAdapter
 * listener. The host context must be an Activity, or the casts in the timer tasks and in
 * setListInAdapter throw ClassCastException.
 */
class BlockingNuggetView : RelativeLayout, CourseListCallbacks.CourseClickCallback {

    private var recyclerView: RecyclerView? = null
    private var adapter: NewSearchAdapter? = null
    private var progressContainer: FrameLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Shared by onNuggetsReceived and refreshFeedList. Each of them cancels the previous timer
     * before scheduling, so only the most recently scheduled task can still run.
     */
    private var refreshTimer: Timer? = null
    /**
     * Keeps the automatic launch to once per view instance, so later refreshes and removals update
     * the list without reopening a nugget.
     */
    private var firstNuggetLaunched = false
    /**
     * Holds nuggets and users as parallel lists: the user at index i is treated as the author of
     * the nugget at index i.
     */
    private val feedWrapper = FeedWrapper()
    /**
     * Multiplied by 10 to give the listener limit. Nothing in this class changes it, so the limit
     * is 10.
     */
    private var pageNumber = 1

    /**
     * Every constructor ends in initView, so the listener starts as soon as the view is created.
     */
    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    /**
     * Runs on the UI thread from the refreshFeedList timer. It stops the pull-to-refresh spinner,
     * builds the adapter on the first call and swaps items on later calls. On the first non-empty
     * list it opens the top item.
     */
    fun setListInAdapter(feedListItems: List<FeedListItem>) {
        swipeRefreshLayout?.let {
            if (it.isRefreshing) it.isRefreshing = false
        }
        // An empty list closes the host Activity. The early return also guarantees that
        // feedListItems[0] below exists.
        if (feedListItems.isEmpty()) {
            (context as Activity).finish()
            return
        }
        if (adapter == null) {
            setRecyclerView(feedListItems)
        } else {
            adapter?.setFeedListItems(feedListItems)
            adapter?.notifyDataSetChanged()
            // After new data arrives, the list jumps back to the top, matching the newest-first
            // sort.
            recyclerView?.scrollToPosition(0)
        }
        hideLoading()
        // The flag is set before launching, so a re-entrant call during the launch cannot open the
        // first item a second time.
        if (!firstNuggetLaunched) {
            firstNuggetLaunched = true
            launchFirstNugget(feedListItems[0])
        }
    }

    fun hideLoading() {
        progressContainer?.visibility = GONE
    }

    /**
     * Removes the listener that initView registered, so that no callbacks reach a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        BlockingNuggetFbHelper.removeListenerForBlockingNugget()
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        // Because attachToRoot is true, the returned view is this layout itself, and bindViews
        // searches the inflated children inside it.
        val view = LayoutInflater.from(context).inflate(ResourceIds3.layout_blocking_nuggets, this, true)
        bindViews(view!!)
        listenForBlockingNuggets()
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(ResourceIds.rv_feed_blocking)
        progressContainer = view.findViewById(ResourceIds.flContainerLoaderSearch)
        swipeRefreshLayout = view.findViewById(ResourceIds.swipeRefreshBlocking)
        // A pull gesture clears the cached nuggets and registers the listener again.
        swipeRefreshLayout?.setOnRefreshListener { refreshFromPull(this) }
    }

    private fun listenForBlockingNuggets() {
        showLoading()
        // Shows the loader first. It is hidden again on an empty or null list, on failure, or when
        // setListInAdapter runs.
        BlockingNuggetFbHelper.setListenerForBlockingNugget(context, pageNumber * 10, object : BlockingNuggetFbHelper.BlockingNuggetsListener {
            override fun onBlockingNuggetDataReceived(nuggetList: ArrayList<Nugget>) {
                onNuggetsReceived(nuggetList)
            }

            // A removal arrives as a raw map whose "key" entry identifies the nugget to drop.
            override fun onBlockingNuggetRemoved(feedData: HashMap<String, Any>?) {
                removeBlockingNugget(feedData)
            }

            override fun onFailed() { }
        })
    }

    private fun showLoading() {
        progressContainer?.visibility = VISIBLE
    }

    /**
     * An empty list schedules the Activity to finish after two seconds and cancels any pending
     * list refresh. A null list schedules nothing. In both cases loadUsersForNuggets returns null
     * and hides the loader, so the continuation below is skipped.
     */
    private fun onNuggetsReceived(nuggets: ArrayList<Nugget>?) {
        if (nuggets?.isEmpty() == true) {
            refreshTimer?.cancel()
            refreshTimer = Timer()
            // Closes the host activity after two seconds when there is nothing to show
            refreshTimer?.schedule(object : TimerTask() {
                override fun run() {
                    (context as Activity).runOnUiThread {
                        if (nuggets?.isEmpty() == true) {
                            hideLoading()
                            (context as Activity).finish()
                        }
                    }
                }
            }, 2000L)
        }
        // A cancelled or faulted user fetch only hides the loader and leaves the current list
        // unchanged. A success stores the users and rebuilds the list.
        loadUsersForNuggets(nuggets)?.continueWith { f ->
            if (f.isCancelled || f.isFaulted) {
                hideLoading()
                f.error
            } else {
                setUsersInFeedWrapper(f.result)
            }
            null
        }
    }

    /**
     * Keeps nuggets that are complete or carry questions, normalizes form nuggets, and drops
     * duplicates by equality. It then replaces feedWrapper.nuggets and requests the authors in the
     * same order, so refreshFeedList can pair users with nuggets by index.
     */
    private fun loadUsersForNuggets(nuggets: List<Nugget>?): Task<List<User>>? {
        return if (!nuggets.isNullOrEmpty()) {
            val allNuggets = ArrayList<Nugget>()
            for (nugget in nuggets) {
                if (EntityValidators.isCompleteNugget(nugget) || nugget.questions.isNotEmpty()) {
                    // processNugget reads the organization from Helper.currentUser, so the user is
                    // loaded from shared preferences first if it is not cached.
                    if (Helper.currentUser == null) {
                        Helper.currentUser = Helper.getUserFromSharedPrefs(context)
                    }
                    processNugget(nugget)
                    // The duplicate check uses Nugget equality, so a repeated entry keeps only its
                    // first position.
                    if (!allNuggets.contains(nugget)) {
                        allNuggets.add(nugget)
                    }
                }
            }
            // refreshFeedList filters again with isCompleteNugget. A nugget admitted here only
            // because it has questions is shown only if it passes that check after processNugget.
            feedWrapper.nuggets = allNuggets
            val authors: ArrayList<String?> = ArrayList()
            for (nugget in allNuggets) authors.add(nugget.author)
            Helper.getUsers(context, authors) as Task<List<User>>
        } else {
            hideLoading()
            null
        }
    }

    /**
     * Matches nuggets with questions, or with a classificationType of "form" or "forms" in any
     * case, such as "Form". A null type or classificationType is left null, because the isEmpty
     * checks are true only for empty strings.
     */
    private fun processNugget(nugget: Nugget) {
        if (nugget.questions.isNotEmpty() || nugget.classificationType.equals("forms", true) || nugget.classificationType.equals("form", true)) {
            if (nugget.type?.isEmpty() == true) nugget.type = "forms"
            // The key is copied from the id, so removals and form lookups by key find form
            // nuggets.
            if (!nugget.id.isNullOrEmpty()) nugget.key = nugget.id
            if (nugget.classificationType?.isEmpty() == true) nugget.classificationType = "forms"
            nugget.organization = Helper.currentUser.organization
        }
    }

    /**
     * An empty or null user list only hides the loader, so the previously displayed list stays on
     * screen.
     */
    private fun setUsersInFeedWrapper(users: List<User>?) {
        if (!users.isNullOrEmpty()) {
            feedWrapper.users = users
            refreshFeedList()
        } else {
            hideLoading()
        }
    }

    /**
     * Ignores a null map and a missing or empty "key". Otherwise it drops the matching nugget
     * together with the user at the same index, then rebuilds the list.
     */
    private fun removeBlockingNugget(feedData: HashMap<String, Any>?) {
        feedData?.let {
            val nuggetKey = CardDataAccessor.getStringOrDefault(it, "key", "")
            if (nuggetKey.isNotEmpty()) {
                val nuggets = feedWrapper.nuggets
                // Users are dropped at the same positions so they stay paired with the nuggets.
                val users = feedWrapper.users
                // This must run before removeIf, because it reads the original indices. For
                // example, keys [a, b, c] with users [ua, ub, uc], removing b, give users [ua, uc]
                // and nuggets [a, c]. Indices beyond the users list are dropped.
                feedWrapper.users = nuggets.indices.filter { i -> nuggets[i].key != nuggetKey && i < users.size }.map { i -> users[i] }
                nuggets.removeIf { nugget -> nugget.key == nuggetKey }
                refreshFeedList()
            }
        }
    }

    private fun setRecyclerView(feedListItems: List<FeedListItem>) {
        // Search mode is switched on, and clicks are routed back to onItemClicked and
        // onLmsCourseClicked here.
        adapter = NewSearchAdapter().apply { setListener(this@BlockingNuggetView) }
        adapter?.setSearch(true)
        adapter?.setFeedListItems(feedListItems)
        adapter?.notifyDataSetChanged()
        val attrs = intArrayOf(android.R.attr.listDivider)
        val styledAttributes = this.context.obtainStyledAttributes(attrs)
        val drawable: Drawable? = styledAttributes.getDrawable(0)
        // Insets the theme's list divider horizontally by the 10dp dimension on both sides and by
        // a fixed pixel value at the top.
        val insetDivider = InsetDrawable(drawable, this.resources.getDimensionPixelSize(DimenIds.dimen_10dp), 18, this.resources.getDimensionPixelSize(DimenIds.dimen_10dp), 0)
        // The typed array is recycled once the drawable has been read. The divider keeps its own
        // drawable reference.
        styledAttributes.recycle()
        val dividerItemDecoration = DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL)
        dividerItemDecoration.setDrawable(insetDivider)
        recyclerView?.addItemDecoration(dividerItemDecoration)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Rebuilds the display list from feedWrapper, sorts it newest first and posts it to the
     * adapter after two seconds. The timer runs on a background thread, so the UI work is posted
     * with runOnUiThread.
     */
    private fun refreshFeedList() {
        val feedListItems: MutableList<FeedListItem> = ArrayList()
        for (i in feedWrapper.nuggets.indices) {
            val nugget = feedWrapper.nuggets[i]
            var user = User()
            // When fewer users than nuggets were loaded, the nugget gets an empty User instead of
            // throwing an index error.
            if (feedWrapper.users.size > i) user = feedWrapper.users[i]
            // Items are created as not bookmarked and not liked, which onItemClicked copies into
            // the bundle as isFav and isLiked.
            if (EntityValidators.isCompleteNugget(nugget)) feedListItems.add(FeedListItem(nugget, user, false, false, false, 0L))
        }
        sortFeedItems(feedListItems)
        refreshTimer?.cancel()
        refreshTimer = Timer()
        // Shows the list after two seconds; a newer update cancels this one
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread {
                    hideLoading()
                    setListInAdapter(feedListItems)
                }
            }
        }, 2000L)
    }

    /**
     * Sorts newest first by createdAt. A missing nugget or a zero timestamp sorts last, so
     * createdAt values [5, 0, 9] become [9, 5, 0]. The sort is stable, so ties keep their feed
     * order.
     */
    private fun sortFeedItems(feedListItems: MutableList<FeedListItem>?) {
        if (feedListItems != null && feedListItems.size > 1) {
            feedListItems.sortByDescending { listItem -> if (listItem.nugget != null && listItem.nugget.createdAt != 0L) listItem.nugget.createdAt else 0L }
        }
    }

    /**
     * Offline clicks only show a toast. Forms go through an availability check, and every other
     * classification goes to openNugget. Here the classification is compared case-sensitively with
     * "form" and "forms", unlike processNugget.
     */
    override fun onItemClicked(feedListItem: FeedListItem?, position: Int) {
        if (!NetworkUtils.isOnWifiOrMobile(context)) {
            showToast(context.getString(ResourceIds2.offline_studio))
            return
        }
        val myBundle = Bundle()
        // The !! throws if the adapter passes a null item.
        myBundle.putSerializable("nugget", feedListItem!!.nugget)
        myBundle.putSerializable("author", feedListItem.author)
        myBundle.putBoolean("isFav", feedListItem.isBookmarked)
        myBundle.putBoolean("isLiked", feedListItem.isLiked)
        myBundle.putString("classificationType", feedListItem.nugget.classificationType)

        if (feedListItem.nugget.classificationType == "form" || feedListItem.nugget.classificationType == "forms") {
            // If the form is marked available, it opens directly. Otherwise the form is fetched:
            // if found it opens, and if not the key is reported as consumed to
            // BlockingNuggetFbHelper and a toast is shown.
            NuggetStatusApi.isFormAvailable(context, feedListItem.nugget.key).continueWith { f ->
                if (f.result as Boolean) {
                    NuggetNavigator.openNugget(context, feedListItem!!.nugget.classificationType, myBundle)
                    // The response listener is registered after the nugget screen is requested,
                    // and it forwards survey results to the RoadBlockNuggetManager callback.
                    NuggetView.setNuggetDetailResponseListener { response -> forwardNuggetDetailResponse(response) }
                } else {
                    FormViewHelper.getForm(context, feedListItem!!.nugget.key).continueWith { ft ->
                        if (ft.result != null) {
                            NuggetNavigator.openNugget(context, feedListItem!!.nugget.classificationType, myBundle)
                            NuggetView.setNuggetDetailResponseListener { response -> forwardNuggetResponse(response) }
                        } else {
                            BlockingNuggetFbHelper.removeConsumedBlockingNuggets(context, feedListItem!!.nugget.key)
                            showToast(context.getString(ResourceIds2.content_not_available))
                        }
                        null
                    }
                }
                null
            }
        } else {
            openNugget(feedListItem.nugget, myBundle, feedListItem.author)
        }
    }

    /**
     * Long clicks and the more action do nothing in this view.
     */
    override fun onItemLongClicked(feedListItem: FeedListItem?, position: Int) {}
    override fun onMoreClicked(feedListItem: FeedListItem?, position: Int) {}

    /**
     * Each forward method hands the response to the RoadBlockNuggetManager callback and does
     * nothing when no callback is set. Separate methods exist per opening path, but each one makes
     * the same call.
     */
    private fun forwardNuggetDetailResponse(response: NuggetDetailResponse) {
        RoadBlockNuggetManager.getCallback()?.onSurveyResponse(response)
    }

    private fun forwardNuggetResponse(response: NuggetDetailResponse) {
        RoadBlockNuggetManager.getCallback()?.onSurveyResponse(response)
    }

    /**
     * Clears only the nugget list. The users are replaced on the next successful load, and
     * re-registering the listener shows the loader again.
     */
    private fun refreshFromPull(view: BlockingNuggetView?) {
        feedWrapper.nuggets?.clear()
        listenForBlockingNuggets()
    }

    /**
     * SOP nuggets open at once. Every other nugget first looks up its feed entry, copies its
     * agreed, created and consumed timestamps, and then branches. Quiz and tasklist types start
     * NuggetActivity with a new bundle, the "course" classification goes to openCourse, and
     * anything else opens through NuggetNavigator with the original bundle.
     */
    private fun openNugget(nugget: Nugget, myBundle: Bundle, user: User) {
        if (nugget.classificationType.equals("sop", true)) {
            myBundle.putBoolean("isFromFeed", true)
            myBundle.putString("classificationType", nugget.classificationType)
            myBundle.putBoolean("shouldShowMicroNot", true)
            // The SOP path navigates by nugget.type, while the forms path in onItemClicked
            // navigates by classificationType.
            NuggetNavigator.openNugget(context, nugget.type, myBundle)
            NuggetView.setNuggetDetailResponseListener { response -> forwardSopResponse(response) }
        } else {
            Helper.isNuggetPresentInFeed(context, nugget).continueWith { f ->
                if (f.result != null) {
                    val feedData = f.result
                    nugget.feedAgreedAt = feedData.agreedAt
                    nugget.feedCreatedAt = feedData.createdAt
                    nugget.feedConsumedAt = feedData.consumedAt
                }
                val isQuiz = nugget.type == "quiz"
                if (isQuiz || nugget.type == "tasklist" || nugget.type == "tasklist_shared") {
                    if (isQuiz && f.result != null) {
                        // A wrong-typed overrides map is caught and logged, so the quiz still
                        // opens with its own settings.
                        try {
                            val feedData1 = f.result
                            val attempted = feedData1.attempted
                            val overrides = feedData1.overrides
                            applyFeedOverrides(overrides as HashMap<String, Any>?, attempted, nugget)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    val extras = Bundle()
                    extras.putSerializable("nugget", nugget)
                    extras.putSerializable("author", user)
                    extras.putBoolean("isFav", false)
                    extras.putBoolean("isLiked", false)
                    extras.putBoolean("isFromFeed", true)
                    extras.putString("classificationType", nugget.classificationType)
                    extras.putBoolean("shouldShowMicroNot", true)
                    // isConsumed is set only when a feed entry exists. For example, consumedAt 0
                    // gives false, and without an entry the key is absent.
                    if (f.result != null) extras.putBoolean("isConsumed", (f.result as FeedItemData).consumedAt > 0)
                    val intent = Intent(context, NuggetActivity::class.java)
                    intent.putExtras(extras)
                    context.startActivity(intent)
                    NuggetView.setNuggetDetailResponseListener { response -> forwardSurveyResponse(response) }
                } else if (nugget.classificationType.equals("course", true)) {
                    openCourse(nugget.key)
                } else {
                    if (f.result != null) NuggetNavigator.copyFeedItemDataToNugget(f.result as FeedItemData, nugget)
                    myBundle.putBoolean("isFromFeed", true)
                    myBundle.putString("classificationType", nugget.classificationType)
                    myBundle.putBoolean("shouldShowMicroNot", true)
                    // In this branch isConsumed is always false, whatever the feed entry's
                    // consumedAt holds.
                    myBundle.putBoolean("isConsumed", false)
                    NuggetNavigator.openNugget(context, nugget.type, myBundle)
                    NuggetView.setNuggetDetailResponseListener { response -> forwardFeedSurveyResponse(response) }
                }
                null
            }
        }
    }

    private fun forwardSurveyResponse(response: NuggetDetailResponse) {
        RoadBlockNuggetManager.getCallback()?.onSurveyResponse(response)
    }

    private fun forwardSopResponse(response: NuggetDetailResponse) {
        RoadBlockNuggetManager.getCallback()?.onSurveyResponse(response)
    }

    private fun forwardFeedSurveyResponse(response: NuggetDetailResponse) {
        RoadBlockNuggetManager.getCallback()?.onSurveyResponse(response)
    }

    /**
     * Always copies attempted. An override is applied only when its key is present and its value
     * has the exact expected type. For example, {"attempts": 3L, "passMark": "70"} sets attempts
     * to 3 and leaves passMark unchanged, and an Integer value is ignored where a Long is
     * expected.
     */
    private fun applyFeedOverrides(overrides: HashMap<String, Any>?, attempted: Long, nugget: Nugget) {
        nugget.attempted = attempted
        if (overrides != null) {
            if (overrides.containsKey("attempts") && overrides["attempts"] is Long) {
                nugget.attempts = overrides["attempts"] as Long
            }
            if (overrides.containsKey("isTimer") && overrides["isTimer"] is Boolean) {
                nugget.setIsTimer(overrides["isTimer"] as Boolean)
            }
            if (overrides.containsKey("passMark") && overrides["passMark"] is Long) {
                nugget.passMark = overrides["passMark"] as Long
            }
            if (overrides.containsKey("showAnswer") && overrides["showAnswer"] is Boolean) {
                nugget.setShowAnswer(overrides["showAnswer"] as Boolean)
            }
            if (overrides.containsKey("deadline") && overrides["deadline"] is Long) {
                nugget.deadline = overrides["deadline"] as Long
            }
            if (overrides.containsKey("instruction") && overrides["instruction"] is String) {
                nugget.instruction = overrides["instruction"] as String
            }
        }
    }

    /**
     * Course lists classified as "courses" open the LMS course detail from the nugget's nuggetMap.
     * Every other classification is treated as a click at position 0, which includes the offline
     * check.
     */
    private fun launchFirstNugget(feedListItem: FeedListItem) {
        if (feedListItem.nugget.classificationType.equals("courses", true)) {
            // This shared static flag is set before each LMS launch, and this class only ever sets
            // it to true.
            isFromBlockingFeed = true
            // Only finished-course analytics are forwarded to the RoadBlockNuggetManager callback.
            // Success and failure are ignored.
            LMSCourseListView.launchCourseDetailView(context, feedListItem.nugget.nuggetMap!!, false, "", false, object : KnowNuggetsSDK.LMSCourseViewCallBack {
                override fun onLMSCourseSuccess() {}
                override fun onCourseFinishedAnalytics(lmsCourseAnalytics: LMSCourseAnalytics) {
                    RoadBlockNuggetManager.getCallback()?.onCourseFinishedAnalytics(lmsCourseAnalytics)
                }

                override fun onLMSCourseFailed() {}
            })
        } else {
            onItemClicked(feedListItem, 0)
        }
    }

    /**
     * This is the same LMS launch as in launchFirstNugget, triggered from the list. The !! throws
     * on a null map.
     */
    override fun onLmsCourseClicked(lmsData: HashMap<String, Any>?) {
        isFromBlockingFeed = true
        LMSCourseListView.launchCourseDetailView(context, lmsData!!, false, "", false, object : KnowNuggetsSDK.LMSCourseViewCallBack {
            override fun onLMSCourseSuccess() {}
            override fun onCourseFinishedAnalytics(lmsCourseAnalytics: LMSCourseAnalytics) {
                RoadBlockNuggetManager.getCallback()?.onCourseFinishedAnalytics(lmsCourseAnalytics)
            }

            override fun onLMSCourseFailed() {}
        })
    }

    /**
     * A null or empty key only shows a not-found toast. Otherwise the course is fetched from the
     * user's feed, and every branch hides the loader it showed. A cancelled or faulted fetch means
     * not found. A null result marks the key as consumed with BlockingNuggetFbHelper and shows a
     * not-available toast.
     */
    private fun openCourse(key: String?) {
        if (key?.isNotEmpty() == true) {
            showLoading()
            Helper.getCourseUnderUserFeedWithCancellationToken(context, key, "course", null, "myCourses").continueWith { f ->
                if (f.isCancelled) {
                    hideLoading()
                    showToast(context.getString(ResourceIds2.course_not_found))
                } else if (f.isFaulted) {
                    hideLoading()
                    showToast(context.getString(ResourceIds2.course_not_found))
                } else if (f.result != null) {
                    hideLoading()
                    launchCourses(f.result, "myCourses")
                } else {
                    hideLoading()
                    showToast(context.getString(ResourceIds2.content_not_available))
                    BlockingNuggetFbHelper.removeConsumedBlockingNuggets(context, key)
                }
                null
            }
        } else {
            showToast(context.getString(ResourceIds2.course_not_found))
        }
    }

    /**
     * Resolves the full Course from the feed entry. A cancelled task is silent, a faulted task
     * shows a toast, and a success goes to openCourseDetail with the courseType passed through.
     */
    private fun launchCourses(myCourses: MyCourses, courseType: String) {
        showLoading()
        Helper.getCoursesFromNugget(context, myCourses, null)?.continueWith { f ->
            if (f.isCancelled) {
                hideLoading()
                null
            } else if (f.isFaulted) {
                hideLoading()
                showToast(context.getString(ResourceIds2.course_not_found))
                null
            } else {
                openCourseDetail(courseType, f.result as Course?)
            }
        }
    }

    /**
     * Converts a Course into the CourseDetail that CourseDetailActivity expects, then starts that
     * activity. It returns a null Task either way, so it can be the value of the continuation in
     * launchCourses.
     */
    private fun openCourseDetail(courseType: String, course: Course?): Task<*>? {
        return if (course != null) {
            val courseDetail = CourseDetail()
            // The mini thumbnail wins. The full thumbnail is used only when the mini one is null
            // or empty, and only one of the two fields is ever set.
            if (course.miniThumbnail != null && course.miniThumbnail!!.isNotEmpty()) {
                courseDetail.miniThumbnail = course.miniThumbnail
            } else if (course.thumbnail != null && course.thumbnail!!.isNotEmpty()) {
                courseDetail.thumbnail = course.thumbnail
            }
            courseDetail.title = course.name
            courseDetail.description = course.description
            courseDetail.totalSubCourse = countSubCourses(course)
            val myCourses = course.myCourses
            courseDetail.completedSubCourse = countCompletedCourses(myCourses)
            courseDetail.progressList = buildProgressList(myCourses)
            courseDetail.nuggets = buildCourseNuggets(course)
            courseDetail.courseId = course.key
            courseDetail.createdAt = course.myCourses.createdAt
            courseDetail.setIsScorm(course.isIsScorm())
            courseDetail.setLanguageEnabled(course.isLanguageEnabled())
            courseDetail.languages = course.languages
            courseDetail.setShouldConsumeInSequence(course.shouldConsumeInSequence)
            val intent = Intent(context, CourseDetailActivity::class.java)
            intent.putExtra("courseDetail", courseDetail)
            intent.putExtra("courseType", courseType)
            intent.putExtra("isFromNotification", true)
            intent.putExtra("classificationType", "training")
            intent.putExtra("isFromBlockingFeed", true)
            // The loader is hidden before the new activity starts, so it is not still showing when
            // the user returns.
            hideLoading()
            context.startActivity(intent)
            null
        } else {
            hideLoading()
            showToast(context.getString(ResourceIds2.content_not_available))
            null
        }
    }

    /**
     * The sub-course total is the number of entries in course.nuggets.
     */
    private fun countSubCourses(course: Course): Int {
        return course.nuggets.size
    }

    /**
     * Counts progress entries whose status is "completed", except those with shouldAgree true and
     * an agreedAt that is missing or at most 0. For example, completed with shouldAgree true and
     * agreedAt 0 is not counted, agreedAt 5 is counted, and shouldAgree false is always counted.
     */
    private fun countCompletedCourses(myCourses: MyCourses): Int {
        var completedNuggets = 0
        for (nuggetKey in myCourses.progress.keys) {
            if (myCourses.progress[nuggetKey] != null && myCourses.progress[nuggetKey]!!["status"] != null && myCourses.progress[nuggetKey]!!["status"] == "completed") {
                var isCompleted = true
                if (myCourses.progress[nuggetKey]!!["shouldAgree"] != null) {
                    val willSkipAgreement = myCourses.progress[nuggetKey]!!["shouldAgree"] as Boolean
                    if (willSkipAgreement && ((myCourses.progress[nuggetKey]!!["agreedAt"] != null && myCourses.progress[nuggetKey]!!["agreedAt"] as Long <= 0) || myCourses.progress[nuggetKey]!!["agreedAt"] == null)) {
                        isCompleted = false
                    }
                }
                if (isCompleted) completedNuggets++
            }
        }
        return completedNuggets
    }

    /**
     * Builds one Progress per key. Each field is read in its own try, so a missing or wrong-typed
     * value leaves just that field at its default, logs the error, and still keeps the entry.
     */
    private fun buildProgressList(myCourses: MyCourses): ArrayList<Progress> {
        val progressList = ArrayList<Progress>()
        for (key in myCourses.progress.keys) {
            val progress = Progress()
            progress.key = key
            try {
                progress.status = myCourses.progress[key]!!["status"] as String?
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                progress.startedAt = myCourses.progress[key]!!["startedAt"] as Long
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                progress.setSkipped(myCourses.progress[key]!!["skipped"] as Boolean)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                progress.agreedAt = myCourses.progress[key]!!["agreedAt"] as Long
            } catch (e: Exception) {
                e.printStackTrace()
            }
            progressList.add(progress)
        }
        return progressList
    }

    /**
     * Builds one CourseDetailNugget per course entry, with the same per-field tolerance as
     * buildProgressList. The list follows the map's key iteration order, not the "order" value
     * stored on each entry.
     */
    private fun buildCourseNuggets(course: Course): ArrayList<CourseDetailNugget> {
        val courseDetailNuggets = ArrayList<CourseDetailNugget>()
        for (key in course.nuggets.keys) {
            val nugget = CourseDetailNugget()
            nugget.key = key
            try {
                nugget.classificationType = course.nuggets[key]!!["classificationType"] as String?
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                nugget.createdAt = course.nuggets[key]!!["createdAt"] as Long
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                nugget.setMandatory(course.nuggets[key]!!["mandatory"] as Boolean)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                nugget.order = course.nuggets[key]!!["order"] as Long
            } catch (e: Exception) {
                e.printStackTrace()
            }
            courseDetailNuggets.add(nugget)
        }
        return courseDetailNuggets
    }

    /**
     * Every message in this view uses a short toast.
     */
    private fun showToast(string: String) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Static and shared by all instances. onLmsCourseClicked and the course branch of
         * launchFirstNugget set it before launching the LMS course detail.
         */
        var isFromBlockingFeed: Boolean = false
    }
}
