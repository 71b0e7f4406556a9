/*
 * Renders a paginated, searchable list of course maps as a custom RelativeLayout and launches the
 * course the user selects. Construction reads the course_page_type attribute, inflates the layout,
 * wires the RecyclerView adapter, starts a feed load through CourseFeedCache and attaches search
 * listeners, in that order. Feed callbacks add, replace or remove entries in one backing list
 * keyed by "key"; after each change the list is re-sorted newest first where needed and pushed to
 * the adapter. Typing filters the list locally or, on the active list while online, runs a
 * debounced remote search. The companion's launchCourseDetailView resolves the course language,
 * stores launch data in LMSSessionHolder and starts a level-3 or level-4 activity, while EventBus
 * events drive next-course launches and course-finish callbacks.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseMainList

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bolts.Task

import courselist.CourseListAdapter
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.bus.events.LMSCourseViewFinishEvent
import com.renrirel.knownuggetssdk.bus.events.LMSLaunchNextCourseEvent
import com.renrirel.knownuggetssdk.lms.activities.LMSCourseModulesActivity
import com.renrirel.knownuggetssdk.lms.activities.LMSJourneyListActivity
import com.renrirel.knownuggetssdk.lms.activities.LanguageSelectionActivity
import com.renrirel.knownuggetssdk.lms.views.certificates.CertificateData
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.search.SearchDbHelper
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import coursestate.CourseState
import dalvevex.DalveVex
import carddata.CardDataAccessor

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Both this view and its companion object subscribe to EventBus. One LMSCourseViewFinishEvent
 * therefore reaches every registered instance and the companion as well.
 */
@Instrumented
class LMSCourseListView : RelativeLayout {
    val TAG: String = "KNOW_COURSE_LOG"

    private var mRVCourseList: RecyclerView? = null
    private var mLmsCallbackListener: LMSCallbackListener? = null
    /**
     * Backing list for the adapter. Each entry is a course map matched by its String "key", and
     * the list is sorted by feedCreatedAt, newest first, after every add or change. It is created
     * in setRecyclerView, so it stays null until construction reaches that step.
     */
    private var mLmsCourseList: ArrayList<HashMap<String, Any>>? = null
    private var mProgressBar: ProgressBar? = null
    private var mTvNoContentMessage: TextView? = null
    private var cvSearch: CardView? = null
    private var ivClear: ImageView? = null
    private var etSearch: EditText? = null

    // RPC-search-related
    private var ivSearchIcon: ImageView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Holds the last query sent to the local filter, lowercased. The remote-search path does not
     * update it.
     */
    private var filteredText: String? = ""

    // Loader shown while the next course is being launched
    private var mTransitionLoader: View? = null

    private var mLMSCourseAdapter: CourseListAdapter? = null
    private var mContext: Context? = null

    /**
     * True only when course_page_type is exactly "completedCourses". It turns off received
     * analytics, LEARN bubble events and remote search, and it is passed to the adapter on every
     * update.
     */
    private var isCompletedCourse: Boolean = false

    private var mCoursePageType: String? = ""

    /**
     * Page counter starting at 1. The feed request size is this value times 10, so the first load
     * asks for 10 courses, the next for 20, and so on.
     */
    private var mPaginationIncrementer = 1

    /**
     * All three constructors delegate to init, so attribute parsing and EventBus registration
     * happen the same way for code-built and XML-inflated views.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    /**
     * Attributes are read first because isCompletedCourse steers every later step. Inflating with
     * this view as root attaches the layout and returns the root, so the later non-null assertion
     * holds. Views must be bound before the adapter is set, and the list and adapter must exist
     * before the first feed callback arrives.
     */
    fun init(context: Context?, attrs: AttributeSet?) {
        mContext = context
        val inflater = LayoutInflater.from(context)
        val view: View? = inflater.inflate(R.layout.vw_lms_course_list, this)
        val arrayStyle =
            context!!.obtainStyledAttributes(
                attrs,
                R.styleable.LMSCourseListView,
                0,
                0
            )
        // Recycling in finally releases the TypedArray even if reading the attribute throws.
        try {
            mCoursePageType =
                arrayStyle.getString(R.styleable.LMSCourseListView_course_page_type)
            isCompletedCourse =
                mCoursePageType != null && mCoursePageType == "completedCourses"
        } finally {
            arrayStyle.recycle()
        }

        initView(view!!)
        setRecyclerView()
        setListenerForLMSFeed()
        setSearchListener()

        // Pairs with the unregister in onDetachedFromWindow.
        EventBus.getDefault().register(this)
    }

