/*
 * Builds a home-screen header from the stored tab preferences. It shows or hides the shift, time,
 * bites and category sections, and it builds a row of up to four count cards for tasks, forms,
 * issues and courses. Each card's count TextView goes to a method that attaches Firebase realtime
 * listeners: task and form counts are summed across the user's own feed and the location-role
 * feeds named in the organisation's config locations, while issue and course counts each come from
 * one user-feed query. Task feeds share taskCountsByKey and totalTaskCount, and form feeds share
 * formActionCount, which adds the user feed's pending forms to a de-duplicated union of pending
 * location forms. With more than 100 config locations, the location-role feeds load one after
 * another and the over-limit flags make later layouts show stored totals instead of re-listening.
 * One second after a tab-resume event arrives over EventBus, the layout and its listeners are set
 * up again; this needs the view to be attached.
 */
package com.renrirel.knownuggetssdk.views.superHome

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.bus.events.StatusCountLayoutClickEvent
import com.renrirel.knownuggetssdk.bus.events.SuperHomeTabResumeEvent
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation
import com.renrirel.knownuggetssdk.modelClasses.forms.FormActionOn
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.utils.UIUtils
import com.renrirel.knownuggetssdk.views.attendance.homeAttendance.HomeTimeView
import com.renrirel.knownuggetssdk.views.categories.KNCategories
import com.renrirel.knownuggetssdk.views.forms.NewFormListView
import com.renrirel.knownuggetssdk.views.pinnedNuggets.PinnedNuggetsView
import com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift.HomeShiftView
import com.renrirel.knownuggetssdk.views.stories.views.BitesView
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.config.OrgConfigCache
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.Query
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import extensions.setCountText
import org.greenrobot.eventbus.ThreadMode
import bolts.Task
import java.util.Date

@Instrumented
class SuperHomeHeaderView : RelativeLayout, View.OnClickListener {
    /**
     * Set once onTaskLocationsLoaded finds more than 100 config locations, and nothing in this
     * class clears it. While it is set, setSummaryCards shows the stored totalTaskCount instead of
     * registering task listeners again, and each per-role task listener calls removeEventListener
     * on its first update.
     */
    private var tasksOverLimit = false
    /**
     * Form counterpart of tasksOverLimit, set by onFormLocationsLoaded. While it is set,
     * setSummaryCards reuses formActionCount, refreshCounts keeps the form state, and each
     * per-role form listener removes itself from its reference after the first snapshot.
     */
    private var formsOverLimit = false

    /**
     * Every constructor inflates right away. The class has no primary constructor, so Kotlin runs
     * every property initializer before a secondary constructor's body, including the ones
     * declared further down such as taskRoleListeners and logTag. That is why inflateView and the
     * listener setup it starts find those fields ready.
     */
    constructor(context: Context) : super(context) {
        inflateView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateView(context)
    }

    private var summaryContainer: LinearLayout? = null
    private var cardsContainer: LinearLayout? = null
    private var tileLayoutC: RelativeLayout? = null
    private var tileLayoutD: RelativeLayout? = null
    private var tileLayoutE: RelativeLayout? = null
    private var tileLayoutF: RelativeLayout? = null
    private var tileLayoutG: RelativeLayout? = null
    private var tileLayoutH: RelativeLayout? = null
    private var shiftView: HomeShiftView? = null
    private var timeView: HomeTimeView? = null

    /**
     * Public so the host can reach the pinned nuggets view; onPause and onResume forward to it.
     */
    var pinnedNuggetsView: PinnedNuggetsView? = null

    private var bitesView: BitesView? = null


    /**
     * Shared form total shown on the form card: the user feed's pending forms plus the size of the
     * union of pending location forms held in pendingFormKeysByRole.
     */
    private var formActionCount = 0

    /**
     * Its visibility follows the kn_categories pref, set in updateCategoriesVisibility on each
     * setupLayout.
     */
    var kn_categories: KNCategories? = null

    /**
     * Attaching to this makes inflate return this layout itself, so bindViews searches the new
     * children through it. Inflation leads straight into setupLayout, so Firebase listeners are
     * registered during construction.
     */
    private fun inflateView(context: Context) {
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(
            LayoutIds.superHomeHeader,
            this, true
        )
        bindViews(v)
    }

    /**
     * Holds the items of the latest user-feed snapshot. It is replaced on each user update and
     * cleared whenever form counting restarts.
     */
    private var formActionList: ArrayList<FormActionOn?> = ArrayList()

    private var pendingFormList = ArrayList<FormActionOn>()

    /**
     * Each lookup is nullable, so an id that is not in the layout leaves its field null, and the
     * ?. calls after it then do nothing. setupLayout runs only after every field here has been
     * looked up.
     */
    private fun bindViews(v: View?) {

        summaryContainer = v?.findViewById(ResourceIds.summaryContainer)
        cardsContainer = v?.findViewById(ResourceIds.cardsContainer)

        shiftView = v?.findViewById(ResourceIds.homeShiftView)
        timeView = v?.findViewById(ResourceIds.homeTimeView)

        pinnedNuggetsView = v?.findViewById(ResourceIds.pinnedNuggetsView)

        bitesView = v?.findViewById(ResourceIds.bitesView)
        kn_categories = v?.findViewById(ResourceIds.knCategories)

        tileLayoutD?.setOnClickListener(this)
        tileLayoutF?.setOnClickListener(this)
        tileLayoutE?.setOnClickListener(this)
        tileLayoutH?.setOnClickListener(this)
        tileLayoutG?.setOnClickListener(this)
        tileLayoutC?.setOnClickListener(this)

        setupLayout()
    }

    override fun onClick(v: View?) {
    }

