package com.renrirel.knownuggetssdk.views.dayview

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import calendar.CalendarDay
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity
import com.renrirel.knownuggetssdk.calendarView.NewHorizontalCalendarView
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.views.categories.KNCategories
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.databinding.CalendarCategoriesBinding
import java.util.Calendar

/**
 * KNDayView is a custom view that extends ConstraintLayout and provides functionality
 * to display and manage day view feeds, calendar, categories, and a recycler view.
 *
 * @param context The context in which the view is being instantiated.
 * @param attrs The attribute set for the view, typically defined in XML.
 * @param defStyleAttr The default style attribute to be applied to this view.
 */
@Instrumented
class KNDayView : ConstraintLayout {

    private lateinit var binding: CalendarCategoriesBinding
    private var adapter: DayViewAdapter? = null
    private var selectedDay: Long = 0 // Track currently selected day
    private var dateMonthModels: ArrayList<CalendarDay>? = null
    private var selectedCategory: CategoriesData? = null  // Track the selected category
    private val feedsByDay: HashMap<Long, ArrayList<DayViewFeed>> = hashMapOf()
    private val categories: ArrayList<CategoriesData> = arrayListOf()
    companion object {
        // This lives in the companion, so every KNDayView instance shares it. It stays 0 until the
        // first calendar load, and onResume treats 0 as "never fetched" and skips the refresh.
        var lastDataFetched: Long = 0
    }
    var resultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Secondary constructor to support instantiation with Context only.
     *
     * @param context The context in which the view is being instantiated.
     */
    constructor(context: Context) : super(context) {
        initBinding(context)
    }

    /**
     * Secondary constructor to support instantiation with Context and AttributeSet.
     *
     * @param context The context in which the view is being instantiated.
     * @param attrs The attribute set for the view, typically defined in XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initBinding(context)
    }

    /**
     * Secondary constructor to support instantiation with Context, AttributeSet, and default style.
     *
     * @param context The context in which the view is being instantiated.
     * @param attrs The attribute set for the view, typically defined in XML.
     * @param defStyleAttr The default style attribute to be applied to this view.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initBinding(context)
    }

    /**
     * Sets up the views and their initial states, including adapters and listeners.
     */
    private fun setupViews() {
        //adding "All" category to the categories view by default
        ensureCategory("All")
        setupAdapters()
        setListeners()
        setEmptyView(false)
    }

    /**
     * Sets up adapters for different views such as RecyclerView and categories.
     */
    private fun setupAdapters() {
        adapter = DayViewAdapter()
        binding.list.adapter = adapter

        adapter?.itemClickedListener = object : DayViewAdapter.ItemClickedListener {
            override fun onItemClicked(dayView: DayViewFeed) {
                openFeedForm(dayView)
            }

            override fun onFilterApplied(isFilterEmpty: Boolean) {
                // An empty filter result keeps the categories visible, so the user can pick
                // another category.
                if (isFilterEmpty) setEmptyView(true) else showFeedList()
            }
        }

        binding.categories.setCategorySelectListener(object : KNCategories.CategorySelectListener {
            override fun onCategorySelected(category: CategoriesData) {
                selectedCategory = category
                applyCategoryFilter(category)
            }
        })
    }

    /**
     * Sets up UI listeners such as calendar listeners and refresher listeners.
     */
    private fun setListeners() {
        binding.calendar.setHorizontalCalendarListener(object : NewHorizontalCalendarView.HorizontalCalendarListener {
            override fun onCalendarSwiped(
                dates: ArrayList<String>,
                currentWeekDates: ArrayList<String>
            ) {
            }

            override fun onCalendarSwiped(
                dates: ArrayList<String>,
                currentWeekDates: ArrayList<String>,
                dateMonthModelList: ArrayList<CalendarDay>
            ) {
                dateMonthModels = dateMonthModelList
                updateCalendarDays(dateMonthModelList, true)
            }

            override fun onDaySelected(dayDateMonthModel: CalendarDay) {
                // selectedDay holds the startMillis of the day; feeds are looked up by this exact
                // value.
                selectedDay = dayDateMonthModel.startMillis
                updateHeader(dayDateMonthModel.startMillis)
                showDayFeeds(dayDateMonthModel.startMillis)
            }
        })

        binding.refresher.setOnRefreshListener { refreshData() }
    }

