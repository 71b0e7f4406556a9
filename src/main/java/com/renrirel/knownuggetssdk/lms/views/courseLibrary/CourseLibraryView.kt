/*
 * Shows the user's course library as a vertical list of sections that load asynchronously.
 * Construction inflates the binding, asks CourseLibraryLoader for sections and then builds the
 * adapter over the shared sectionList. Each reported section has its items loaded and collected,
 * and after a short delay renderList adds the section, sorts the list by seq and refreshes the
 * adapter. Loader callbacks and a 15-second timeout switch between the progress, list and empty
 * views. While attached, the view listens on the default EventBus for next-course events, and it
 * debounces course clicks before fetching course details.
 */
package com.renrirel.knownuggetssdk.lms.views.courseLibrary

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ViewCourseLibraryBinding
import app.lms.CourseLibraryLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.bus.events.LMSLaunchNextCourseEvent
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedCache
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedManager
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySection
import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySectionItem
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import carddata.CardDataAccessor
import adapter.CourseLibraryAdapter
import callbacks.CourseSectionCallback
import callbacks.SectionItemCallback
import coursestate.CourseState
import java.util.Locale
import org.greenrobot.eventbus.ThreadMode

@Instrumented
class CourseLibraryView : ConstraintLayout {
    /**
     * Time of the last accepted course click in milliseconds; starting at 0 lets the first click
     * through.
     */
    private var mLastClickTime: Long = 0
    private var mViewBinding: ViewCourseLibraryBinding? = null
    private var mCourseLibraryAdapter: CourseLibraryAdapter? = null
    /**
     * Shared by the adapter and every loader callback and changed in place; renderList keeps it
     * sorted by seq.
     */
    var sectionList = ArrayList<CourseLibrarySection>()
    /**
     * Passed to launchCourseDetailView on course clicks; null until setLMSCallbackListener is
     * called.
     */
    private var mLmsCourseViewCallBack: KnowNuggetsSDK.LMSCourseViewCallBack? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {

        // Attaching to this view makes the inflated layout its children, so binding fields refer
        // to views inside this layout.
        mViewBinding = ViewCourseLibraryBinding.inflate(LayoutInflater.from(context), this, true)
        // Loading starts before the adapter exists, so a callback that arrives synchronously finds
        // mCourseLibraryAdapter null and its notify calls are skipped.
        fetchSections()
        setRecyclerView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // re-attach from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering on detach stops events from reaching a view that is off screen and drops
        // the bus's reference to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    private fun setRecyclerView() {
        mCourseLibraryAdapter = CourseLibraryAdapter()
        mCourseLibraryAdapter?.setSections(sectionList)
        mCourseLibraryAdapter?.setOnCourseClickListener(object : LMSCourseListView.OnCourseClickListener2 {
            override fun onCourseClicked(lmsData: HashMap<String, Any>) {
                // ignore clicks within two seconds of the previous one
                val currentTimeMillis = System.currentTimeMillis()
                // Example: clicks at 10000 and 11500 differ by 1500, so the second is ignored and
                // mLastClickTime stays 10000; a click at 12100 then passes.
                if (currentTimeMillis - mLastClickTime < 2000){
                    return
                }
                mLastClickTime = currentTimeMillis
                // The "key" entry must be present in lmsData, otherwise the !! throws a
                // NullPointerException.
                CourseFeedManager.fetchCourseDetails(
                    context,
                    CardDataAccessor.getString(lmsData, "key")!!,
                    object : CourseFeedManager.CourseFeedCallback {
                        override fun onCourseLoaded(
                            lmsData: HashMap<String, Any>,
                            isLocked: Boolean
                        ) {
                            LMSCourseListView.launchCourseDetailView(
                                context,
                                lmsData,
                                isLocked,
                                "",
                                false,
                                mLmsCourseViewCallBack
                            )
                        }

                        // A failed detail fetch leaves the screen unchanged.
                        override fun onError(msg: String) {}
                    })
            }
        })
        mViewBinding?.recyclerView?.adapter = mCourseLibraryAdapter
        mViewBinding?.recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mViewBinding?.recyclerView?.setHasFixedSize(true)
    }