    /**
     * Posts the tile click event and logs this tile's analytics category. hasLms is a plain
     * substring test on the raw all_tab_contents string, so "Feed,LMS" gives true without any
     * splitting; setCountListenerForCourse uses the same test to pick its feed path.
     */
    internal fun onCourseCountLayoutClicked() {
        val tabs = PrefsStore.getStringPref(
            context,
            "Knownuggets",
            "all_tab_contents",
            "feed"
        )
        val hasLms = tabs.lowercase().contains("lms")
        EventBus.getDefault()
            .post(StatusCountLayoutClickEvent(false, true, hasLms, false))

        val bundleAnalytics = Bundle()
        bundleAnalytics.putString(
            "category",
            "v2_sh_course_tile"
        )
        AnalyticsHelper.logSelectContent(context, bundleAnalytics)
    }

    /**
     * Sum of every value in taskCountsByKey, recomputed by each task listener. setSummaryCards
     * resets it to 0 before listening again, and shows it unchanged while tasksOverLimit is set.
     */
    var totalTaskCount: Long = 0

    /**
     * Same pattern as the course tile: each tile posts a StatusCountLayoutClickEvent that differs
     * only in which argument is true (fifth here, fourth for issues, first for tasks) and logs its
     * own category.
     */
    internal fun onFormCountLayoutClicked() {
        EventBus.getDefault().post(StatusCountLayoutClickEvent(false, false, false, false, true))

        val bundleAnalytics = Bundle()
        bundleAnalytics.putString(
            "category",
            "v2_sh_form_tile"
        )
        AnalyticsHelper.logSelectContent(context, bundleAnalytics)
    }

    internal fun onIssueCountLayoutClicked() {
        EventBus.getDefault().post(StatusCountLayoutClickEvent(false, false, false, true, false))

        val bundleAnalytics = Bundle()
        bundleAnalytics.putString(
            "category",
            "v2_sh_issue_tile"
        )
        AnalyticsHelper.logSelectContent(context, bundleAnalytics)
    }

    internal fun onTaskCountLayoutClicked() {
        EventBus.getDefault().post(StatusCountLayoutClickEvent(true, false, false, false, false))

        val bundleAnalytics = Bundle()
        bundleAnalytics.putString(
            "category",
            "v2_sh_task_tile"
        )
        AnalyticsHelper.logSelectContent(context, bundleAnalytics)
    }

    /**
     * Decides what the header shows from lower-cased tab preferences. The all-tabs list is kept
     * only when it contains "more"; otherwise the bottom-tab list replaces it.
     */
    private fun setupLayout() {
        LogInstrumentation.d(logTag, "setlayout")

        val tabs = PrefsStore.getStringPref(
            context,
            "Knownuggets",
            "all_tab_contents",
            "feed"
        ).lowercase()
        val bottomTabs = PrefsStore.getStringPref(
            context,
            "Knownuggets",
            "bottom_tab_strings",
            "feed"
        ).lowercase()
        val moreTabs = PrefsStore.getStringPref(
            context,
            "Knownuggets",
            "more_tab_contents",
            ""
        ).lowercase()
        // Entries are split on commas and trimmed, so "Feed, More, TaskList" becomes [feed, more,
        // tasklist], which keeps this list because it contains "more".
        var tabsList = ArrayList(tabs.split(",").map { it.trim() })

        val moreTabsList = ArrayList(moreTabs.split(",").map { it.trim() })
        if (!tabsList.contains("more")) {
            tabsList = ArrayList(bottomTabs.split(",").map { it.trim() })
        }
        LogInstrumentation.d("tabs", tabsList.toString())

        // setSummaryCards is reached only through this branch, so when none of these names is
        // present no card is built and no count listener is set up.
        if (tabsList.contains("tasklist") ||
            tabsList.contains("issuelist") ||
            tabsList.contains("learn") ||
            tabsList.contains("form") ||
            tabsList.contains("forms") ||
            tabsList.contains("lms")
        ) {
            summaryContainer?.visibility = View.VISIBLE
            setSummaryCards(tabsList)
        } else {
            summaryContainer?.visibility = View.GONE
        }
        // Shift takes precedence: the time view appears only when a time or attendance tab exists
        // and no shift tab does, so the two never show together.
        if (tabsList.contains("shifts") || tabsList.contains("shift")
        ) {
            shiftView?.visibility = View.VISIBLE
        } else {
            shiftView?.visibility = View.GONE
        }
        if ((tabsList.contains("time")
                    || tabsList.contains("attendance"))
            && !tabsList.contains("shifts") && !tabsList.contains("shift")
        ) {
            timeView?.visibility = View.VISIBLE
        } else {
            timeView?.visibility = View.GONE
        }

        //bites
        if (PrefsStore.getBooleanPref(context, "Knownuggets", "kn_bites_in_feed", true)) {
            // Bites default to visible when kn_bites_in_feed was never stored.
            bitesView?.visibility = View.VISIBLE
        } else {
            bitesView?.visibility = View.GONE
        }

        // Category
        updateCategoriesVisibility()
    }

