/*
 * Runs a bottom-sheet filter panel for task and report lists. show inflates the layout, binds the
 * views, loads active locations, wires the listeners and restores saved choices, then shows the
 * sheet. Choices stay in this object's one-slot arrays and fields until applyFilters copies them
 * into the shared FilterState object, whose maps are keyed by issueType so each list keeps its own
 * saved location, date range and report filter. Applying reports back through the FilterListener,
 * posts a FilterHighlightEvent on the EventBus and, outside form search, asks FilterManager for
 * filtered data. Subclasses can override the layout, visibility, apply and default-date hooks.
 */
package com.renrirel.knownuggetssdk.customViews.filterView

import androidx.core.util.Pair
import bolts.Task

import dialog.SelectionListDialog

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.StringResourceIds
import com.renrirel.knownuggetssdk.StyleResourceIds
import com.renrirel.knownuggetssdk.bus.events.FilterHighlightEvent
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation
import com.renrirel.knownuggetssdk.modelClasses.TaskFilterSelection
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import app.config.OrgConfigCache
import app.filter.FilterManager

import keyboard.KeyboardHelper


import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone

import filterstate.FilterListener
import filterstate.FilterState

@Instrumented
open class FilterView(context: Context) {
    /**
     * Held as a generic Context but cast to Activity and AppCompatActivity when the sheet,
     * selection lists and date picker are shown, so callers must pass an AppCompatActivity.
     */
    var context: Context? = context
        private set

    private var bottomSheetDialog: BottomSheetDialog? = null

    private var dismissButton: ImageView? = null
    /**
     * Readable from outside but set only by bindViews; its alpha doubles as the "filters active"
     * cue, 1f when something is chosen and 0.3f after Clear all.
     */
    var clearButton: TextView? = null
        private set
    private var locationText: TextView? = null
    private var sortText: TextView? = null
    private var sourceText: TextView? = null
    private var locationLayout: ConstraintLayout? = null
    private var sourceLayout: ConstraintLayout? = null
    private var sortLayout: ConstraintLayout? = null

    private var dateLayout: RelativeLayout? = null
    private var statusRadioGroup: RadioGroup? = null
    private var reportRadioGroup: RadioGroup? = null
    private var reportLabel: TextView? = null
    private var dateHint: TextView? = null
    private var searchLayout: RelativeLayout? = null
    private var searchEditText: EditText? = null

    /**
     * Epoch milliseconds sent to the callback and FilterManager; 0 in both means no date bound,
     * and resetFilters returns them to 0.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var completedRadio: RadioButton? = null

    /**
     * Kept across show calls, so reopening the sheet reuses earlier entries; loadLocations only
     * adds locations the list does not already contain.
     */
    private val locationList = ArrayList<ConfigLocation>()
    /**
     * One-element arrays act as mutable holders: the selection dialog methods receive the array
     * and their listeners write the choice into slot 0, which applyFilters and Clear all then read
     * or null.
     */
    private val selectedLocations = arrayOfNulls<ConfigLocation>(1)
    private val selectedSources = arrayOfNulls<TaskFilterSelection>(1)
    private val selectedSorts = arrayOfNulls<TaskFilterSelection>(1)

    private var dateText: TextView? = null

    private var applyButton: TextView? = null

    /**
     * Slot 0 holds the chosen picker range; Pair(0L, 0L) stands for no range, and applyFilters
     * converts only when both ends are nonzero. The array is handed to the picker listener, which
     * writes into it.
     */
    private var dateRange: Array<Pair<Long, Long>?> = arrayOf<Pair<Long, Long>?>(Pair(0L, 0L))

    /**
     * Set on each show call and used for every result this view reports.
     */
    var callback: FilterListener? = null
        private set
    /**
     * Key into every FilterState map, so each issue type restores and saves its own filters.
     */
    open var issueType = ""
    private var nuggetId = ""
    var reportFilter = ""
    var statusFilter = ""
    /**
     * Set by Clear all outside form search so the next applyFilters wipes the stored filters
     * instead of saving them; a status radio change sets it back to false.
     */
    var cancelled = false
    /**
     * True only when the caller asks for it and OrgConfigCache.tempQuerySearch is on; it switches
     * visible controls, button text, the date limit and whether FilterManager is called.
     */
    private var formSearch = false
    var searchQuery = ""