    fun initView(view: View) {
        mRVCourseList = view.findViewById(R.id.rv_lms_courses_list)
        mProgressBar = view.findViewById(R.id.pb_lms_course)
        mTvNoContentMessage = view.findViewById(R.id.tv_no_content_msg)
        cvSearch = view.findViewById(R.id.lmsSearchCv)
        ivClear = view.findViewById(R.id.iv_clear)
        etSearch = view.findViewById(R.id.et_value)
        ivSearchIcon = view.findViewById(R.id.lmsSearchIcon)
        mTransitionLoader = view.findViewById(R.id.rl_transition_loader)
        progressBar = view.findViewById(R.id.progressBar)
    }

    /**
     * Creates a fresh empty list and adapter, so calling this again discards any courses already
     * loaded.
     */
    fun setRecyclerView() {
        mLmsCourseList = ArrayList()

        mLMSCourseAdapter = CourseListAdapter()
        mLMSCourseAdapter!!.setOnBottomReachedListener(object : OnBottomReachedListener {
            override fun onBottomReached(position: Int) {
                // check if bottom round was reached(divisible by 10)
                if (position % 10 == 0 || position == (mLmsCourseList!!.size)) {
                    if (position != 0) {
                        mPaginationIncrementer++
                        LogInstrumentation.d(
                            "lmsCourseListViewBR",
                            mPaginationIncrementer.toString()
                        )
                        LogInstrumentation.d("lmsCourseListViewBR", "position $position")
                        // Each call registers a new LMSDataListener with CourseFeedCache. Items
                        // that are already listed are skipped by the indexOf check in
                        // doOnLmsDataAdded.
                        setListenerForLMSFeed()
                    }
                }
            }
        })
        // The click passes isCompletedCourse as launchPending, so a course opened from the
        // completed list marks the launch as pending in CourseState.
        mLMSCourseAdapter?.setOnCourseClickListener(object : OnCourseClickListener2 {
            override fun onCourseClicked(lmsData: HashMap<String, Any>) {
                launchCourseDetailView(
                    context,
                    lmsData,
                    isCompletedCourse
                )
            }
        })
        val linearLayoutManager = LinearLayoutManager(context)
        mRVCourseList?.layoutManager = linearLayoutManager
        mRVCourseList?.adapter = mLMSCourseAdapter
        // Hands the still-empty list to the adapter before any feed data arrives.
        mLMSCourseAdapter?.updateCourses(mLmsCourseList, isCompletedCourse)
    }

    /**
     * Shows the spinner and asks CourseFeedCache for a feed sized mPaginationIncrementer * 10.
     * Results come back as per-item received, changed and deleted callbacks, which are routed to
     * the doOnLmsData methods.
     */
    private fun setListenerForLMSFeed() {
        showProgress()
        val time = System.currentTimeMillis()
        CourseFeedCache.loadCourseFeed(
            context,
            isCompletedCourse,
            mPaginationIncrementer * 10,
            object : LMSDataListener {
                // Every received course hides the spinner and shows the list before the item is
                // merged.
                override fun onLMSDataReceived(
                    lmsData: HashMap<String, Any>,
                    savedInCache: Boolean
                ) {
                    hideProgress()
                    showRvView()
                    doOnLmsDataAdded(lmsData)
                    val timeAfter = System.currentTimeMillis()
                    // The elapsed time is logged only when the clock did not move backwards
                    // between the request and the response.
                    if (time != 0L && timeAfter >= time) {
                        log(context, "LMS_COURSE_SUCCESS~Diff in ms " + (timeAfter - time))
                    }
                }

                override fun onLMSDataDeleted(lmsDeletedData: HashMap<String, Any>) {
                    doOnLmsDateRemoved(lmsDeletedData)
                }

                override fun onLMSDataChanged(lmsChangedDate: HashMap<String, Any>) {
                    doOnLmsDataChanged(lmsChangedDate)
                }

                // On failure the list is hidden and the no-content message is shown, whatever is
                // already loaded.
                override fun onLMSDataFailed() {
                    hideProgress()
                    showEmptyMessage()
                    log(context, "LMS_COURSE FAILED")
                }
            })
    }