    /**
     * Rebuilds the card row from scratch. It first counts how many cards the tabs will produce, 0
     * to 4, because createSummaryCard picks the wide layout when there are fewer than 3; for tabs
     * [tasklist, forms] the count is 2, so both cards are wide. Cards are then added in a fixed
     * order: task, form, issue, course.
     */
    private fun setSummaryCards(tabs: ArrayList<String>) {
        cardsContainer?.removeAllViews()
        var totalSummaryCard = 0
        totalSummaryCard = when {
            tabs.contains("tasklist") -> totalSummaryCard + 1 // For task count
            else -> totalSummaryCard
        }

        totalSummaryCard = when {
            // For form count
            tabs.contains("forms") || tabs.contains("form") -> totalSummaryCard + 1
            else -> totalSummaryCard
        }

        totalSummaryCard = when {
            tabs.contains("issuelist") -> totalSummaryCard + 1 // For issue count
            else -> totalSummaryCard
        }

        totalSummaryCard = when {
            tabs.contains("learn") || tabs.contains("course") ||
                    tabs.contains("lms") -> totalSummaryCard + 1 // For course count
            else -> totalSummaryCard
        }


        when {
            // Under the limit, the count is reset and new listeners attach to the fresh card's
            // TextView. Over the limit, the card only shows the last stored total and no listener
            // starts.
            tabs.contains("tasklist") -> {
                if (!tasksOverLimit) {
                    totalTaskCount = 0
                    setCountListenerForTask(
                        createSummaryCard(
                            ColorIds.taskCountColor,
                            StringIds.tasksTitle,
                            DrawableIds.taskIcon,
                            DrawableIds.taskCardBackground,
                            totalSummaryCard
                        ) { onTaskCountLayoutClicked() })
                } else {
                    createSummaryCard(
                        ColorIds.taskCountColor,
                        StringIds.tasksTitle,
                        DrawableIds.taskIcon,
                        DrawableIds.taskCardBackground,
                        totalSummaryCard
                    ) { onTaskCountLayoutClicked() }
                        .setText(totalTaskCount.toString())

                }
            }
        }


        when {
            tabs.contains("forms") || tabs.contains("form") -> {
                if (!formsOverLimit) {

                    // Reset here and again inside setCountListenerForForm, together with the
                    // per-role state the count is built from.
                    formActionCount = 0

                    setCountListenerForForm(
                        createSummaryCard(
                            ColorIds.formCountColor,
                            StringIds.formsTitle,
                            DrawableIds.formIcon,
                            DrawableIds.formCardBackground,
                            totalSummaryCard
                        ) { onFormCountLayoutClicked() })
                } else {
                    createSummaryCard(
                        ColorIds.formCountColor,
                        StringIds.formsTitle,
                        DrawableIds.formIcon,
                        DrawableIds.formCardBackground,
                        totalSummaryCard
                    ) { onFormCountLayoutClicked() }.setText(formActionCount.toString())
                }
            }
        }


        when {
            // Issue and course cards have no over-limit branch, so each layout pass attaches a new
            // listener to the new card.
            tabs.contains("issuelist") -> {
                setCountListenerForIssue(
                    createSummaryCard(
                        ColorIds.issueCountColor,
                        StringIds.issuesTitle,
                        DrawableIds.issueIcon,
                        DrawableIds.issueCardBackground,
                        totalSummaryCard
                    ) { onIssueCountLayoutClicked() })
            }
        }


        when {
            tabs.contains("learn") || tabs.contains("course") ||
                    tabs.contains("lms") -> {
                setCountListenerForCourse(
                    createSummaryCard(
                        ColorIds.courseCountColor,
                        StringIds.coursesTitle,
                        DrawableIds.courseIcon,
                        DrawableIds.courseCardBackground,
                        totalSummaryCard
                    ) { onCourseCountLayoutClicked() })
            }
        }


    }

    private val logTag = "SUPERHOMEHEADERFRAG"
    /**
     * Latest child count per feed: the user feed under its snapshot key and each location-role
     * feed under its id. Entries here are only overwritten, so totalTaskCount is the sum over
     * every feed stored so far.
     */
    private val taskCountsByKey = hashMapOf<String, Long>()
    /**
     * Query and listener pairs for the task feeds. setCountListenerForTask removes them all at its
     * start, so a new layout pass does not leave the previous ones counting.
     */
    private val taskRoleListeners = mutableListOf<Pair<Query, ValueEventListener>>()
    /**
     * Per-role form listeners, removed and cleared by setCountListenerForForm. The user's own form
     * listener is kept apart in userFormQuery and userFormListener.
     */
    private val formRoleListeners = mutableListOf<Pair<Query, ValueEventListener>>()

    /**
     * Handles the fetched config, read as a map from location id to a map keyed by role id. With
     * more than 100 locations it sets tasksOverLimit, collects every "location-role" id plus one
     * "location-all" id per location, and loads them one at a time; otherwise it attaches every
     * listener at once. Both modes skip an id equal to NewFormListView.activeLocationFilter: for
     * {L1: {r1, r2}} with the filter at "L1-all", only L1-r1 and L1-r2 load.
     */
    private fun onTaskLocationsLoaded(
        view: SuperHomeHeaderView,
        organisation: String,
        countTextView: TextView?, dateTsEnd: Double,
        task: Task<*>
    ) {

        // With a null result nothing is added, so the total keeps only the feeds already counted,
        // such as the user feed.
        if (task.result != null) {

            val map = task.result as HashMap<String, HashMap<String, Any?>>?

            if (map != null) {
                val locationRoleIdsToFetch = mutableListOf<String>()
                // count() is the number of locations, not of location-role pairs. For example, 100
                // locations with 5 roles each stays on the parallel path and attaches 600
                // listeners.
                if (map.count() > 100) {
                    tasksOverLimit = true

                    for (location in map) {
                        val key = location.key

                        for (role in location.value) {
                            val roleId = role.key

                            if (NewFormListView.activeLocationFilter != "$key-${roleId}") {
                                locationRoleIdsToFetch.add("$key-${roleId}")

                            }
                        }

                        if (NewFormListView.activeLocationFilter != "$key-all") {

                            val roleId =
                                "$key-all"
                            locationRoleIdsToFetch.add(roleId)

                        }

                    }

                    loadLocationTasksSequentially(
                        locationRoleIdsToFetch,
                        organization = organisation,
                        countTextView = countTextView,
                        dateTsEnd = dateTsEnd
                    )

                } else {
                    // Parallel path: every listener stays attached and its no-op onDone ends
                    // there, so each later change in any feed updates the shared total.
                    for (location in map) {
                        val key = location.key

                        for (role in location.value) {
                            val roleId = role.key

                            LogInstrumentation.d(
                                "HomeLocation",
                                "OUT " + NewFormListView.activeLocationFilter + " " + key + "-" + roleId
                            )
                            if (NewFormListView.activeLocationFilter != "$key-${roleId}") {
                                LogInstrumentation.d(
                                    "HomeLocation",
                                    "IN " + NewFormListView.activeLocationFilter + " " + key + "-" + roleId
                                )
                                loadTaskCountForRole(
                                    "$key-${roleId}",
                                    organisation,
                                    countTextView,
                                    dateTsEnd
                                ) { onTasksDoneForLocation() }
                            }
                        }

                        LogInstrumentation.d(
                            "HomeLocation",
                            "OUT 2 " + NewFormListView.activeLocationFilter + " " + "$key-all"
                        )

                        if (NewFormListView.activeLocationFilter != "$key-all") {

                            LogInstrumentation.d(
                                "HomeLocation",
                                "IN " + NewFormListView.activeLocationFilter + " " + "$key-all"
                            )
                            loadTaskCountForRole(
                                "$key-all",
                                organisation,
                                countTextView,
                                dateTsEnd
                            ) { onTasksDoneForAll() }
                        }

                    }

                }

            }
        }
    }