    private var selectedLocationIds: ArrayList<String>? = ArrayList()
    private var otherFilterIds = ArrayList<Any?>()


    /**
     * Each call re-inflates the layout and rebinds every view, so view fields always point at the
     * latest inflated sheet while FilterState carries choices between calls.
     */
    fun show(
        nuggetId: String?,
        issueType: String,
        isFormSearch: Boolean,
        filterViewCallback: FilterListener
    ) {
        // A null nuggetId keeps the value from an earlier show call rather than clearing it.
        nuggetId?.let { this.nuggetId = it }
        this.issueType = issueType
        callback = filterViewCallback
        // Must be set before bindViews, because updateVisibility and the date listener read
        // formSearch.
        formSearch = if (OrgConfigCache.tempQuerySearch) isFormSearch else false
        cancelled = false

        val activity = context as Activity
        val layoutInflater = activity.layoutInflater
        val dialogView = layoutInflater.inflate(getLayoutId(), null)

        // bindViews runs before showBottomSheet so listeners and restored values are in place when
        // the sheet appears.
        bindViews(dialogView!!)
        showBottomSheet(activity, dialogView)
    }

    private var lastQuery = ""

    /**
     * Order matters: bindClickListeners ends by filling the default one-day range, and
     * restoreSavedState runs after it so a saved range for this issueType replaces that default in
     * both dateRange and the date text.
     */
    private fun bindViews(dialogView: View) {
        dismissButton = dialogView.findViewById(ResourceIds.ivCloseFilter)
        clearButton = dialogView.findViewById(ResourceIds.tvClearAll)
        locationText = dialogView.findViewById(ResourceIds.tvLocation)
        sortText = dialogView.findViewById(ResourceIds.tvSort)
        sourceText = dialogView.findViewById(ResourceIds.tvSource)
        locationLayout = dialogView.findViewById(ResourceIds.clLocation)
        sourceLayout = dialogView.findViewById(ResourceIds.clSource)
        sortLayout = dialogView.findViewById(ResourceIds.clSort)
        dateLayout = dialogView.findViewById(ResourceIds.rlDateRange)
        reportRadioGroup = dialogView.findViewById(ResourceIds.rgReportFilter)
        statusRadioGroup = dialogView.findViewById(ResourceIds.rgStatusFilter)
        reportLabel = dialogView.findViewById(ResourceIds.tvReportLabel)
        dateText = dialogView.findViewById(ResourceIds.tvDateRange)
        dateHint = dialogView.findViewById(ResourceIds.tvDateHint)
        searchLayout = dialogView.findViewById(ResourceIds.rlSearch)
        searchEditText = dialogView.findViewById(ResourceIds.etSearch)
        applyButton = dialogView.findViewById(ResourceIds.tvApply)
        completedRadio = dialogView.findViewById(ResourceIds.rbCompleted)

        updateVisibility()
        loadLocations(locationList)
        bindClickListeners()
        restoreSavedState()
    }

    /**
     * Form search hides the report radio group and label, shows the search box and date hint, and
     * labels the button as search; otherwise the reverse.
     */
    open fun updateVisibility(){

        if (formSearch) {

            reportRadioGroup?.visibility = View.GONE
            reportLabel?.visibility = View.GONE

            applyButton?.text = context?.getString(StringResourceIds.searchButtonText)

            searchLayout?.visibility = View.VISIBLE
            dateHint?.visibility = View.VISIBLE

        } else {

            reportRadioGroup?.visibility = View.VISIBLE
            reportLabel?.visibility = View.VISIBLE

            applyButton?.text = context?.getString(StringResourceIds.applyButtonText)

            searchLayout?.visibility = View.GONE
            dateHint?.visibility = View.GONE

        }


    }