    private fun fetchSections() {
        // Also starts the 15-second timeout that can show the empty state.
        showProgress()
        CourseLibraryLoader.loadUserCourseLibrary(context, object : CourseSectionCallback {
            override fun onSectionLoaded(section: CourseLibrarySection) {
                // Each reported section gets its own item load; it joins sectionList only later,
                // through renderList.
                fetchSectionItems(section)
            }

            override fun onEmpty() {
                hideProgress()
                showEmptyList()
            }

            override fun onReset() {
                // Clears without notifying the adapter; the list is redrawn at the next
                // notifyDataSetChanged.
                sectionList.clear()
            }

            override fun onSectionRemoved(section: CourseLibrarySection) {
                removeCourseSection(section)
            }
        })
    }

    private fun fetchSectionItems(section: CourseLibrarySection) {
        // A new list per section, captured by the callback below, so items build up across
        // onItemAdded calls for this section only.
        val sectionItems = ArrayList<CourseLibrarySectionItem>()
        CourseLibraryLoader.loadSectionItems(context, section.id, object: SectionItemCallback {
            override fun onSectionFailed(sectionCode: String) {
                sectionItems.clear()
                // Looks the section up by the code it is given; nothing is removed if that section
                // was never rendered.
                var index =
                    sectionList.indexOfFirst { item ->
                        item.id == sectionCode
                    }
                if (index != -1) {
                    sectionList.removeAt(index)
                    mCourseLibraryAdapter?.notifyDataSetChanged()
                }
            }

            override fun onItemAdded(
                sectionItem: CourseLibrarySectionItem,
                sectionName: String
            ) {

                // Items with an id already collected are skipped and trigger no refresh.
                val isPresent = sectionItems.filter { item -> item.id == sectionItem.id }
                if (!isPresent.any()) {
                    sectionItems.add(sectionItem)
                    section.sectionItems = sectionItems
                    section.name = sectionName
                    mCourseLibraryAdapter?.notifyDataSetChanged()
                    // Every new item schedules a renderList call; for three items the first call
                    // adds the section and the other two return early, because the section is then
                    // already present.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Skips rendering if onSectionFailed cleared the items during the 500 ms
                        // delay.
                        if (sectionItems.isNotEmpty()) {
                            renderList(section)
                        }
                    }, 500)
                }
            }

            override fun onEmpty() {
                hideProgress()
                // The empty state appears only if no section was rendered.
                if (sectionList.isEmpty()) {
                    showEmptyList()
                }
            }

        })
    }



    private fun removeCourseSection(courseSection: CourseLibrarySection) {
        // Matches by id, so a different instance with the same id is also removed.
        val index = sectionList.indexOfFirst { section -> section.id == courseSection.id }
        if (index > -1) {
            sectionList.removeAt(index)
            mCourseLibraryAdapter?.notifyDataSetChanged()
        }
    }



    /**
     * Removes the first equal item from each section that holds one, refreshing the adapter after
     * each removal.
     */
    private fun removeSectionItem(sectionItem: CourseLibrarySectionItem) {
        val sectionSize = sectionList.size
        for (i in 0 until sectionSize) {
            val section = sectionList[i]
            if (section.sectionItems.contains(sectionItem)) {
                val position = sectionList[i].sectionItems.indexOf(sectionItem)
                sectionList[i].sectionItems.removeAt(position)
                mCourseLibraryAdapter?.notifyDataSetChanged()
                LogInstrumentation.d("sectionItemR","Success")

            }
        }
    }

    private fun hideProgress() {
        mViewBinding?.progress?.visibility = GONE
    }

    private fun showProgress() {
        mViewBinding?.progress?.visibility = VISIBLE
        // stop the loader after 15 seconds and show the empty state if nothing arrived
        Handler(Looper.getMainLooper()).postDelayed({
            hideProgress()
            // The posted task is never cancelled, so it also runs after a successful load; by then
            // the list is non-empty and only the progress view is hidden.
            if (sectionList.size == 0) {
                showEmptyList()
            }
        }, 15000)
    }
    
    private fun showEmptyList() {
        mViewBinding?.recyclerView?.visibility = View.GONE
        mViewBinding?.emptyText?.visibility = View.VISIBLE
    }

    private fun hideEmptyListText() {
        mViewBinding?.recyclerView?.visibility = View.VISIBLE
        mViewBinding?.emptyText?.visibility = View.GONE
    }


     /**
      * Adds a section once, shows the list and keeps sectionList in ascending seq order; sections
      * already present are ignored. Example: a list with seq 1 and 3 gets seq 2 inserted between
      * them.
      */
     fun renderList(section: CourseLibrarySection) {
        LogInstrumentation.d("sectionItemsRL1",""+section.key)
        if(sectionList.isNotEmpty()){
            for(item in sectionList){
                if(item==section){
                    return
                }
            }
        }
         LogInstrumentation.d("sectionItemsRL2",""+section.key)
        hideEmptyListText()
        sectionList.add(section)
        hideEmptyListText()
        if (sectionList.size > 1) {
            sectionList.sortWith { o1, o2 ->
                compareValues(
                    o1.seq,
                    o2.seq
                )
            }
        }
        hideProgress()
        LogInstrumentation.d("CLsize",""+section.sectionItems)
        mCourseLibraryAdapter?.notifyDataSetChanged()
    }

    fun setLMSCallbackListener(lmsCourseViewCallBack: KnowNuggetsSDK.LMSCourseViewCallBack) {
        this.mLmsCourseViewCallBack = lmsCourseViewCallBack
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLMSNextCourseEventCalled(lmsLaunchNextCourseEvent: LMSLaunchNextCourseEvent) {
        // Setting launched marks the event as handled, so another subscriber that gets the same
        // event object will not launch again.
        if (!lmsLaunchNextCourseEvent.launched) {
            lmsLaunchNextCourseEvent.launched = true
            LogInstrumentation.d("eventBus", "LMSLaunchNextCourseEvent called " + CourseState.isLaunchPending())
            // The overlay and course launch happen only while CourseState reports a pending
            // launch.
            if (CourseState.isLaunchPending()) {
                mViewBinding?.overlay?.root?.visibility = VISIBLE
                // hide the overlay after a second even if no course data has arrived
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        (context as Activity).runOnUiThread {
                            mViewBinding?.overlay?.root?.visibility = GONE
                        }
                    }, 1000
                )
                // A local copy of the view's context for the listener below to capture.
                val context:Context = context
                CourseFeedCache.loadUserCourses(context, object: LMSCourseListView.LMSDataOnceListener{
                    override fun onLMSDataReceived(
                        courseData: HashMap<String, Any>,
                        isLocked: Boolean
                    ) {
                        // Hides the overlay as soon as course data arrives, before the one-second
                        // timer runs.
                        mViewBinding?.overlay?.root?.visibility = GONE
                        LMSCourseListView.launchCourseDetailView(context, courseData, false)
                    }

                    override fun onLMSDataFailed() {
                    }

                })
            }
        }
    }

    /**
     * Blank or whitespace-only text leaves the current filter unchanged; other text is lowercased
     * in the default locale before it is passed to the adapter's filter.
     */
    fun afterTextChanged(s: String, isCompletedView: Boolean = false) {
        if (mCourseLibraryAdapter != null && s.trim().isNotEmpty()) {
            val filter = mCourseLibraryAdapter?.filter
            filter?.filter(s.lowercase(Locale.getDefault()))
        }
    }

    /**
     * Both text hooks do nothing.
     */
    fun onTextChanged(Text: String) {}

    fun onEditorAction(Text: String) {}
}