    val locationRoleMap = mutableMapOf<String, Set<FormActionOn>>()
    /**
     * This checks pairs against a set local to the call, so a (locationId, key) pair is dropped
     * only when repeated in the same list. Only refreshCounts clears uniqueKeys, and only when forms are
     * under the limit.
     */
    fun findUniqueFormIds(forms: ArrayList<FormActionOn>): Set<FormActionOn> {
        // Keeps the first form of each (locationId, key) pair in list order; for [A(L1,k1),
        // B(L1,k1), C(L2,k1)] it returns A and C. Because the result is a set, forms that
        // FormActionOn's own equals treats as equal also collapse into one.
        val uniqueForms = mutableSetOf<FormActionOn>()
        val seenKeys = mutableSetOf<Pair<String, String>>()

        for (form in forms) {
            val key = form.locationId to form.key  // unique combination

            if (seenKeys.add(key)) {
                uniqueForms.add(form)
            }
        }

        return uniqueForms
    }



    /**
     * Walks locationRoleIds one id per step: each id gets a form listener, and the next index
     * starts only from that listener's onDone, which runs after its first snapshot or a cancel.
     * Each id is split at its last dash, so "north-1-all" gives location "north-1" and role "all".
     * Once index reaches the list size onComplete runs, and an empty list completes at once. If
     * the location part is empty, no listener is made and the walk stops there.
     */
    fun loadLocationFormsSequentially(
        context: Context,
        locationRoleIds: List<String>,
        index: Int = 0,
        organization: String,
        countTextView: TextView?,
        onComplete: (() -> Unit)? = null
    ) {
        if (index >= locationRoleIds.size) {
            LogInstrumentation.d("SequentialForms", "\u2705 All location-based forms fetched")
            onComplete?.invoke()
            return

        }


        val locationRoleId = locationRoleIds[index]
        LogInstrumentation.d("SequentialForms", "Fetching forms for: $locationRoleId")

        loadFormCountForRole(
            organization,
            countTextView,
            locationRoleId.substringBeforeLast("-"),
            locationRoleId.substringAfterLast("-")
        ) {

            continueLoadingForms(
                this, context, locationRoleIds, index, organization, countTextView,
                onComplete
            )
        }
    }

    /**
     * Recursion step for loadLocationFormsSequentially, called from the previous id's onDone; it
     * moves to index + 1 and leaves every other argument unchanged.
     */
    private fun continueLoadingForms(
        view: SuperHomeHeaderView,
        context: Context,
        locationRoleIds: List<String>,
        index: Int,
        organization: String,
        countTextView: TextView?,
        onComplete: (() -> Unit)?
    ) {
        view.loadLocationFormsSequentially(
            context,
            locationRoleIds,
            index + 1,
            organization,
            countTextView,
            onComplete
        )

    }

    /**
     * Task counterpart of loadLocationFormsSequentially, without a completion callback.
     * loadTaskCountForRole calls onDone on cancel as well, so an id that fails does not stop the
     * walk.
     */
    fun loadLocationTasksSequentially(
        locationRoleIds: List<String>,
        index: Int = 0,
        organization: String,
        countTextView: TextView?,
        dateTsEnd: Double
    ) {
        if (index >= locationRoleIds.size) {
            LogInstrumentation.d("SequentialFetch", "\u2705 All location-role fetches complete")
            return
        }

        val locationRoleId = locationRoleIds[index]
        LogInstrumentation.d("SequentialFetch", "Fetching: $locationRoleId")

        loadTaskCountForRole(locationRoleId, organization, countTextView, dateTsEnd) {
            loadLocationTasksSequentially(
                locationRoleIds,
                index + 1,
                organization,
                countTextView,
                dateTsEnd
            )
        }
    }



    /**
     * Reads the cached config as a map from location id to location data, and skips an entry that
     * is not a map or has no non-empty name or no Boolean isActive. For each active location whose
     * name the current user's location contains, it points the shared
     * NewFormListView.activeLocationFilter at that location's all-roles id and attaches a form
     * listener for it. Each match overwrites the filter, so after the loop it names the last match
     * in map iteration order.
     */
    private fun collectActiveFormLocations(
        view: SuperHomeHeaderView,
        organisation: String,
        countTextView: TextView?,
        task: Task<*>
    ) {
        if (task.result != null) {
            val map = task.result as HashMap<String, Any?>
            for (key in map.keys) {
                val configLocation = map[key] as? HashMap<String, Any?> ?: continue
                val locationName = configLocation["name"] as? String ?: continue
                if (locationName.isEmpty()) continue
                val location = ConfigLocation().apply {
                    name = locationName
                    id = key
                }
                val locationIsActive = configLocation["isActive"] as? Boolean ?: continue

                //check if user has this location in its list
                if (Helper.currentUser.location.contains(location.name)) {
                    //check if this location is active
                    if (locationIsActive) {
                        //if active, load its forms

                        NewFormListView.activeLocationFilter =
                            "$key-${NewFormListView.allFilterSuffix}"

                        view.loadFormCountForRole(
                            organisation, countTextView, key, NewFormListView.allFilterSuffix
                        ) { onActiveFormRoleDone() }

                    }
                }
            }
        }
    }

    /**
     * No-op onDone for the listeners started by collectActiveTaskLocations, since nothing follows
     * those loads.
     */
    private fun onActiveTaskRoleDone() {
        return
    }