    /**
     * The hint names the remote search only for the active list when a Wi-Fi or mobile connection
     * exists at setup time.
     */
    private fun setSearchListener() {
        if (!isCompletedCourse) {
            if (NetworkUtils.isOnWifiOrMobile(context)) {
                etSearch!!.setHint(R.string.kn_ric_search_cloud)
            } else {
                etSearch!!.setHint(R.string.lms_course_search)
            }
        } else {
            etSearch!!.setHint(R.string.lms_course_search)
        }
        etSearch!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                LogInstrumentation.d("courseadapter", "131 s$s")
                // Text events are handled only while the field has focus. Android calls
                // onTextChanged before afterTextChanged, so each keystroke first restores the
                // search icon, and afterTextChanged may then show the spinner again.
                if (etSearch!!.hasFocus()) {
                    onEditorAction(s.toString())
                    if (!isCompletedCourse) {
                        hideRPChideProgress()
                    }
                    // The clear icon shows only when the trimmed text is non-empty.
                    if (s.toString().trim { it <= ' ' }.isEmpty()) {
                        ivClear?.visibility = GONE
                    } else {
                        ivClear?.visibility = VISIBLE
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                if (etSearch!!.hasFocus()) {
                    LogInstrumentation.d("courseadapter", "149 s" + s)
                    this@LMSCourseListView.afterTextChanged(s.toString(), isCompletedCourse)
                }
            }
        })
        // The IME search key returns true to consume the action. Other actions return false, so
        // default handling still runs.
        etSearch!!.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                LogInstrumentation.d("courseadapter", "159 s" + v.text)
                onEditorAction(etSearch!!.text.toString().lowercase())
                return@OnEditorActionListener true
            }
            false
        })
        // Setting empty text goes through the TextWatcher, which, while the field has focus, sends
        // "" to afterTextChanged and the local filter.
        ivClear!!.setOnClickListener { etSearch!!.setText("") }
    }

    /**
     * A course is listed only if its map has both classificationType and feedCreatedAt. Maps
     * failing this are neither added nor used to replace an existing entry.
     */
    private fun isValidCourse(lmsData: HashMap<String, Any>): Boolean {
        return lmsData.containsKey("classificationType") && lmsData.containsKey(
            "feedCreatedAt"
        )
    }

    /**
     * This listener receives onCourseFinished when this view sees a LMSCourseViewFinishEvent and
     * the analytics carry a non-null course id.
     */
    fun setLmsCallbackListener(lmsCallbackListener: LMSCallbackListener) {
        mLmsCallbackListener = lmsCallbackListener
    }

    fun showProgress() {
        mProgressBar?.visibility = VISIBLE
    }

    fun hideProgress() {
        mProgressBar?.visibility = GONE
    }

    fun showEmptyMessage() {
        hideProgress()
        mRVCourseList?.visibility = GONE
        mTvNoContentMessage?.visibility = VISIBLE
        mTvNoContentMessage?.text = context.getString(R.string.lms_course_no_users)
    }

    fun showRvView() {
        mRVCourseList?.visibility = VISIBLE
        mTvNoContentMessage?.visibility = GONE
    }

    interface LMSCallbackListener {
        fun onCourseFinished(lmsCourseAnalytics: LMSCourseAnalytics?)
    }

    /**
     * Receives feed updates from CourseFeedCache.loadCourseFeed. This view maps the four methods
     * to add, delete, change and failure handling.
     */
    interface LMSDataListener {
        fun onLMSDataReceived(lmsData: HashMap<String, Any>, savedInCache: Boolean)
        fun onLMSDataFailed()
        fun onLMSDataDeleted(lmsDeletedData: HashMap<String, Any>)
        fun onLMSDataChanged(lmsChangedDate: HashMap<String, Any>)
    }

    // callback used by the "next course" flow to get a single course
    interface LMSDataOnceListener {
        /**
         * savedInCache defaults to false for callers that do not report cache state.
         */
        fun onLMSDataReceived(lmsData: HashMap<String, Any>, savedInCache: Boolean = false)
        fun onLMSDataFailed()
    }

    /**
     * Implemented in setRecyclerView, where the position passed in drives pagination.
     */
    interface OnBottomReachedListener {
        fun onBottomReached(position: Int)
    }

    interface OnCourseClickListener2 {
        fun onCourseClicked(lmsData: HashMap<String, Any>)
    }

    /**
     * A linear scan that returns the first index whose String "key" equals the argument's String
     * "key", or -1. A map without a String key always yields -1, so it is treated as new when
     * added and is ignored when changed or removed.
     */
    private fun indexOf(lmsData: HashMap<String, Any>): Int {
        mLmsCourseList?.forEachIndexed { i, obj ->
            val otherData = obj
            if (lmsData.containsKey("key") && (lmsData["key"] is String)) {
                val targetKey = lmsData["key"] as String
                if (otherData.containsKey("key") && otherData["key"] is String) {
                    val courseKey = otherData["key"] as String
                    if (targetKey == courseKey) return i
                }
            }
        }
        return -1
    }

    /**
     * Merges one received course. A course whose key is already listed is skipped entirely,
     * including its analytics.
     */
    private fun doOnLmsDataAdded(lmsData: HashMap<String, Any>) {
        val i = indexOf(lmsData)
        if (i == -1) {
            LogInstrumentation.d("lmsData", "add " + lmsData)
            // Only maps without an "isReceived" entry are reported. For the active list, the
            // course key is marked received in CourseFeedCache and received analytics are raised.
            if (!lmsData.containsKey("isReceived")) {
                if (!isCompletedCourse) {
                    val courseKeyAnalytics: String? = CardDataAccessor.getString(lmsData, "key")
                    if (!courseKeyAnalytics.isNullOrEmpty()) {
                        CourseFeedCache.markCourseReceived(context, courseKeyAnalytics)
                    }
                }
                val subType: String =
                    if (lmsData.containsKey("subType") && (lmsData["subType"] is String)) {
                        lmsData["subType"] as String
                    } else {
                        ""
                    }
                if (!isCompletedCourse) {
                    // A level-3 course passes its key as the second argument and a level-4 course
                    // as the first. Other subtypes raise nothing.
                    if (subType == "level-3") {
                        DalveVex.raiseReceivedAnalytics(
                            context,
                            null, lmsData["key"] as? String, lmsData["shareId"] as? String
                        )
                    } else if (subType == "level-4") {
                        DalveVex.raiseReceivedAnalytics(
                            context,
                            lmsData["key"] as? String, null, lmsData["shareId"] as? String
                        )
                    }
                }
            }
            // Invalid maps are not stored, but the list is still re-sorted and resent to the
            // adapter. Valid additions on the active list also turn on the LEARN bubble.
            if (isValidCourse(lmsData)) {
                mLmsCourseList?.add(lmsData)
                if (!isCompletedCourse) {
                    EventBus.getDefault().post(BubbleEvent("LEARN", true))
                }
            }
            sortLmsCourseList()
            mLMSCourseAdapter?.updateCourses(mLmsCourseList, isCompletedCourse)
        }
    }

    /**
     * Replaces the matching entry in place only when the new map is valid. An unknown key leaves
     * the list unchanged, yet the list is still sorted and resent.
     */
    private fun doOnLmsDataChanged(lmsChangedData: HashMap<String, Any>) {
        val i = indexOf(lmsChangedData)
        LogInstrumentation.d("lmsData", "change$lmsChangedData i$i")
        if (i != -1) {
            if (isValidCourse(lmsChangedData)) {
                mLmsCourseList?.set(i, lmsChangedData)
            }
        }
        sortLmsCourseList()
        mLMSCourseAdapter?.updateCourses(mLmsCourseList, isCompletedCourse)
    }

    /**
     * Removal keeps the existing order, so no re-sort is needed. When the list becomes empty, the
     * LEARN bubble is turned off for the active list and the no-content message replaces the list.
     */
    private fun doOnLmsDateRemoved(lmsDeletedData: HashMap<String, Any>) {
        val i = indexOf(lmsDeletedData)
        LogInstrumentation.d("lmsData", "remove $lmsDeletedData i$i")
        if (i != -1) {
            mLmsCourseList?.removeAt(i)
        }
        mLMSCourseAdapter?.updateCourses(mLmsCourseList, isCompletedCourse)
        if (mLmsCourseList != null && mLmsCourseList!!.isEmpty()) {
            if (!isCompletedCourse) {
                EventBus.getDefault().post(BubbleEvent("LEARN", false))
            }
            showEmptyMessage()
        }
    }

    /**
     * Checks that a context and a non-empty message are present, and writes an error log under TAG
     * when either is missing.
     */
    private fun log(context: Context?, msg: String?) {
        if (context == null) {
            LogInstrumentation.e(TAG, "Application context cannot be null.")
            return
        }
        if ((msg == null) || msg.isEmpty()) {
            LogInstrumentation.e(TAG, "Log message cannot be null.")
            return
        }
    }

    /**
     * Auto-start lives in CourseState, so it is shared by all instances rather than stored on this
     * view.
     */
    fun setAutoStart(autoStart: Boolean) {
        CourseState.setAutoStart(autoStart)
    }

    fun isAutoStart(): Boolean {
        return CourseState.getAutoStart()
    }

    /**
     * Stops this view from receiving EventBus events once it leaves the window. The isRegistered
     * check skips the call when the view is no longer registered.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Chooses between remote and local search. On the active list while online, non-blank text
     * starts a 2000 ms debounce: each call cancels the pending Timer and schedules a new
     * SearchDebounceTask, so only the last text typed within 2 seconds is searched. In all other
     * cases, and for empty text, the adapter's filter receives the lowercased text. Text made only
     * of spaces, such as "  ", matches neither branch and changes nothing.
     */
    fun afterTextChanged(s: String, isCompletedView: Boolean = false) {
        if (mLMSCourseAdapter == null) return
        if (s.isNotEmpty()) {
            if (!(s.trim { it <= ' ' }.isEmpty())) {
                if (NetworkUtils.isOnWifiOrMobile(context) && !isCompletedView) {
                    showRPCsearchProgress()
                    // Cancelling the old Timer drops its pending task. A new Timer is needed
                    // because java.util.Timer cannot schedule again once cancelled.
                    mRpcDebounceTimer?.cancel()
                    mRpcDebounceTimer = Timer()
                    mRpcDebounceTimer?.schedule(SearchDebounceTask(s, this), 2000)
                } else {
                    filteredText = s.lowercase()
                    mLMSCourseAdapter?.filter?.filter(s.lowercase())
                }
            }
        } else {
            filteredText = s.lowercase(Locale.getDefault())
            mLMSCourseAdapter?.filter?.filter(s.lowercase(Locale.getDefault()))
        }
    }

    private fun showRPCsearchProgress() {
        //Show when RPC search is initiated
        ivSearchIcon?.visibility = GONE
        progressBar?.visibility = VISIBLE
    }

    /**
     * Shared with SearchDebounceTask, which cancels it after running. afterTextChanged replaces it
     * on each remote-search keystroke.
     */
    internal var mRpcDebounceTimer: Timer? = Timer()

    private fun hideRPChideProgress() {
        //Show when RPC search is completed
        ivSearchIcon?.visibility = VISIBLE
        progressBar?.visibility = GONE
    }

    /**
     * Runs on the Timer's background thread. Queries shorter than 2 trimmed characters are not
     * searched; for example, " a " trims to "a" and is dropped. Cancelling the timer afterwards
     * ends its thread, since no other task is queued on it.
     */
    private class SearchDebounceTask(private val s: String, private val view: LMSCourseListView) :
        TimerTask() {
        override fun run() {
            if (s.trim { it <= ' ' }.length >= 2) {
                view.doRpcSearch(s)
            }
            view.mRpcDebounceTimer?.cancel()
        }

    }

    /**
     * Runs the remote course search through SearchDbHelper. The continuation is posted to
     * Task.UI_THREAD_EXECUTOR, so the progress swap, dialog and adapter update run on the main
     * thread. A null or empty result shows a no-result dialog and leaves the list as it was;
     * otherwise the adapter receives the results as search results. The continuation returns null
     * because continueWith needs a value and nothing is chained after it.
     */
    internal fun doRpcSearch(s: String) {
        SearchDbHelper.getSearchMapResult(context, s, "courses")
            .continueWith({ task ->
                hideRPChideProgress()
                if (task.result == null || (task.result as ArrayList<*>).isEmpty()) {
                    AlertDialogHelper.showTitleMessageDialog(
                        context,
                        "No Search Result",
                        "Sorry, we could not find any content matching your search query",
                        false, true, null
                    )
                } else {
                    LogInstrumentation.d("rpcCourseResult", "" + task.result)

                    mLMSCourseAdapter?.updateSearchResults(
                        task.result as ArrayList<HashMap<String, Any>>,
                        isCompletedCourse
                    )
                }
                null
            }, Task.UI_THREAD_EXECUTOR)
    }

    fun onTextChanged(Text: String) {}

    fun onEditorAction(Text: String) {}

    /**
     * Sorting is skipped for zero or one item.
     */
    private fun sortLmsCourseList() {
        if (mLmsCourseList != null && mLmsCourseList!!.size > 1) {
            mLmsCourseList!!.sortWith(CourseFeedComparator())
        }
    }

    // Orders courses by feedCreatedAt, newest first
    internal class CourseFeedComparator : Comparator<Any?> {
        /**
         * Reads feedCreatedAt from b into the first value and from a into the second, so comparing
         * them yields descending order. For example, a=100 and b=200 gives 200.compareTo(100)=1,
         * which places a after b. A missing or non-Long timestamp counts as 0 and sorts last.
         */
        override fun compare(a: Any?, b: Any?): Int {
            val mapB = b as HashMap<*, *>
            val feedCreatedAtA: Long =
                if (mapB.containsKey("feedCreatedAt") && mapB["feedCreatedAt"] is Long) {
                    mapB["feedCreatedAt"] as Long
                } else 0L
            val mapA = a as HashMap<*, *>
            val feedCreatedAtB: Long =
                if (mapA.containsKey("feedCreatedAt") && mapA["feedCreatedAt"] is Long) {
                    mapA["feedCreatedAt"] as Long
                } else {
                    0L
                }
            return feedCreatedAtA.compareTo(feedCreatedAtB)
        }

    }


    /**
     * Setting the launched flag on the event marks it handled, so when several views are
     * registered only the first one to receive it acts. If CourseState has a launch pending, it
     * shows the transition loader and hides it after 1000 ms whether or not loading has finished.
     * It then loads one course through CourseFeedCache.loadUserCourses and launches it with
     * launchPending false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLMSNextCourseEventCalled(lmsLaunchNextCourseEvent: LMSLaunchNextCourseEvent) {
        if (!lmsLaunchNextCourseEvent.launched) {
            lmsLaunchNextCourseEvent.launched = true
            LogInstrumentation.d("eventBus", "LMSLaunchNextCourseEvent called " + CourseState.isLaunchPending())
            if (CourseState.isLaunchPending()) {
                mTransitionLoader?.visibility = VISIBLE
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    (context as Activity).runOnUiThread(Runnable {
                        if (mTransitionLoader != null) mTransitionLoader!!.visibility = GONE
                    })
                }, 1000)
                CourseFeedCache.loadUserCourses(context, object : LMSDataOnceListener {
                    override fun onLMSDataReceived(lmsData: HashMap<String, Any>, savedInCache: Boolean) {
                        if (mTransitionLoader != null) mTransitionLoader!!.visibility = GONE
                        launchCourseDetailView(context, lmsData, false)
                    }

                    // A failed load does nothing further; the delayed hide above still clears the
                    // loader.
                    override fun onLMSDataFailed() {}
                })
            }
        }
    }

    /**
     * Forwards the shared LMSCourseAnalytics instance to this view's listener only when it carries
     * a course id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLmsModuleViewDetached(lmsCourseViewFinishEvent: LMSCourseViewFinishEvent) {
        if (LMSCourseAnalytics.getInstance().courseId != null) {
            mLmsCallbackListener?.onCourseFinished(LMSCourseAnalytics.getInstance())
        }
    }

    // Hands each stored value out once and then clears it
    enum class LMSSessionHolder {
        /**
         * A single enum constant makes this a process-wide holder; every companion method reads
         * and writes INSTANCE.
         */
        INSTANCE;

        private var lmsDataMap: HashMap<String, Any>? = null
        private var lmsMap: HashMap<String, Any?>? = null
        private var courseList: ArrayList<HashMap<String, Any?>>? = null
        /**
         * Returns to false after takeReady reads it.
         */
        private var ready: Boolean = false
        private var lmsKey: String? = null
        private var journeyId: String? = null
        private var aliasId: String? = null
        private var shareId: String? = null
        /**
         * -1 means no start time is stored; takeStartTime restores it after reading.
         */
        private var startTime: Long = -1
        private var certificate: CertificateData? = null

        companion object {
            /**
             * Each take method reads the stored value and then resets it, so a second call returns
             * the reset value until a setter runs again.
             */
            fun takeCertificate(): CertificateData? {
                val data = INSTANCE.certificate
                INSTANCE.certificate = null
                return data
            }

            fun setStartTime(time: Long) {
                INSTANCE.startTime = time
            }

            fun setCertificate(certificateData: CertificateData) {
                INSTANCE.certificate = certificateData
            }

            fun setLmsKey(key: String?) {
                INSTANCE.lmsKey = key
            }

            fun setCourseList(list: ArrayList<HashMap<String, Any?>>?) {
                INSTANCE.courseList = list
            }

            fun setLmsMap(map: HashMap<String, Any?>?) {
                INSTANCE.lmsMap = map
            }

            fun setReady(ready: Boolean) {
                INSTANCE.ready = ready
            }

            fun takeLmsKey(): String? {
                val key = INSTANCE.lmsKey
                INSTANCE.lmsKey = null
                return key
            }

            fun setJourneyId(id: String?) {
                INSTANCE.journeyId = id
            }

            fun setLmsDataMap(map: HashMap<String, Any>?) {
                INSTANCE.lmsDataMap = map
            }

            fun takeLmsMap(): HashMap<String, Any?>? {
                val map = INSTANCE.lmsMap
                INSTANCE.lmsMap = null
                return map
            }

            fun setAliasId(id: String?) {
                INSTANCE.aliasId = id
            }

            fun takeJourneyId(): String? {
                val id = INSTANCE.journeyId
                INSTANCE.journeyId = null
                return id
            }

            fun setShareId(id: String?) {
                INSTANCE.shareId = id
            }

            fun takeCourseList(): ArrayList<HashMap<String, Any?>>? {
                val list = INSTANCE.courseList
                INSTANCE.courseList = null
                return list
            }

            fun takeLmsDataMap(): HashMap<String, Any>? {
                val map = INSTANCE.lmsDataMap
                INSTANCE.lmsDataMap = null
                return map
            }

            fun takeAliasId(): String? {
                val id = INSTANCE.aliasId
                INSTANCE.aliasId = null
                return id
            }

            fun takeShareId(): String? {
                val id = INSTANCE.shareId
                INSTANCE.shareId = null
                return id
            }

            fun takeStartTime(): Long {
                val time = INSTANCE.startTime
                INSTANCE.startTime = -1L
                return time
            }

            fun takeReady(): Boolean {
                val isReady = INSTANCE.ready
                INSTANCE.ready = false
                return isReady
            }
        }
    }

    companion object {
        // Callback notified when a launched course finishes
        var lmsCallbackListener: KnowNuggetsSDK.LMSCourseViewCallBack? = null
        /**
         * The alias id added to finish analytics. It is replaced on every launch, either from the
         * argument or from the course map's aliasId.
         */
        var courseAliasId: String = ""

        /**
         * Runs once when the companion is first used. The isRegistered check avoids registering
         * twice, which greenrobot EventBus rejects with an exception.
         */
        init {
            // register to listen to the course finish event
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
        }

        /**
         * A convenience overload that delegates with no language and savingOfflineDefault set to
         * false; the remaining flags keep their false defaults.
         */
        @JvmStatic
        fun launchCourseDetailView(
            context: Context,
            lmsData: HashMap<String, Any>,
            launchPending: Boolean,
            courseAliasId: String = "",
            relatedNuggets: Boolean = false,
            callback: KnowNuggetsSDK.LMSCourseViewCallBack? = null
        ) {
            launchCourseDetailView(
                context,
                lmsData,
                launchPending,
                courseAliasId,
                relatedNuggets,
                callback,
                null,
                false
            )
        }

        /**
         * Writes the shared launch state first: the alias id, the callback and the SDK default
         * flags. These assignments happen even when the map later turns out to have no usable key.
         */
        @JvmStatic
        fun launchCourseDetailView(
            context: Context, lmsData: HashMap<String, Any>, launchPending: Boolean, courseAliasId: String = "",
            relatedNuggets: Boolean = false, callback: KnowNuggetsSDK.LMSCourseViewCallBack? = null, language: String?,
            savingOfflineDefault: Boolean, frescoDefault: Boolean = false, courseFlagDefault: Boolean = false,
            relatedNuggetsDefault: Boolean = false
        ) {
            LMSCourseListView.courseAliasId = courseAliasId
            LMSCourseListView.lmsCallbackListener = callback
            KnowNuggetsSDK.savingOfflineDefault = savingOfflineDefault
            KnowNuggetsSDK.relatedNuggetsDefault = relatedNuggets
            KnowNuggetsSDK.courseFlagDefault = courseFlagDefault
            KnowNuggetsSDK.frescoDefault = frescoDefault

            // A pending launch always sets the CourseState flag. Otherwise the flag takes
            // relatedNuggetsDefault, which is false unless a caller passes it.
            if (!launchPending) {
                CourseState.setLaunchPending(relatedNuggetsDefault)
            } else {
                CourseState.setLaunchPending(true)
            }

            // The map must carry a String "key" or a String "id"; otherwise nothing is launched.
            if (!(lmsData.containsKey("key") && (lmsData["key"] is String)) &&
                !(lmsData.containsKey("id") && (lmsData["id"] is String))
            ) {
                return
            }
            val key: String
            // When only "id" exists, it is copied into the caller's map as "key", so later lookups
            // by key find it.
            if (lmsData.containsKey("key")) {
                key = lmsData["key"] as String
            } else {
                key = lmsData["id"] as String
                lmsData["key"] = lmsData["id"] as String
            }

            val shareId: String? = if (lmsData["shareId"] is String) lmsData["shareId"] as String? else null

            // in case aliasId is not passed
            if (courseAliasId.isEmpty()) {
                LMSCourseListView.courseAliasId = CardDataAccessor.getStringOrDefault(lmsData, "aliasId", "")
            }
            // in case language is not passed
            var lang: String? = CardDataAccessor.getString(lmsData, "lang")
            if (lang.isNullOrEmpty() && !language.isNullOrEmpty()) {
                lang = language
            }
            var defaultLanguage: String = "eng"
            if (CardDataAccessor.getStringOrDefault(lmsData, "defaultLanguage", "").isNotEmpty()) {
                defaultLanguage = CardDataAccessor.getStringOrDefault(lmsData, "defaultLanguage", "")
            }
            if (lang.isNullOrEmpty()) {
                lang = PrefsStore.getStringPref(context, "KN_SDK_PREFS", "userLanguage", "")
            }
            if (lang.isNullOrEmpty()) {
                // The per-course pref key is "shareId||key". A null shareId becomes "null||key"
                // through string interpolation. Without a saved language the default is used.
                lang = PrefsStore.getStringPref(context, "KN_PREF", "$shareId||$key", defaultLanguage)
            }
            // Launch data is stored in LMSSessionHolder before any activity starts, and it is
            // stored for every subtype, including ones that start nothing.
            LMSSessionHolder.setLmsDataMap(lmsData)
            LMSSessionHolder.setReady(launchPending)
            LMSSessionHolder.setShareId(shareId)

            // A resolved language is written back to the per-course pref. For example, shareId
            // "s1" with key "c9" stores it under "s1||c9".
            if ((lang != null) && lang.isNotEmpty()) {
                PrefsStore.putStringPref(context, "KN_PREF", "$shareId||$key", lang)
            }

            LogInstrumentation.d("lms-selectLang-a", lang)
            val subType: String =
                if ((lmsData.containsKey("subType") && (lmsData["subType"] is String))) lmsData["subType"] as String else ""
            // Only level-3 and level-4 start an activity; any other subtype returns after storing
            // state. level-3 stores the key as the LMS key and opens the modules screen, while
            // level-4 stores it as the journey id and opens the journey list. Either one goes to
            // LanguageSelectionActivity instead when no language was resolved, passing the key as
            // lmsID.
            if (subType == "level-3") {
                LMSSessionHolder.setLmsKey(key)
                if (lang.isNullOrEmpty()) {
                    val intent: Intent = Intent(context, LanguageSelectionActivity::class.java)
                    intent.putExtra("lmsID", key)
                    // Every intent here carries frescoDefault as isFromDirectLaunch.
                    intent.putExtra("isFromDirectLaunch", frescoDefault)
                    context.startActivity(intent)
                } else {
                    val intent: Intent = Intent(context, LMSCourseModulesActivity::class.java)
                    intent.putExtra("isFromDirectLaunch", frescoDefault)
                    context.startActivity(intent)
                }
            } else if (subType == "level-4") {
                LMSSessionHolder.setJourneyId(key)
                if (lang.isNullOrEmpty()) {
                    val intent: Intent = Intent(context, LanguageSelectionActivity::class.java)
                    intent.putExtra("isFromDirectLaunch", frescoDefault)
                    intent.putExtra("isJourney", true)
                    intent.putExtra("lmsID", key)
                    context.startActivity(intent)
                } else {
                    val intent: Intent = Intent(context, LMSJourneyListActivity::class.java)
                    intent.putExtra("isFromDirectLaunch", frescoDefault)
                    context.startActivity(intent)
                }
            }
        }

        /**
         * The companion-level finish handler, which acts only when the analytics carry a course
         * id. It copies the stored alias id into the analytics when that id is non-empty, then
         * passes the analytics to the callback from the most recent launch.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onLmsModuleViewDetached(lmsResponse: LMSCourseViewFinishEvent) {
            val courseAnalytics: LMSCourseAnalytics = LMSCourseAnalytics.getInstance()
            if (courseAnalytics.courseId != null) {
                if (!courseAliasId.isNullOrEmpty()) {
                    courseAnalytics.aliasId = courseAliasId
                }
                lmsCallbackListener?.onCourseFinishedAnalytics(courseAnalytics)
            }
        }
    }
}