    /**
     * Refreshes the data by re-fetching the calendar days and resetting the category filter.
     */
    private fun refreshData() {
        // Reuses the last swiped date range with isFromCallendarSwipe=false, so the selected day
        // and the header are kept rather than moved to today or the first date. If no swipe has
        // delivered dates yet, only the spinner and the category are reset.
        dateMonthModels?.takeIf { !it.isEmpty() }?.let { updateCalendarDays(it, false) }
        binding.refresher.isRefreshing = false
        // Forces the category strip back to "All", because resetData cleared the categories and
        // selectedCategory.
        binding.categories.onFilterSelected(createAllCategory(), true)
    }

    private fun showFeedList() {
        binding.list.visibility = VISIBLE
        binding.label.visibility = GONE
        binding.categories.visibility = VISIBLE
    }

    /**
     * Sets the empty view state when there are no feeds to display.
     *
     * @param ignoreFilterHide If true, the categories view is left visible.
     */
    private fun setEmptyView(ignoreFilterHide: Boolean) {
        binding.label.visibility = VISIBLE
        binding.list.visibility = GONE
        // Categories are hidden only when the whole day is empty, not when a filter produced no
        // match.
        if (ignoreFilterHide.not()) binding.categories.visibility = GONE
    }

    /**
     * Clears all the data from the adapter, feeds, and categories.
     */
    private fun resetData() {
        adapter?.clearFeedList()
        feedsByDay.clear()
        categories.clear()
        adapter?.notifyDataSetChanged()
        selectedCategory = null
        ensureCategory("All")
        binding.categories.bindData(categories)
        binding.label.visibility = VISIBLE
    }

    /**
     * Shows feeds for the selected day.
     *
     * @param currentDay The selected day represented as a timestamp.
     */
    private fun showDayFeeds(currentDay: Long) {
        adapter?.clearFeedList()
        val daysList = feedsByDay[currentDay]

        // A day with no entry in feedsByDay hides both the list and the categories. A day whose
        // list exists but was emptied by removals still shows the list.
        if (daysList == null) {
            setEmptyView(false)
            return
        }

        showFeedList()
        binding.list.visibility = VISIBLE
        adapter?.setFeedList(daysList)
        adapter?.notifyDataSetChanged()
        binding.list.scrollToPosition(0)
        binding.label.visibility = GONE
        // Filtering is re-applied after every rebuild, because setFeedList replaces the data and
        // would otherwise show all categories.
        selectedCategory?.let {
            binding.categories.onFilterSelected(it, false)
            applyCategoryFilter(it)
        }
    }

    /**
     * Applies the category filter on the adapter's data based on the selected category.
     *
     * @param category The selected category to filter feeds.
     */
    private fun applyCategoryFilter(category: CategoriesData) {
        if (category.name == "All")
            // "All" maps to an empty filter string, which the adapter's filter is given in place
            // of a category name.
            adapter?.filter?.filter("")
        else
            adapter?.filter?.filter(category.name)
    }

    /**
     * Updates the calendar days based on the given date list.
     *
     * @param dateMonthModelList The list of date models for the calendar view.
     * @param isFromCallendarSwipe Indicates whether the update was triggered by a calendar swipe.
     */
    private fun updateCalendarDays(
        dateMonthModelList: ArrayList<CalendarDay>,
        isFromCallendarSwipe: Boolean
    ) {
        // The reset runs before any fetch. The callbacks below add into feedsByDay, so clearing it
        // afterwards would drop feeds that were already delivered.
        resetData()// Clean all data

        // Update the last data fetched time
        lastDataFetched = System.currentTimeMillis()
        // Requests one range from the first day's start to the last day's end. This assumes the
        // list is non-empty and in chronological order; an empty list throws here, because
        // resetData has already run.
        requestDayList(dateMonthModelList[0].startMillis, dateMonthModelList.last().endMillis)

        // Fetch day list for each date
        dateMonthModelList.forEach { calendarDay ->
            getEachDayList(
                "${calendarDay.dayText}${calendarDay.monthText}${calendarDay.yearText}",
                calendarDay.startMillis
            )
        }

        if (isFromCallendarSwipe) {
            // After a swipe, today is selected if it is in the new range; otherwise the first date
            // is selected. The old selection is cleared in calendarList before selectedDay is
            // overwritten.
            val todayIndex = dateMonthModelList.indexOfFirst { it.isToday }
            if (todayIndex != -1) {
                // selectedDay is 0 before any day has been chosen, so there is nothing to
                // deselect.
                if (selectedDay != 0L)
                    binding.calendar.calendarList.find { it.startMillis == selectedDay }?.isSelected = false

                selectedDay = dateMonthModelList[todayIndex].startMillis
                updateHeader(dateMonthModelList[todayIndex].startMillis)
            } else {
                if (selectedDay != 0L)
                    binding.calendar.calendarList.find { it.startMillis == selectedDay }?.isSelected = false

                selectedDay = dateMonthModelList[0].startMillis
                updateHeader(dateMonthModelList[0].startMillis)

                binding.calendar.calendarList.find { calendarDay ->  //Select first date
                    calendarDay.startMillis == dateMonthModelList[0].startMillis
                }?.apply {
                    isSelected = true
                }
                binding.calendar.notifyCalendarChanged()
            }

            // The subtitle shows the fourth date's displayText, but only when the range has at
            // least five days.
            if (dateMonthModelList.size > 4) {
                binding.subtitle.text = dateMonthModelList[3].displayText
            }
        }
    }