    /**
     * Task counterpart of collectActiveFormLocations, with the same filtering and the same
     * overwrite of the shared filter. Its listener reads the location-role task feed up to
     * dateTsEnd and adds into taskCountsByKey.
     */
    private fun collectActiveTaskLocations(
        view: SuperHomeHeaderView,
        organisation: String,
        countTextView: TextView?,
        dateTsEnd: Double,
        task: Task<*>
    ) {
        if (task.result != null) {
            val map = task.result as HashMap<String, Any?>
            for (key in map.keys) {
                val configLocation = map[key] as? HashMap<String, Any?> ?: continue
                val locationName = configLocation["name"] as? String ?: continue
                if (locationName.isEmpty()) continue
                val location = ConfigLocation().apply {
                    name = locationName
                    id = key
                }
                val locationIsActive = configLocation["isActive"] as? Boolean ?: continue

                //check if user has this location in its list
                if (Helper.currentUser.location.contains(location.name)) {
                    //check if this location is active
                    if (locationIsActive) {
                        //if active, load its tasks

                        NewFormListView.activeLocationFilter =
                            "$key-${NewFormListView.allFilterSuffix}"

                        view.loadTaskCountForRole(
                            "$key-${NewFormListView.allFilterSuffix}",
                            organisation,
                            countTextView,
                            dateTsEnd
                        ) { onActiveTaskRoleDone() }

                    }
                }
            }
        }
    }

    private fun onActiveFormRoleDone() {
        return
    }

    /**
     * Form counterpart of onTaskLocationsLoaded, with the same 100-location threshold and the same
     * skip of the id held in activeLocationFilter. The sequential path starts
     * loadLocationFormsSequentially at index 0 without onComplete; the parallel path passes
     * location and role separately instead of a joined id.
     */
    private fun onFormLocationsLoaded(
        view: SuperHomeHeaderView,
        organisation: String,
        countTextView: TextView?,
        task: Task<*>
    ) {
        if (task.result != null) {

            val map = task.result as HashMap<String, HashMap<String, Any?>>?

            if (map != null) {
                if (map.count() > 100) {
                    formsOverLimit = true

                    val locationRoleIdsToFetch = mutableListOf<String>()
                    for (location in map) {
                        val key = location.key

                        for (role in location.value) {
                            val roleId = role.key

                            if (NewFormListView.activeLocationFilter != "$key-${roleId}") {
                                locationRoleIdsToFetch.add("$key-${roleId}")

                            }
                        }
                        if (NewFormListView.activeLocationFilter != "$key-all") {

                            val roleId =
                                "$key-all"
                            locationRoleIdsToFetch.add(roleId)

                        }

                    }

                    loadLocationFormsSequentially(
                        context = context,
                        locationRoleIds = locationRoleIdsToFetch,
                        index = 0,
                        organization = organisation,
                        countTextView = countTextView)


                } else {
                    for (location in map) {
                        val key = location.key

                        for (role in location.value) {
                            val roleId = role.key

                            LogInstrumentation.d(
                                "HomeLocation",
                                "OUT " + NewFormListView.activeLocationFilter + " " + key + "-" + roleId
                            )
                            if (NewFormListView.activeLocationFilter != "$key-${roleId}") {
                                LogInstrumentation.d(
                                    "HomeLocation",
                                    "IN " + NewFormListView.activeLocationFilter + " " + key + "-" + roleId
                                )
                                loadFormCountForRole(
                                    organisation,
                                    countTextView,
                                    key,
                                    roleId.toString()
                                ) { onFormsDoneForRole() }
                            }
                        }

                        LogInstrumentation.d(
                            "HomeLocation",
                            "OUT 2 " + NewFormListView.activeLocationFilter + " " + "$key-all"
                        )
                        if (NewFormListView.activeLocationFilter != "$key-all") {

                            LogInstrumentation.d(
                                "HomeLocation",
                                "IN " + NewFormListView.activeLocationFilter + " " + "$key-all"
                            )
                            loadFormCountForRole(
                                organisation,
                                countTextView,
                                key,
                                "all"
                            ) { onFormsDoneForAll() }
                        }

                    }
                }
            }
        }
    }


    val uniqueFormIds = mutableSetOf<FormActionOn>()
    val uniqueKeys = mutableSetOf<Pair<String, String>>()
    /**
     * The part of formActionCount that came from the user's own actionOn feed, kept so the next
     * user snapshot can take it out before recounting.
     */
    private var userFormActionCount = 0
    /**
     * Pending (locationId, form key) pairs per "location-role" id. The location share of
     * formActionCount is the size of the union across all roles, so a form pending under two roles
     * of one location counts once.
     */
    private val pendingFormKeysByRole = hashMapOf<String, Set<Pair<String, String>>>()
    /**
     * Stored so that setCountListenerForForm can replace the user form listener and the attach and
     * detach callbacks can remove and re-add it.
     */
    private var userFormQuery: Query? = null
    private var userFormListener: ValueEventListener? = null