    /**
     * Runs asynchronously through the Bolts continuation. Each map entry is kept only when its
     * value is a map with a nonempty String "name" and "isActive" exactly true; the map key
     * becomes the location id. A null task result adds nothing and skips onLocationsLoaded.
     */
    private fun loadLocations(locationList: ArrayList<ConfigLocation>) {
        OrgConfigCache.getConfigLocations(context)?.continueWith { it: Task<HashMap<String, String>> ->
            val locations = HashMap<String, Object>()
            if(it.getResult()!=null) {
                locations.putAll(it.getResult() as HashMap<String, Object>)
                for (key in locations.keys) {
                    // Entries with a missing or non-String name, or a value that is not a map, are
                    // dropped without error.
                    if (locations.containsKey(key) && locations[key] is HashMap<*, *> && (locations[key] as HashMap<*, *>).containsKey(
                            "name"
                        ) && (locations[key] as HashMap<*, *>)[("name")] is String
                    ) {
                        if ((locations[key] as HashMap<*, *>)[("name")]?.toString()?.isEmpty() == true) {
                            continue
                        } else {
                            val location =
                                ConfigLocation()
                            val locationObj = locations[key] as Map<*, *>
                            location.name = (locationObj["name"] ?: "").toString()
                            location.id = key
                            if (locationObj.containsKey("isActive") && locationObj["isActive"] is Boolean && (locationObj["isActive"] as Boolean?) == true) {
                                if (!locationList.contains(location)) {
                                    locationList.add(location)
                                }
                            }
                        }
                    }
                }

                if (locationList.size > 0) {
                    // Sorted by String.compareTo on name, which is case-sensitive, so "Zeta" sorts
                    // before "alpha".
                    locationList.sortWith { o1: ConfigLocation, o2: ConfigLocation ->
                        o1.name.compareTo(
                            o2.name
                        )
                    }
                }
                // Subclass hook called with the filtered, sorted list after each load; the base
                // version does nothing.
                onLocationsLoaded(locationList)
            }
            null
        }
    }

    open fun onLocationsLoaded(locationList: ArrayList<ConfigLocation>){

    }