    private fun requestDayList(startDate: Long, endDate: Long) {
        val dayViewHelper = DayViewHelper()
        dayViewHelper.requestDayList(context, startDate, endDate)
    }

    /**
     * Fetches the form reminders of a specific date and keeps the feeds of that day updated.
     *
     */
    private fun getEachDayList(dateInString: String, startTimeStamp: Long) {
        DayViewHelper()
            .getDayListByType(
                context,
                dateInString,
                "formReminders",
                object : DayViewHelper.DayListCallback {
                    override fun onDayListSuccess(dayViewFeed: DayViewFeed) {
                        // Callbacks carry no day of their own, so the captured start of the
                        // requested day becomes the feed's currentDay and its key in feedsByDay.
                        dayViewFeed.currentDay = startTimeStamp
                        addFeed(dayViewFeed)
                    }

                    override fun onDayListChanged(dayViewFeed: DayViewFeed) {
                        dayViewFeed.currentDay = startTimeStamp
                        addFeed(dayViewFeed)
                    }

                    override fun onDayListRemoved(dayViewFeed: DayViewFeed) {
                        dayViewFeed.currentDay = startTimeStamp
                        removeFeed(dayViewFeed)
                    }

                    override fun onDayListDeleted(dayViewFeed: DayViewFeed) {

                    }

                    override fun onDayListFailure() {
                    }
                })
    }

    /**
     * Updates the header text to display the formatted date for the selected day.
     *
     * @param dateInMs The timestamp of the selected day in milliseconds.
     */
    private fun updateHeader(dateInMs: Long) {
        val dateStr = formatHeaderDate(dateInMs)
        binding.footer.text = dateStr
        LogInstrumentation.d("DAYVIEW_TEST","Header: $dateInMs")
    }

    /**
     * Formats the header date to a human-readable string.
     *
     * @param mills The timestamp of the date to format in milliseconds.
     * @return A string representation of the formatted date.
     */
    private fun formatHeaderDate(mills: Long): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = mills