    private fun pendingLocationFormCount(): Int =
        pendingFormKeysByRole.values.flatten().toSet().size
    /**
     * Merges one snapshot into formActionCount. A non-empty locationId marks a location-role feed,
     * whose pending pairs replace that role's entry; the count then moves by the change in the
     * union size. A null locationId marks the user feed. A form is pending when remindedAt is
     * after lastFilled or lastFilled is after completeBy, and completeBy is not yet past as
     * compared with Date().time in epoch milliseconds.
     */
    private fun updateFormCount(
        formActions: ArrayList<FormActionOn>,
        countTextView: TextView?,
        locationId: String?,
        roleId: String?

    ) {
        if (locationId?.isNotEmpty() == true && locationId.length >0){

            val newForms = findUniqueFormIds(ArrayList(formActions)).toSet()
            LogInstrumentation.d("FAO uniqueFormIds","uniqueFormIds: $newForms")

            // Each location/form pair is counted once per update
            val countedKeys = mutableSetOf<Pair<String, String>>()
            val pendingKeys = mutableSetOf<Pair<String, String>>()
            for (form in newForms) {
                val lastFilled = form.lastFilled
                val remindedAt = form.remindedAt
                val completeBy = form.completeBy
                val uniqueKey = form.locationId to form.key
                if (!countedKeys.contains(uniqueKey)) {
                    if (remindedAt > lastFilled || lastFilled > completeBy) {
                        if (Date().time <= completeBy) {
                            pendingKeys.add(uniqueKey)
                            LogInstrumentation.d(
                                "formActionOn Locccc",
                                "${form.key} ${form.locationId} FTF: $formActionCount"
                            )
                        }

                    }
                    countedKeys.add(uniqueKey)
                }

            }
            // Example: role A holds {(L1,f1),(L1,f2)}, a union of 2. Role B now reports
            // {(L1,f2),(L1,f3)}, the union becomes 3, and the count rises by 1. If role A later
            // reports nothing, the union is {(L1,f2),(L1,f3)} and the count drops by 1.
            val pendingBefore = pendingLocationFormCount()
            pendingFormKeysByRole["$locationId-$roleId"] = pendingKeys
            formActionCount += pendingLocationFormCount() - pendingBefore

        }else {
            // formActionList is replaced by each snapshot, and the user's previous contribution is
            // taken off formActionCount before the list is counted again.
            formActionCount -= userFormActionCount
            userFormActionCount = 0
            formActionList.clear()
            formActionList.addAll(formActions)

            // Example: formActionCount is 5, with 3 from the user feed, and a new snapshot has 1
            // pending form. The count goes 5 - 3 = 2, then to 3, and userFormActionCount becomes
            // 1.
            for (form in formActionList) {
                val lastFilled = form!!.lastFilled
                val remindedAt = form.remindedAt
                val completeBy = form.completeBy

                LogInstrumentation.d(
                    "formActionOn",
                    "lasFilled:$lastFilled,reminedAt$remindedAt,completeBy$completeBy"
                )
                if (remindedAt > lastFilled || lastFilled > completeBy) {
                    if (Date().time <= completeBy) {
                        formActionCount += 1
                        userFormActionCount += 1
                    }

                }
            }

        }
        // Both branches end here, so the card always shows the combined user and location total.
        countTextView?.setCountText("$formActionCount")


    }