    /**
     * Restores only when the saved id for this issueType equals the issueType, which applyFilters
     * stores on a successful apply and resetFilters replaces with "". Each restored piece also
     * lights the Clear button.
     */
    private fun restoreSavedState() {
        // Copies this issueType's saved location and range into the shared current fields so the
        // picker and applyFilters see them.
        if (FilterState.selectedIdMap[issueType] == issueType) {
            FilterState.location = FilterState.locationMap[issueType]
            FilterState.dateRange = FilterState.dateRangeMap[issueType]
            if (FilterState.location != null) {
                locationText?.text = FilterState.location?.name
                selectedLocations[0] = FilterState.location
                clearButton?.alpha = 1f
            }
            if (FilterState.dateRange != null) {
                val timeZone = TimeZone.getDefault()
                // Picker values are UTC-midnight millis; subtracting the local offset shifts them
                // before formatting. With an offset of 3,600,000 (one hour ahead), a start of X is
                // formatted as X − 3,600,000.
                val offset = timeZone.getOffset(FilterState.dateRange!!.first!!)
                dateText?.text = (DateTimeUtils.formatWithPattern(
                    FilterState.dateRange!!.first!! - offset,
                    "dd MMM yyyy"
                ) + " - "
                        + DateTimeUtils.formatWithPattern(
                    FilterState.dateRange!!.second!! - offset,
                    "dd MMM yyyy"
                ))
                dateRange[0] = FilterState.dateRange!!
                clearButton?.alpha = 1f
            }
            if (FilterState.searchText != null && FilterState.searchText!!.isNotEmpty()) {
                searchEditText?.setText(FilterState.searchText)
                clearButton?.alpha = 1f
            }
            // Radio positions map as "all" to child 0, "reportedByMe" to child 1 and
            // "sharedWithMe" to child 2; the group's layout must keep that child order.
            if (FilterState.reportFilterMap.isNotEmpty()) {
                if (FilterState.reportFilterMap[issueType] == "all") {
                    (reportRadioGroup?.getChildAt(0) as RadioButton).isChecked = true
                } else if (FilterState.reportFilterMap[issueType] == "reportedByMe") {
                    (reportRadioGroup?.getChildAt(1) as RadioButton).isChecked = true
                } else if (FilterState.reportFilterMap[issueType] == "sharedWithMe") {
                    (reportRadioGroup?.getChildAt(2) as RadioButton).isChecked = true
                }
                // Set directly because the report listener is attached only after this block, so
                // the programmatic check above does not fire it.
                FilterState.reportFilterMap[issueType]?.let { reportFilter = it }
                clearButton?.alpha = 1f
            }

            // Source, sort and status come from the single shared FilterState fields, not
            // per-issueType maps, so they carry over between issue types.
            if(FilterState.source?.id?.isNotEmpty() == true){
                sourceText?.text = FilterState.source?.name
                selectedSources[0] = FilterState.source
                clearButton?.alpha = 1f
            }

            if(FilterState.sort?.id?.isNotEmpty() == true){
                sortText?.text = FilterState.sort?.name
                selectedSorts[0] = FilterState.sort
                clearButton?.alpha = 1f
            }

            FilterState.statusFilter?.let {
                if (it.isNotEmpty()) {
                    when (it) {
                        "notStarted" ->
                            (statusRadioGroup?.getChildAt(0) as? RadioButton)?.isChecked = true

                        "inProgress" ->
                            (statusRadioGroup?.getChildAt(1) as? RadioButton)?.isChecked = true

                        "completed" ->
                            (statusRadioGroup?.getChildAt(2) as? RadioButton)?.isChecked = true
                    }
                    clearButton?.alpha = 1f
                }
            }



        }
        // Listeners are attached after restoring so restoring does not run them. Any change yields
        // "all", "reportedByMe" or "sharedWithMe", so every change lights the Clear button.
        reportRadioGroup?.setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val radioReportedByMe = group.findViewById<RadioButton>(ResourceIds.rbReportedByMe)
                val radioSharedWithMe = group.findViewById<RadioButton>(ResourceIds.rbSharedWithMe)
                reportFilter = if (radioReportedByMe != null && radioReportedByMe.isChecked) {
                    "reportedByMe"
                } else if (radioSharedWithMe != null && radioSharedWithMe.isChecked) {
                    "sharedWithMe"
                } else {
                    "all"
                }
                if (reportFilter.isNotEmpty()) {
                    clearButton?.alpha = 1f
                }
            }
        })

        // Writes the status straight into FilterState without waiting for apply, and clears a
        // pending Clear all.
        statusRadioGroup?.setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val radioNotStarted =
                    group.findViewById<RadioButton>(ResourceIds.rbNotStarted)
                val radioInProgress =
                    group.findViewById<RadioButton>(ResourceIds.rbInProgress)
                val radioCompleted = group.findViewById<RadioButton>(ResourceIds.rbCompleted)

                statusFilter = if (radioNotStarted != null && radioNotStarted.isChecked) {
                    "notStarted"
                } else if (radioInProgress != null && radioInProgress.isChecked) {
                    "inProgress"
                } else if (radioCompleted != null && radioCompleted.isChecked) {
                    "completed"
                } else {
                    ""
                }
                FilterState.statusFilter = statusFilter
                cancelled = false
            }
        })


    }

    /**
     * Source and sort option lists are fixed here and built only when their layouts exist in the
     * inflated view; location, clear, date, apply and dismiss views are required, since they are
     * force-unwrapped.
     */
    private fun bindClickListeners() {
        locationLayout!!.setOnClickListener { showLocationDialog(locationText, locationList, selectedLocations) }
        if (sourceLayout != null) {
            val mTvSourceList = ArrayList<TaskFilterSelection>()
            val adHocSource = TaskFilterSelection()
            adHocSource.name = "Ad-Hoc Tasks"
            // Source ids are "-at" for ad-hoc and "-ft" for follow-up tasks; these ids travel in
            // FilterState.source.
            adHocSource.id = "-at"
            mTvSourceList.add(adHocSource)
            val followUpSource = TaskFilterSelection()
            followUpSource.name = "Follow-up Tasks"
            followUpSource.id = "-ft"
            mTvSourceList.add(followUpSource)
            sourceLayout!!.setOnClickListener { showSourceDialog(sourceText, mTvSourceList, selectedSources) }
        }

        if (sortLayout != null) {
            val mTvSortList = ArrayList<TaskFilterSelection>()
            val nearestDeadlineSort = TaskFilterSelection()
            nearestDeadlineSort.name = "Deadline (Nearest First)"
            // Sort ids pair "-deadline" with nearest first and "deadline" with farthest first,
            // "title" with A to Z and "-title" with Z to A.
            nearestDeadlineSort.id = "-deadline"
            mTvSortList.add(nearestDeadlineSort)
            val farthestDeadlineSort = TaskFilterSelection()
            farthestDeadlineSort.name = "Deadline (Farthest First)"
            farthestDeadlineSort.id = "deadline"
            mTvSortList.add(farthestDeadlineSort)
            val nameAscendingSort = TaskFilterSelection()
            nameAscendingSort.name = "Name (A to Z)"
            nameAscendingSort.id = "title"
            mTvSortList.add(nameAscendingSort)
            val nameDescendingSort = TaskFilterSelection()
            nameDescendingSort.name = "Name (Z to A)"
            nameDescendingSort.id = "-title"
            mTvSortList.add(nameDescendingSort)
            sortLayout!!.setOnClickListener { showSortDialog(sortText, mTvSortList, selectedSorts) }
        }
        searchLayout?.setOnClickListener {
            searchEditText?.requestFocus()
            KeyboardHelper.showKeyboard(context, searchEditText)
        }
        // Resets every control to its placeholder and the date to the default one-day range, then
        // either reports the cleared state at once (form search) or waits for applyFilters.
        clearButton!!.setOnClickListener {
            if (context != null) {
                locationText?.text = context!!.getString(StringResourceIds.locationPlaceholder)
                selectedLocations[0] = null
                FilterState.locationMap[issueType] = null
                // Clearing the whole map drops saved locations for every issue type, not only this
                // one.
                FilterState.locationMap.clear()
                FilterState.location = null
            }
            if (dateText != null && context != null) {
                dateText?.text = ""
                dateText?.hint = context!!.getString(StringResourceIds.dateRangeHint)
                dateRange = arrayOf<Pair<Long, Long>?>(Pair(0L, 0L))
                FilterState.dateRange = null
                startTime = 0L
                endTime = 0L
            }
            searchEditText?.setText("")
            // Checking child 0 fires the radio listeners, which set reportFilter to "all" and
            // statusFilter to "notStarted" when those children are the matching buttons.
            reportRadioGroup?.let { group -> (group.getChildAt(0) as RadioButton).isChecked = true }
            statusRadioGroup?.let { group -> (group.getChildAt(0) as RadioButton).isChecked = true }
            if (sourceText != null) {
                sourceText?.text = ""
                sourceText?.hint = context!!.getString(StringResourceIds.sourceHint)
                selectedSources[0] = null
                FilterState.source = null
            }
            if (sortText != null) {
                sortText?.text = ""
                sortText?.hint = context!!.getString(StringResourceIds.sortHint)
                selectedSorts[0] = null
                FilterState.sort = null
            }
            // Refills dateRange after it was zeroed above, so slot 0 again holds one day ago to
            // now.
            setDefaultDateRange(dateRange)
            clearButton?.alpha = 0.3f
            if (formSearch) {
                resetFilters()
                // The trailing true marks the report as a cleared state; startTime and endTime are
                // already 0 from resetFilters.
                callback?.onSaveClicked(
                    nuggetId,
                    startTime,
                    endTime,
                    selectedLocationIds,
                    reportFilter,
                    issueType,
                    searchEditText?.text.toString().trim(),
                    true
                )
                org.greenrobot.eventbus.EventBus.getDefault().post(FilterHighlightEvent(false, issueType))
            } else {
                // Applied on the next apply click
                cancelled = true
            }
        }
        dateLayout!!.setOnClickListener { showDateRangePicker(dateRange) }
        // Gives a fresh sheet a one-day range before any saved state is restored.
        setDefaultDateRange(dateRange)
        applyButton!!.setOnClickListener { applyFilters() }
        // hide keeps the dialog object, which showBottomSheet reuses on the next show.
        dismissButton!!.setOnClickListener { bottomSheetDialog?.hide() }

    }

    /**
     * Lists the loaded locations in a searchable dialog. Picking stores the location in slot 0 and
     * FilterState.location; clearing resets both and the placeholder text.
     */
    private fun showLocationDialog(
        tvLocation: TextView?,
        mLocationList: ArrayList<ConfigLocation>,
        selectedLocation: Array<ConfigLocation?>
    ) {
        val list = ArrayList<Any>(mLocationList)
        try {
            // A finishing Activity gets no dialog. Any exception while showing, such as a failed
            // cast of context, is printed and swallowed.
            if (!(context as Activity).isFinishing) {
                val selectionDialog = SelectionListDialog()
                selectionDialog.setSearchable(true)
                selectionDialog.setItems(list)
                selectionDialog.setSelectionListener(object : SelectionListDialog.OnSelectionListener {
                    override fun onClearSelectionClicked() {
                        if (tvLocation != null) {
                            FilterState.location = null
                            selectedLocation[0] = null
                            tvLocation.text = (context as Activity).getString(StringResourceIds.locationPlaceholder)
                        }
                    }

                    override fun onItemSelected(selectedItem: Any) {
                        if (selectedItem is ConfigLocation) {
                            selectedLocation[0] = selectedItem
                            FilterState.location = selectedItem
                            if (tvLocation != null) {
                                tvLocation.text = selectedItem.name
                                clearButton?.alpha = 1f
                            }
                        }
                    }
                })
                selectionDialog.show((context as AppCompatActivity).supportFragmentManager, "ProjectsListDialog")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picking writes slot 0 and FilterState.sort; clearing only restores the hint text, so the
     * earlier choice stays in slot 0 and FilterState.
     */
    private fun showSortDialog(
        tvSort: TextView?,
        mTvSortList: ArrayList<TaskFilterSelection>,
        selectedSort: Array<TaskFilterSelection?>
    ) {
        val list = ArrayList<Any>(mTvSortList)
        try {
            if (!(context as Activity).isFinishing) {
                val selectionDialog = SelectionListDialog()
                selectionDialog.setSearchable(false)
                selectionDialog.setItems(list)
                selectionDialog.setSelectionListener(object : SelectionListDialog.OnSelectionListener {
                    override fun onClearSelectionClicked() {
                        if (tvSort != null) {
                            tvSort.text = (context as Activity).getString(StringResourceIds.sortHint)
                        }
                    }

                    override fun onItemSelected(selectedItem: Any) {
                        if (selectedItem is TaskFilterSelection) {
                            selectedSort[0] = selectedItem
                            FilterState.sort = selectedItem
                            if (tvSort != null) {
                                tvSort.text = selectedItem.name
                                clearButton?.alpha = 1f
                            }
                        }
                    }
                })
                selectionDialog.show((context as AppCompatActivity).supportFragmentManager, "ProjectsListDialog")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as the sort dialog, using FilterState.source and the source placeholder on clear.
     */
    private fun showSourceDialog(
        tvSource: TextView?,
        sourceList: ArrayList<TaskFilterSelection>,
        selectedSource: Array<TaskFilterSelection?>
    ) {
        val list = ArrayList<Any>(sourceList)
        try {
            if (!(context as Activity).isFinishing) {
                val selectionDialog = SelectionListDialog()
                selectionDialog.setSearchable(false)
                selectionDialog.setItems(list)
                selectionDialog.setSelectionListener(object : SelectionListDialog.OnSelectionListener {
                    override fun onClearSelectionClicked() {
                        if (tvSource != null) {
                            tvSource.text = (context as Activity).getString(StringResourceIds.sourcePlaceholder)
                        }
                    }

                    override fun onItemSelected(selectedItem: Any) {
                        if (selectedItem is TaskFilterSelection) {
                            selectedSource[0] = selectedItem
                            FilterState.source = selectedItem
                            if (tvSource != null) {
                                tvSource.text = selectedItem.name
                                clearButton?.alpha = 1f
                            }
                        }
                    }
                })
                selectionDialog.show((context as AppCompatActivity).supportFragmentManager, "ProjectsListDialog")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Preselects the saved range only when the last applied id is this issueType, so another
     * list's saved range is not shown here.
     */
    private fun showDateRangePicker(startEndTimeStamp: Array<Pair<Long, Long>?>) {
        val builder = MaterialDatePicker.Builder.dateRangePicker()
        if (FilterState.selectedId == issueType && FilterState.dateRange != null) {
            builder.setSelection(FilterState.dateRange)
        }
        // The constraints builder adds no date bounds, so any date can be picked.
        val constraintsBuilder = CalendarConstraints.Builder()
        try {
            builder.setCalendarConstraints(constraintsBuilder.build())
            val picker = builder.build()
            setupDatePickerListeners(picker, startEndTimeStamp)
            picker.show((context as AppCompatActivity).supportFragmentManager, picker.toString())
        } catch (e: IllegalArgumentException) {
            // An invalid picker configuration leaves the picker unshown
        }
    }

    /**
     * On confirm, the selection is stored in startEndTimeStamp[0] and shown as text; negative and
     * cancel do nothing, so the previous range stays.
     */
    private fun setupDatePickerListeners(
        materialCalendarPicker: MaterialDatePicker<Pair<Long, Long>>,
        startEndTimeStamp: Array<Pair<Long, Long>?>
    ) {
        val timeZone = TimeZone.getDefault()
        materialCalendarPicker.addOnPositiveButtonClickListener {
            if (materialCalendarPicker.selection != null) {
                val selection = materialCalendarPicker.selection!!
                if (formSearch) {
                    // Form search allows at most 30 days
                    if (selection.second - selection.first > 2592000000L) {
                        AlertDialogHelper.showMessageDialog(
                            context,
                            context?.getString(StringResourceIds.dateRangeLimitMessage)
                        )
                        return@addOnPositiveButtonClickListener
                    }
                }
                startEndTimeStamp[0] = selection
                dateText?.text = (DateTimeUtils.formatWithPattern(
                    materialCalendarPicker.selection!!.first - timeZone.getOffset(materialCalendarPicker.selection!!.first),
                    "dd MMM yyyy"
                ) + " - "
                        + DateTimeUtils.formatWithPattern(
                    materialCalendarPicker.selection!!.second - timeZone.getOffset(materialCalendarPicker.selection!!.second),
                    "dd MMM yyyy"
                ))
                clearButton?.alpha = 1f
                LogInstrumentation.e("DateRangeText", "${materialCalendarPicker.selection!!.first}")
            }
        }
        materialCalendarPicker.addOnNegativeButtonClickListener { }
        materialCalendarPicker.addOnCancelListener { }
    }


    /**
     * Converts the range, stores the search text and location, posts the highlight event, then
     * either resets (after Clear all) or saves per-issueType state and requests data. The Boolean
     * onSaveClicked overload is always called before the detailed one.
     */
    open fun applyFilters() {

        // Example: with a local offset of 3,600,000 ms, both picker ends are shifted back by that
        // amount before DateTimeUtils snaps the start to start of day and the end to end of day.
        if (dateRange[0]!!.first != 0L && dateRange[0]!!.second != 0L) {
            val timeZone = TimeZone.getDefault()
            // The offset taken at the start date is reused for the end date, so a range that
            // crosses a daylight-saving change shifts both ends by the same amount.
            val offset = timeZone.getOffset(dateRange[0]!!.first!!)
            startTime = DateTimeUtils.getStartOfDay(dateRange[0]!!.first!! - offset)
            endTime = DateTimeUtils.getEndOfDay(dateRange[0]!!.second!! - offset)
            LogInstrumentation.d("offset", "$offset")
            FilterState.dateRange = dateRange[0]
        }


        FilterState.searchText = searchEditText?.text.toString().trim()
        if (selectedLocations[0] != null) {
            // The chosen location's id replaces the contents of selectedLocationIds. With no
            // selection, the list is emptied instead.
            selectedLocationIds!!.clear()
            selectedLocationIds!!.add(selectedLocations[0]!!.id)
            FilterState.location = selectedLocations[0]
        } else selectedLocationIds?.clear()

        // Only "sent" is split: with a nonempty nuggetId the event id is "sent_form", otherwise
        // "sent"; other issue types pass through unchanged.
        val filterId = if (issueType == "sent") {
            if (nuggetId.isNotEmpty()) "sent_form" else "sent"
        } else issueType
        if ((selectedLocationIds == null && startTime == 0L && endTime == 0L)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(FilterHighlightEvent(false, filterId))
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().post(FilterHighlightEvent(true, filterId))
        }

        // After Clear all these wipes run even though dateRange was just copied into FilterState,
        // so no range survives.
        if (cancelled) {
            FilterState.locationMap[issueType] = null
            FilterState.location = null
            FilterState.dateRange = null
            FilterState.source = null
            FilterState.sort = null
            FilterState.statusFilter = null
        }

        // Stored before the branch below, so showDateRangePicker treats this issueType as the last
        // applied one even on the reset path.
        FilterState.selectedId = issueType
        bottomSheetDialog?.dismiss()


        // Clear all, or nothing selected: reset the stored filters and report a cleared state
        if (cancelled || (selectedLocationIds == null && startTime == 0L && endTime == 0L && reportFilter.isEmpty())) {
            resetFilters()
            callback?.onSaveClicked(true)
            callback?.onSaveClicked(
                nuggetId,
                startTime,
                endTime,
                selectedLocationIds,
                reportFilter,
                issueType,
                searchEditText?.text.toString().trim(),
                true
            )
            return
        }


        callback?.onSaveClicked(false)

        callback?.onSaveClicked(
            nuggetId,
            startTime,
            endTime,
            selectedLocationIds,
            reportFilter,
            issueType,
            searchEditText?.text.toString().trim(),
            false
        )

        // Saved only on the non-reset path; restoreSavedState reads these entries the next time
        // show runs for this issueType.
        FilterState.selectedIdMap[issueType] = FilterState.selectedId
        FilterState.locationMap[issueType] = FilterState.location
        FilterState.dateRangeMap[issueType] = FilterState.dateRange
        FilterState.reportFilterMap[issueType] = reportFilter
        if (!formSearch) {
            val context = this.context
            if (context != null) {
                // Only outside form search: results or cancellation from FilterManager go straight
                // to the matching callback methods.
                FilterManager.sendFilterRequest(
                    context,
                    nuggetId,
                    startTime,
                    endTime,
                    selectedLocationIds ?: ArrayList(),
                    reportFilter,
                    issueType,
                    query = searchEditText?.text.toString().trim(),
                    filterDataListener = object : FilterManager.FilterDataListener {
                        override fun onFilteredDataReceived(dataList: ArrayList<Any>?) {
                            callback?.onFilterRPCDataReceived(dataList)
                        }

                        override fun onFilteredDataCancelled() {
                            callback?.onFilteredDataCancelled()
                        }
                    })
            }
        }
    }


    /**
     * Writes slot 0 of the array it is given and sets the date text to one day ago through now.
     */
    open fun setDefaultDateRange(dateRange: Array<Pair<Long, Long>?>) {
        dateRange[0] = Pair(DateTimeUtils.getTimeOneDayAgo(), DateTimeUtils.getCurrentTime())
        dateText?.text =
            ((DateTimeUtils.formatWithPattern(
                DateTimeUtils.getTimeOneDayAgo(),
                "dd MMM yyyy"
            ) + " - "
                    + DateTimeUtils.formatWithPattern(
                DateTimeUtils.getCurrentTime(),
                "dd MMM yyyy"
            )))
    }

    /**
     * Creates the dialog once per FilterView and swaps in the newly inflated view on later calls.
     */
    private fun showBottomSheet(activity: Activity, view: View) {
        if (bottomSheetDialog == null) {
            bottomSheetDialog = BottomSheetDialog(activity, StyleResourceIds.bottomSheetDialogTheme)
        }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }









    /**
     * Override to inflate a different layout; it must still contain the ids bindViews looks up.
     */
    open fun getLayoutId(): Int {
        return ResourceIds2.filterViewLayout
    }

    /**
     * Clears the shared fields and writes cleared entries for this issueType into the maps;
     * reportFilterMap keeps the current reportFilter rather than clearing it. Other issue types'
     * map entries are left unchanged.
     */
    fun resetFilters() {
        FilterState.selectedId = ""
        FilterState.location = null
        FilterState.dateRange = null
        FilterState.selectedIdMap[issueType] = FilterState.selectedId
        FilterState.locationMap[issueType] = FilterState.location
        FilterState.dateRangeMap[issueType] = FilterState.dateRange
        FilterState.reportFilterMap[issueType] = reportFilter
        FilterState.searchText = ""
        FilterState.statusFilter = null
        FilterState.source = null
        FilterState.sort = null
        statusFilter = ""
        endTime = 0L
        startTime = 0L
        selectedLocationIds?.clear()
    }

}