        return "${
            DateTimeUtils.getTodayOrDate(
                context,
                mills,
                DateTimeUtils.getDayName(
                    context,
                    calendar.get(Calendar.DAY_OF_WEEK)
                )
            )
        }, ${DateTimeUtils.formatDayMonthEnglish(mills)}"
    }

    /**
     * Checks if two DayViewFeed items have the same key.
     *
     * @param it The day view feed item to compare.
     * @return True if they match, false otherwise.
     */
    private fun DayViewFeed.sameKey(it: DayViewFeed) =
        it.key == key

    /**
     * Adds a DayViewFeed to the corresponding day's feed list in the feedsByDay map.
     *
     * @param dayViewFeed The feed to add.
     */
    private fun addFeed(dayViewFeed: DayViewFeed) {
        if (feedsByDay.containsKey(dayViewFeed.currentDay)) {
            feedsByDay[dayViewFeed.currentDay]?.run {
                // Any existing entry with the same key is removed first, so success and change
                // callbacks for one reminder replace it instead of duplicating it.
                removeIf { dayViewFeed.sameKey(it) }

                // Keeps each day's list ordered by remAt ascending. The new feed goes before the
                // first strictly later one, so equal remAt values keep their arrival order. For
                // example, inserting remAt=5 into [3,5,8] gives [3,5,5,8].
                val position = indexOfFirst { feed -> feed.remAt > dayViewFeed.remAt }
                if (position == -1) // Add to the end
                    add(dayViewFeed)
                else  // Add to the found position
                    add(position, dayViewFeed)
            }
        } else {
            feedsByDay[dayViewFeed.currentDay] = arrayListOf(dayViewFeed)
        }

        // The visible list is rebuilt only when the feed belongs to the day currently shown.
        if (DateTimeUtils.isSameYearDay(
                dayViewFeed.currentDay,
                selectedDay
            )
        ) showDayFeeds(selectedDay)
        // Each distinct non-empty loc becomes a filter category. Categories are only added here,
        // and only resetData clears them.
        dayViewFeed.loc?.let { ensureCategory(it) }
    }

    /**
     * Checks if two DayViewFeed items have the same key.
     *
     * @param it The day view feed item to compare.
     * @return True if they match, false otherwise.
     */
    private fun DayViewFeed.sameKeyForRemoval(it: DayViewFeed) =
        it.key == key

    /**
     * Removes a DayViewFeed item from the corresponding day's feed list in the feedsByDay map.
     *
     * @param dayViewFeed The feed to remove.
     */
    internal fun removeFeed(dayViewFeed: DayViewFeed) {
        if (feedsByDay.containsKey(dayViewFeed.currentDay)) {
            feedsByDay[dayViewFeed.currentDay]?.run {
                removeIf { dayViewFeed.sameKeyForRemoval(it) }
            }
        }
        // The current day is always redrawn, even when the removed feed belonged to another day.
        showDayFeeds(selectedDay)
    }

    /**
     * Initializes the view binding and sets up listeners and adapters.
     *
     * @param context The context in which the view is being instantiated.
     */
    private fun initBinding(context: Context) {
        binding = CalendarCategoriesBinding.inflate(LayoutInflater.from(context), this, true)
        setupViews()
    }

    /**
     * Refreshes only when a fetch has happened and is more than 300000 ms (5 minutes) old. For
     * example, a fetch at t=0 and a resume at t=300001 triggers refreshData, but a resume at
     * t=300000 does not.
     */
    fun onResume() {
        // Refresh when the data is older than five minutes
        if (lastDataFetched != 0L && System.currentTimeMillis() - lastDataFetched > 300000L)
            refreshData()
    }

    /**
     * Creates a "All" category for selection in the category view.
     *
     * @return A CategoriesData object representing "All" category.
     */
    private fun createAllCategory(): CategoriesData {
        return CategoriesData().apply {
            name = "All"
        }
    }

    private fun ensureCategory(category: String) {
        // Names that are empty or already present are ignored. Only "All" starts as selected.
        if (!categories.any { it.name == category } && category.isNotEmpty()) {
            categories.add(CategoriesData().apply {
                this.name = category
                if (category == "All") this.isSelected = true
            })
            binding.categories.visibility = VISIBLE
            binding.categories.bindData(categories)
        }
    }

    private fun openFeedForm(dayView: DayViewFeed) {
        val form = UserForm().apply {
            key = dayView.id
            name = dayView.name
            isFromLocation = dayView.locId.isNotEmpty()
            remindCompleteBy = dayView.respAt
            remindedAt = dayView.remAt
        }
        val intent = Intent(context, FormViewActivity::class.java).apply {
            putExtra("form_id", dayView.id)
            // A reminder without a response opens as a new form carrying a UserForm. One with
            // respId opens that response for editing.
            putExtra("is_new", dayView.respId.isEmpty())
            putExtra("attachmentForm", false)
            putExtra("dayViewData", dayView)

            if (dayView.respId.isNotEmpty()) {
                putExtra("formResponseId", dayView.respId)
                putExtra("editedFormResponseKey", dayView.respId)
                // respAt is sent both as a Long and as strings under several keys.
                putExtra("form_response_id", dayView.respAt.toString())
                putExtra("form_timestamp", dayView.respAt.toString())
                putExtra("formSubmittedAt", dayView.respAt)
                putExtra("form_name", dayView.name)
                putExtra("userId", dayView.respUId)
                putExtra("is_new", false)
                putExtra("is_edit", true)
                putExtra("is_my_responses", true)
                putExtra("isReceivedForm", false)
            } else {
                putExtra("user_form", form)
            }
        }
        // Nothing is launched until resultLauncher has been assigned by the host.
        resultLauncher?.launch(intent)
    }

}