    /**
     * Starts form counting from zero: it clears every form counter and per-role entry and removes
     * every per-role listener before new ones attach. Nothing is attached unless the organisation
     * is non-empty and Helper.getUser returns a user. Three sources then feed the same TextView:
     * the user's actionOn lookup, the cached config's active locations, and the fetched config's
     * location-role pairs.
     */
    private fun setCountListenerForForm(countTextView: TextView?) {
        formActionList.clear()
        pendingFormList.clear()
        formActionCount = 0
        userFormActionCount = 0
        pendingFormKeysByRole.clear()
        formRoleListeners.forEach { (query, listener) -> query.removeEventListener(listener) }
        formRoleListeners.clear()
        val organisation = DataUtils.getOrganization(context)
        if (organisation != null && organisation.isNotEmpty()) {
            if (Helper.getUser(context) != null) {

                val mUserTasksFirebaseQuery = Helper.clientOrgRef(context)
                    .child(organisation)
                    .child("forms")
                    .child("Lookups")
                    .child(Helper.getUserUid(context)).child("actionOn")

                mUserTasksFirebaseQuery.keepSynced(true)
                // Only one user listener exists at a time, because the previous one is removed
                // before the new query replaces it.
                userFormListener?.let { userFormQuery?.removeEventListener(it) }
                userFormQuery = mUserTasksFirebaseQuery
                userFormListener = mUserTasksFirebaseQuery.addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        countTextView?.text = "0"
                        LogInstrumentation.d("formCountError",error.message)
                    }

                    // Each child is read as a FormActionOn and tagged with its child key, and the
                    // null locationId argument sends the list to the user-feed branch of
                    // updateFormCount. An empty node only sets the text to 0 and leaves
                    // formActionCount as it was.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        if (dataSnapshot.value != null) {
                            val tempList = ArrayList<FormActionOn>()
                            for (timeStampSnapShot in dataSnapshot.children) {
                                val timestamp = timeStampSnapShot.getValue(FormActionOn::class.java)

                                if (timestamp != null) {
                                    timestamp.key = timeStampSnapShot.key as String

                                    tempList.add(timestamp)
                                }

                            }

                            updateFormCount(tempList, countTextView,null,null)
                        }else{
                            countTextView?.text = "0"
                        }
                    }
                })
                LogInstrumentation.d("LOCATIONROLEID","ID: ${NewFormListView.activeLocationFilter}")
                // If the cached config is absent, ?. skips the active-location pass; the fetched
                // config is requested in every case.
                OrgConfigCache.getConfigLocations(context)?.continueWith { task ->
                    collectActiveFormLocations(this, organisation, countTextView, task)
                }
                OrgConfigCache.fetchConfigLocations(context).continueWith { task ->
                    onFormLocationsLoaded(this, organisation, countTextView, task)
                }

            }
        }

    }

    /**
     * Counts children of the user's course feed whose createdAt is 1000000000.0 or more. A
     * Firebase orderByChild query sorts children without that field before any number, so they are
     * left out. The path segment is "courses" when all_tab_contents contains "lms" and "course"
     * otherwise.
     */
    private fun setCountListenerForCourse(countTextView: TextView?) {

        val organisation = DataUtils.getOrganization(context)

        val currentDate = Date()
        val dateTsEnd = currentDate.time // current date
        val tabs = PrefsStore.getStringPref(context, "Knownuggets", "all_tab_contents", "feed").lowercase()
        val webPage = if (tabs.contains("lms")) {
            "courses"
        } else {
            "course"
        }
        if (organisation != null && organisation.isNotEmpty()) {
            if (Helper.getUser(context) != null) {
                val coursesCountFirebaseQuery =
                    Helper.clientOrgRef(context)
                        .child(organisation)
                        .child("userFeed")
                        .child(Helper.getUserUid(context))
                        .child(webPage)
                        .orderByChild("createdAt").startAt(1000000000.0)

                coursesCountFirebaseQuery.keepSynced(true)

                coursesCountFirebaseQuery.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        LogInstrumentation.d(logTag,"courseCount"+dataSnapshot.childrenCount)

                        countTextView?.setCountText("" + dataSnapshot.childrenCount)

                    }

                    override fun onCancelled(firebaseError: DatabaseError) {
                    }
                })
            }
        }
    }

    /**
     * Counts children of the user's tasklist feed with createdAt from 1000000000.0 up. Without a
     * user uid the query is null, no listener attaches, and the card's count text is not set.
     */
    private fun setCountListenerForIssue(countTextView: TextView?) {
        val organisation = DataUtils.getOrganization(context)
        if (organisation != null && organisation.isNotEmpty()) {

            val mUserTasksListRef =
                Helper.getUserUid(context)?.let {
                    Helper.clientOrgRef(context)
                        .child(organisation)
                        .child("userFeed")
                        .child(it)
                        .child("tasklist")
                }
            val mUserTasksFirebaseQuery =
                mUserTasksListRef?.orderByChild("createdAt")?.startAt(1000000000.0)

            mUserTasksFirebaseQuery?.keepSynced(true)
            val mUserTasksValueListener: ValueEventListener =
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        LogInstrumentation.d(logTag,"issueCount"+dataSnapshot.childrenCount)

                        countTextView?.setCountText("" + dataSnapshot.childrenCount)

                    }

                    override fun onCancelled(firebaseError: DatabaseError) {
                    }
                }
            mUserTasksFirebaseQuery?.addValueEventListener(mUserTasksValueListener)
        }
    }

    /**
     * Removes every task listener from earlier passes, then counts from three sources into
     * taskCountsByKey: the user's tasks feed, the all-roles feed of each active cached location,
     * and every location-role pair in the fetched config. The deadline range runs from
     * 1000000000.0 to DateTimeUtils.getEndOfDay of now, so tasks due today or earlier count and
     * later ones do not.
     */
    private fun setCountListenerForTask(countTextView: TextView?) {
        taskRoleListeners.forEach { (query, listener) -> query.removeEventListener(listener) }
        taskRoleListeners.clear()

        val organisation = DataUtils.getOrganization(context)
        val currentDate = Date()
        val dateTsStart = DateTimeUtils.getStartOfDay(currentDate.time)
        val dateTsEnd = DateTimeUtils.getEndOfDay(currentDate.time)

        if (organisation != null && organisation.isNotEmpty()) {

            val mUserTasksFirebaseQuery =
                Helper.clientOrgRef(context)
                    .child(organisation)
                    .child("userFeed")
                    .child(Helper.getUserUid(context))
                    .child("tasks")
                    .orderByChild("deadline").startAt(1000000000.0)
                    .endAt(dateTsEnd.toDouble())

            mUserTasksFirebaseQuery.keepSynced(true)

            val userTaskListener = mUserTasksFirebaseQuery.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    LogInstrumentation.d(logTag,"tasksCount"+dataSnapshot.childrenCount)

                    // The user feed is stored under the snapshot key "tasks"; location-role feeds
                    // use their own ids.
                    dataSnapshot.key?.let {
                        taskCountsByKey[it] = dataSnapshot.childrenCount
                    }

                    // totalTaskCount is recomputed as the sum of every stored count.
                    totalTaskCount = 0
                    for (count in taskCountsByKey.values){
                        totalTaskCount += count

                    }

                    countTextView?.setCountText("$totalTaskCount")

                }

                override fun onCancelled(firebaseError: DatabaseError) {
                }
            })
            // Stored with the per-role listeners, so the next pass also removes the user feed
            // listener.
            taskRoleListeners.add(mUserTasksFirebaseQuery to userTaskListener)

            OrgConfigCache.getConfigLocations(context)?.continueWith { task ->
                collectActiveTaskLocations(
                    this,
                    organisation,
                    countTextView, dateTsEnd.toDouble(), task
                )
            }

            OrgConfigCache.fetchConfigLocations(context).continueWith { task ->
                onTaskLocationsLoaded(
                    this,
                    organisation,
                    countTextView, dateTsEnd.toDouble(), task
                )
            }
        }

    }

    /**
     * Listens to one location-role task feed and adds its child count into the shared total.
     * onDone runs after every update and after a cancel; in sequential mode it starts the next id,
     * and in parallel mode it does nothing. Example: a user feed of 4 and L1-all at 3 give
     * totalTaskCount 7, and a later update of L1-all to 1 gives 5.
     */
    private fun loadTaskCountForRole(
        locationRoleId: String,
        organisation: String,
        countTextView: TextView?,
        dateTsEnd: Double,
        onDone: () -> Unit
    ) {
        val dateTsStart = 1000000000.0
        val taskRef = Helper.clientOrgRef(context)
            .child(organisation)
            .child("locationRoleFeed")
            .child(locationRoleId)
            .child("tasks")

        // Same deadline bounds as the user feed query in setCountListenerForTask, so every feed
        // counts over one range.
        val taskQuery = taskRef.orderByChild("deadline")
            .startAt(dateTsStart)
            .endAt(dateTsEnd)

        taskQuery.keepSynced(true)

        val taskListener = taskQuery.addValueEventListener(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (tasksOverLimit) {
                    taskRef.removeEventListener(this)
                }

                LogInstrumentation.d(logTag, "tasksCount" + dataSnapshot.childrenCount)

                // The count is stored under the location-role id, so each feed keeps its own map
                // entry apart from the user feed's "tasks" entry.
                taskCountsByKey[locationRoleId] = dataSnapshot.childrenCount

                // totalTaskCount is recomputed as the sum of every stored count.
                totalTaskCount = 0
                for (count in taskCountsByKey.values) {
                    totalTaskCount += count
                }

                countTextView?.setCountText("$totalTaskCount")

                // Lets the caller continue, e.g. with the next location-role
                onDone()
            }

            override fun onCancelled(firebaseError: DatabaseError) {
                onDone()
            }
        })
        taskRoleListeners.add(taskQuery to taskListener)
    }

    /**
     * Listens to one location-role form lookup, "key-roleId", and passes each snapshot to
     * updateFormCount under that role. A null or empty key attaches nothing and never calls
     * onDone. Each item gets its child key, location and role stamped on, since updateFormCount
     * pairs forms by locationId and key.
     */
    private fun loadFormCountForRole(
        organisation: String,
        countTextView: TextView?,
        key: String?,
        roleId: String,
        onDone: () -> Unit
    ) {

        if (key?.isNotEmpty() == true){
            val formRef = Helper.clientOrgRef(context)
                .child(organisation)
                .child("forms")
                .child("locationForms")
                .child("Lookups")
                .child("${key}-${roleId}")
                .child("actionOn")

            LogInstrumentation.d("setListenerCOUNT","COUNT ${key}-${roleId}")

            val formListener = formRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    if (formsOverLimit) {
                        formRef.removeEventListener(this)
                    }

                    // An empty lookup skips updateFormCount, so the role's previous pending entry
                    // stays as it was; onDone still runs.
                    if (dataSnapshot.value != null) {

                        val tempList = ArrayList<FormActionOn>()
                        for (timeStampSnapShot in dataSnapshot.children){
                            val timestamp = timeStampSnapShot.getValue(FormActionOn::class.java)

                            if (timestamp != null) {
                                timestamp.apply {
                                    this.key = timeStampSnapShot.key as String
                                    this.locationId = key
                                    this.roleId = roleId


                                }
                                tempList.add(timestamp)
                            }

                        }

                        updateFormCount(tempList, countTextView,key,roleId)

                    }
                    onDone()

                }

                // A cancel only sets the card text to 0. formActionCount and the stored per-role
                // entries are unchanged, so the next update shows the full total again.
                override fun onCancelled(firebaseError: DatabaseError) {
                    countTextView?.text = "0"
                    LogInstrumentation.d("formCountError",firebaseError.message)
                    onDone()
                }

            })
            formRoleListeners.add(formRef to formListener)
        }

    }

    /**
     * Registering is what lets onTabSwitched receive events. Of all the listeners, only the user
     * form listener is re-attached here, and it is removed first so it ends up registered once.
     * Task, issue, course and per-role form listeners stay attached across detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
        userFormListener?.let {
            userFormQuery?.removeEventListener(it)
            userFormQuery?.addValueEventListener(it)
        }
    }

    /**
     * Stops tab-resume refreshes and the user form listener while the view is off screen; the
     * isRegistered check covers a detach with no prior register.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        userFormListener?.let { userFormQuery?.removeEventListener(it) }
    }

    /**
     * The host has to forward its own pause and resume, since this view observes no lifecycle.
     */
    fun onPause(){
        pinnedNuggetsView?.onPauseView()
    }

    fun onResume(){
        pinnedNuggetsView?.onResumeView()
    }
    /**
     * Inflates one card, appends it to cardsContainer, and returns its count TextView for the
     * count listeners. Each card gets width 0 with weight 1, so the cards split the row evenly,
     * plus a 9dp right margin; with two cards, each takes half the row.
     */
    private fun createSummaryCard(
        statusTitleColor: Int,
        statusTitle: Int,
        statusImg: Int,
        statusBg: Int,
        totalSummaryCard: Int,
        onLayoutClicked: () -> Unit
    ): TextView {

        val inflater = LayoutInflater.from(context)

        // Inflated without a parent, so the XML root's layout attributes are dropped and layout
        // params are set explicitly after addView. When there are fewer than 3 cards, this view is
        // replaced by the wide layout.
        var view: View = inflater.inflate(LayoutIds.summaryCard, null)

        if (totalSummaryCard < 3) {
            view = inflater.inflate(LayoutIds.summaryCardWide, null)
        }

        val tscount: TextView = view.findViewById(ResourceIds.statusCount)
        val tsTitle: TextView = view.findViewById(ResourceIds.statusTitle)
        val imgView: ImageView = view.findViewById(ResourceIds.statusImage)
        val relativeLayout: RelativeLayout = view.findViewById(ResourceIds.statusLayout)

        tsTitle.text = resources.getString(statusTitle)
        tscount.setTextColor(ContextCompat.getColor(context, statusTitleColor))
        imgView.setImageResource(statusImg)
        relativeLayout.background =
            ContextCompat.getDrawable(context, statusBg)
        // The click runs the lambda from setSummaryCards, which posts the tile event and logs
        // analytics.
        relativeLayout.setOnClickListener { onLayoutClicked.invoke() }


        cardsContainer?.addView(view)

        val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)

        layoutParams.rightMargin = UIUtils.dp2px(resources, 9f).toInt()

        view.layoutParams = layoutParams

        return tscount
    }


    /**
     * The categories section defaults to visible when the pref was never stored.
     */
    private fun updateCategoriesVisibility() {
        val tabsKnCategories = PrefsStore.getBooleanPref(context, "Knownuggets", "kn_categories", true)
        if (tabsKnCategories) {
            kn_categories?.visibility = View.VISIBLE
        }else{
            kn_categories?.visibility = View.GONE
        }
    }


    /**
     * Under the form limit, all form state is cleared so the rebuilt card counts from zero. Over
     * the limit it is kept, because setSummaryCards then shows formActionCount as it stands. Task
     * listeners are set up again only when tasklist is a tab and tasksOverLimit is unset.
     */
    private fun refreshCounts() {
        if (!formsOverLimit) {
            formActionCount = 0

            formActionList.clear()
            locationRoleMap.clear()
            uniqueFormIds.clear()
            uniqueKeys.clear()
        }
        setupLayout() // This will call setCountListenerForTask again
    }

    /**
     * No-op onDone callbacks for the parallel paths, where no further fetch follows a feed's
     * update.
     */
    private fun onFormsDoneForRole() {
        return
    }

    private fun onFormsDoneForAll() {
        return
    }

    private fun onTasksDoneForLocation() {
        return
    }

    private fun onTasksDoneForAll() {
        return
    }


    /**
     * Runs on the main thread while the view is registered. Each event schedules its own refresh
     * 1000 ms later on the main looper, so two quick events lead to two refreshes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTabSwitched(superHomeTabResumeEvent: SuperHomeTabResumeEvent) {
        // Refresh the counts shortly after the tab is resumed
        Handler(Looper.getMainLooper()).postDelayed({
            refreshCounts()
        }, 1000)
    }

}
