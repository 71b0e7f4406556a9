/*
 * Shows one user's clock-in and clock-out pairs for a single shift inside an Activity, and sends
 * the edits back through EditAttendanceHelper. On construction it reads the shift and user details
 * from the Activity's intent extras, fills the header and requests the shift's time events. Valid
 * pairs go into attendanceEntries, and a per-entry copy goes into originalEntries as the baseline.
 * Every change (a time edit, a removal or an addition) mutates attendanceEntries and then rebuilds
 * the whole table with setEntriesInAdapter, so a row's position always equals its list index.
 * Saving checks the network, then conflicts, server-range overlap and inverted pairs, and shakes
 * the offending row instead of sending when a check fails. One loading overlay with a 10-second
 * timeout covers both server calls.
 */
package com.renrirel.knownuggetssdk.views.editShiftAttendance

import servertime.ServerTimestamps

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.modelClasses.editShiftAttendance.EditAttendanceData
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftLocation
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftSlot
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.newrelic.agent.android.instrumentation.Instrumented

import editshift.attendance.ui.AttendanceAdapter
import editshift.attendance.ui.AttendanceViewHolder

import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Each entry is a HashMap with a "ci" map and a "co" map, the clock-in and clock-out events, each
 * carrying "createdAt". An entry may also carry an "overLap" = "true" flag, which the overlap
 * checks set.
 */
@Instrumented
class EditShiftAttendanceView : RelativeLayout {
    private lateinit var mShiftId: String
    private lateinit var mShiftDay: String
    /**
     * Shift bounds from the intent extras, in epoch milliseconds, and 0 when an extra is missing.
     * They are also the default times of a newly added entry.
     */
    private var shiftStartTime: Long = 0L
    private var shiftEndTime: Long = 0L
    /**
     * Range reported back by a failed save response. Both stay 0 until then, and both are passed
     * to every row bind and to findOverlapIndex.
     */
    private var entryEndTime: Long = 0L
    private var entryStartTime: Long = 0L
    private var userName = ""
    private var userId = ""
    private var avatarUrl = ""
    private var locationId = ""
    private var slotId = ""
    /**
     * Working list that the rows are built from and that is edited in place. It is sorted by
     * clock-in only at load time, so added entries go to the end.
     */
    private var attendanceEntries = ArrayList<HashMap<String, Any>>()
    /**
     * Baseline for the save request. It holds one new outer map per loaded entry, but the inner
     * "ci"/"co" maps are shared with attendanceEntries, which is why time edits replace those maps
     * instead of changing them.
     */
    private var originalEntries = ArrayList<HashMap<String, Any>>()
    private var entryHelper = AttendanceAdapter()
    private lateinit var tvUserName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvEndTime: TextView
    private lateinit var tvShiftName: TextView
    private lateinit var tvShiftLocation: TextView
    private lateinit var tlEditAttendance: TableLayout
    private lateinit var llAddEntry: LinearLayout
    private lateinit var sdvAvatar: SimpleDraweeView
    private lateinit var btnSave: Button
    private lateinit var tvAttendance: TextView
    private lateinit var llRvLayout: ScrollView
    private lateinit var llEmptyAddEntry: LinearLayout
    private lateinit var rlEmptyAddEntry: LinearLayout
    private lateinit var ivBack: ImageView
    private var loadingOverlay: FrameLayout? = null
    /**
     * Holds the handler from the latest showLoadingWithTimeout call. Responses clear it so the
     * timeout toast does not fire after a reply.
     */
    private var timeoutHandler: Handler? = null
    /**
     * Set from a failed save response and handed to each row bind.
     */
    private var locationName: String = ""

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    /**
     * Shows the overlay and posts a 10000 ms callback that shows the StringIds.fb toast and hides
     * the overlay, unless a response cancels it first. Each call replaces timeoutHandler, so the
     * response listeners remove only the latest handler's callbacks.
     */
    private fun showLoadingWithTimeout() {
        loadingOverlay?.visibility = View.VISIBLE

        timeoutHandler = Handler(Looper.getMainLooper())
        timeoutHandler?.postDelayed({
            Toast.makeText(context, StringIds.fb, Toast.LENGTH_SHORT).show()
            hideLoading()
        }, 10000)
    }

    private fun hideLoading() {
        loadingOverlay?.visibility = View.GONE
    }

    /**
     * Requires context to be an Activity. Its intent extras supply the shift, user, location and
     * slot ids and the time bounds, and without extras nothing past view binding runs. The header
     * is filled right after the request is dispatched, without waiting for the reply.
     */
    private fun initView(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot true returns this view, so bindViews searches the whole
        // hierarchy.
        val view = inflater.inflate(LayoutIds.M5, this, true)
        bindViews(view)
        setClickListeners()
        ((context as Activity).intent.extras)?.let {
            mShiftId = it.getString("shiftId", "")
            mShiftDay = it.getString("shiftDay", "")
            shiftStartTime = it.getLong("startTime")
            shiftEndTime = it.getLong("endTime")
            avatarUrl = it.getString("avatar", "")
            userName = it.getString("userName", "")
            userId = it.getString("userId", "")
            locationId = it.getString("locationId", "")
            slotId = it.getString("slotId", "")
            showLoadingWithTimeout()
            EditAttendanceHelper.requestTimeEvents(context, mShiftId, object :
                EditShiftAttendanceDataListener {
                override fun onEditShiftAttendance(editAttendanceData: EditAttendanceData) {
                    timeoutHandler?.removeCallbacksAndMessages(null)
                    hideLoading()
                    // When success is false the overlay is still hidden, and the list stays
                    // unfilled.
                    if (editAttendanceData.success) {
                        populateEntries(editAttendanceData.results)
                    }
                }
            })

            bindHeaderViews()
        }
    }

    private fun setClickListeners() {
        llAddEntry.setOnClickListener {
            addNewEntry()
        }

        btnSave.setOnClickListener {
            saveEdits()
        }

        // This button belongs to the empty state, so it switches to the list first and then
        // appends a default entry spanning the shift.
        llEmptyAddEntry.setOnClickListener {
            showEntryList()
            addNewEntry()
        }

        ivBack.setOnClickListener {
            (context as Activity).finish()
        }
    }

    private fun bindHeaderViews() {
        tvUserName.text = userName
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = shiftStartTime
        // The text is the "EEEE, MMMM d" output followed by DateTimeUtils.getOrdinalSuffix of the
        // day of month. That day comes from a Calendar in the device's default zone; for a start
        // on the 3rd, the suffix is computed for 3.
        tvDate.text =
            DateTimeUtils.getDateTimeFormat(shiftStartTime, "EEEE, MMMM d") + DateTimeUtils.getOrdinalSuffix(calendar.get(
                Calendar.DAY_OF_MONTH
            ))
        tvStartTime.text = DateTimeUtils.getDateTimeFormat(shiftStartTime, "hh:mm a")
        tvEndTime.text = DateTimeUtils.getDateTimeFormat(shiftEndTime, "hh:mm a")
        // Each lookup reads the locationList file separately. Empty ids or no match give empty
        // text.
        tvShiftLocation.text = getLocationName(locationId)
        tvShiftName.text = getShiftName(locationId, slotId)
        ImageLoaderUtils.loadThumbnail(sdvAvatar, avatarUrl)
    }

    private fun bindViews(view: View) {
        tvUserName = view.findViewById(ResourceIds.Rq)
        tvDate = view.findViewById(ResourceIds.wl)
        tvStartTime = view.findViewById(ResourceIds.Zp)
        tvEndTime = view.findViewById(ResourceIds.No)
        tvShiftName = view.findViewById(ResourceIds.Lp)
        tvShiftLocation = view.findViewById(ResourceIds.dn)
        tlEditAttendance = view.findViewById(ResourceIds.Qj)
        llAddEntry = view.findViewById(ResourceIds.I9)
        sdvAvatar = view.findViewById(ResourceIds.Vh)
        btnSave = view.findViewById(ResourceIds.R0)
        tvAttendance = view.findViewById(ResourceIds.qk)
        llRvLayout = view.findViewById(ResourceIds.gb)
        llEmptyAddEntry = view.findViewById(ResourceIds.oa)
        rlEmptyAddEntry = view.findViewById(ResourceIds.Uf)
        ivBack = view.findViewById(ResourceIds.K6)
        // Because the inflated root is this view, searching this finds the same overlay that
        // searching view would.
        loadingOverlay = findViewById(ResourceIds.D5)
    }

    /**
     * Keeps only results that are maps whose "ci" and "co" values are both maps containing
     * "createdAt"; anything else is skipped silently. Null or empty results change nothing, and
     * kept entries are appended to whatever attendanceEntries already holds.
     */
    private fun populateEntries(results: ArrayList<*>?) {
        if (results?.size ?: 0 > 0) {
            results?.let {
                for (entry in results) {
                    if (entry is HashMap<*, *>) {
                        val map = entry as HashMap<String, Any>
                        if (map.containsKey("ci") && map["ci"] is HashMap<*, *> && map.containsKey("co") && map["co"] is HashMap<*, *>) {
                            val ciMap = map["ci"] as HashMap<String, Any>
                            val coMap = map["co"] as HashMap<String, Any>
                            if (!ciMap.containsKey("createdAt") || !coMap.containsKey("createdAt")) {
                                continue
                            }
                            attendanceEntries.add(map)
                        }
                    }
                }
            }

            // Sorting happens before the snapshot, so originalEntries has the same order.
            // HashMap(it) copies only the outer map.
            if (attendanceEntries.size > 0) {
                showEntryList()
                sortEntries(attendanceEntries)
                originalEntries = ArrayList(attendanceEntries.map { HashMap(it) })
                setEntriesInAdapter(attendanceEntries)
            }

            // Debug logging only. The catch absorbs the exception that indexing [0] throws when a
            // list is empty.
            try {
                Log.d("addressList original", originalEntries.toString())
                Log.d("addressList original", originalEntries[0].toString())
                Log.d("addressList edited", attendanceEntries.toString())
                Log.d("addressList edited", attendanceEntries[0].toString())
            } catch (e: Exception) {

            }
        }
    }

    // Returns the index of an entry whose time range overlaps another entry, or -1
    private fun findConflictIndex(): Int {
        // Every ordered pair is compared as closed ranges from getCiCo(entry, true) to
        // getCiCo(entry, false), so touching ends count. For example, A at 09:00–12:00 and B at
        // 12:00–15:00 give 9<=15 and 12<=12, returning B's index. Unlike isOverlapping, event ids
        // are not compared.
        for (i in attendanceEntries.indices) {
            for (j in attendanceEntries.indices) {
                if (i != j) {
                    if (!attendanceEntries[i].containsKey("ci") || !attendanceEntries[i].containsKey("co") || !attendanceEntries[j].containsKey(
                            "ci"
                        ) || !attendanceEntries[j].containsKey("co")
                    ) {
                        continue
                    }
                    val ciStart: Long =
                        EditAttendanceHelper.getCiCo(attendanceEntries[i], true)
                    val ciEnd: Long =
                        EditAttendanceHelper.getCiCo(attendanceEntries[i], false)
                    val coStart: Long =
                        EditAttendanceHelper.getCiCo(attendanceEntries[j], true)
                    val coEnd: Long =
                        EditAttendanceHelper.getCiCo(attendanceEntries[j], false)
                    if (ciStart <= coEnd && coStart <= ciEnd) {
                        return j
                    }
                }
            }
        }
        return -1
    }

    /**
     * Rebuilds every row from scratch and tags each with its index, so any change to the list must
     * be followed by a call here for the rows to match. The parameter shadows the field; the
     * listeners reach the field through this@EditShiftAttendanceView, and every call in this class
     * passes the field.
     */
    internal fun setEntriesInAdapter(attendanceEntries: java.util.ArrayList<HashMap<String, Any>>) {
        tlEditAttendance.removeAllViews()
        tlEditAttendance.invalidate()
        attendanceEntries.forEachIndexed { index, attEntry ->
            val itemView =
                LayoutInflater.from(context).inflate(LayoutIds.N5, null)
            itemView.tag = index

            val entryViewHolderCallback = object : EditShiftAttendanceTimeListener {
                override fun onTimeChanged(timeInMillis: Long, isClockIn: Boolean) {
                    // A new ci/co map, so the snapshot's shared one keeps the original time
                    val key = if (isClockIn) "ci" else "co"
                    attEntry[key] = HashMap(attEntry[key] as HashMap<String, Any>).apply { put("createdAt", timeInMillis) }
                    // Re-evaluate the overlap flag of this entry after its time was edited
                    if (isOverlapping(attEntry)) {
                        attEntry["overLap"] = "true"
                    } else {
                        attEntry.remove("overLap")
                    }
                    // Only this entry's overlap flag is recomputed. The flags of the other entries
                    // keep their earlier values until something else marks them.
                    setEntriesInAdapter(this@EditShiftAttendanceView.attendanceEntries)
                }
            }
            // The holder gets both lists, this entry, the shift and user ids, the values from the
            // last failed save and the removal listener.
            AttendanceViewHolder(itemView, entryViewHolderCallback).bind(
                attendanceEntries,
                attEntry,
                originalEntries,
                mShiftId,
                userId,
                mShiftDay,
                entryStartTime,
                entryEndTime,
                locationName,
                object : EditShiftAttendanceRemoveListener {
                    // HashMap equality compares contents, so contains/remove drop the first entry
                    // equal to ciCoMap. The snapshot copy is dropped by clock-in eventId instead,
                    // since after a time edit its contents differ.
                    override fun onItemRemoved(ciCoMap: HashMap<*, *>) {
                        val entries = this@EditShiftAttendanceView.attendanceEntries
                        if (entries.contains(ciCoMap)) {
                            entries.remove(ciCoMap)
                        }
                        removeMatchingEntry(ciCoMap)
                        if (entries.isEmpty()) {
                            showEmptyState()
                        }
                        setEntriesInAdapter(this@EditShiftAttendanceView.attendanceEntries)
                    }
                })
            tlEditAttendance.addView(itemView)
        }
    }

    /**
     * Compares ciComap with every listed entry that has both events, as closed ranges. It returns
     * true on the first intersection with an entry whose clock-in eventId differs; the id check
     * keeps an entry already in the list from matching itself. A candidate without "ci" or "co"
     * never overlaps. For example, a candidate at 10:00–11:00 against a listed 09:00–10:00 with
     * another id gives 9<=11 and 10<=10, so the result is true.
     */
    internal fun isOverlapping(ciComap: HashMap<String, Any>): Boolean {
        for (i in attendanceEntries.indices) {
            if (!attendanceEntries[i].containsKey("ci")) {
                continue
            }
            if (!attendanceEntries[i].containsKey("co") || !ciComap.containsKey("ci") || !ciComap.containsKey(
                    "co"
                )
            ) {
                continue
            }
            val ciStart: Long =
                EditAttendanceHelper.getCiCo(attendanceEntries[i], true)
            val ciEnd: Long =
                EditAttendanceHelper.getCiCo(attendanceEntries[i], false)
            val coStart: Long =
                EditAttendanceHelper.getCiCo(ciComap, true)
            val coEnd: Long =
                EditAttendanceHelper.getCiCo(ciComap, false)

            val ciEventId: String =
                EditAttendanceHelper.getCiEventId(ciComap)
            val coEventId: String =
                EditAttendanceHelper.getCiEventId(attendanceEntries[i])

            if (!ciEventId.equals(coEventId) && ciStart <= coEnd && coStart <= ciEnd) {
                return true
            }
        }
        return false
    }

    /**
     * Finds the first entry with both events whose closed range meets [startTime, endTime], marks
     * it "overLap", rebuilds the table and returns its index. With no match it returns -1 and
     * leaves the rows untouched. With both bounds 0, as before any failed save, an entry matches
     * only if it starts at or before 0 and ends at or after 0.
     */
    internal fun findOverlapIndex(startTime: Long, endTime: Long): Int {
        for (i in attendanceEntries.indices) {
            if (!attendanceEntries[i].containsKey("ci")) {
                continue
            }
            if (!attendanceEntries[i].containsKey("co")) {
                continue
            }
            val ciStart: Long =
                EditAttendanceHelper.getCiCo(attendanceEntries[i], true)
            val ciEnd: Long =
                EditAttendanceHelper.getCiCo(attendanceEntries[i], false)

            if (ciStart <= endTime && startTime <= ciEnd) {
                attendanceEntries[i]["overLap"] = "true"
                setEntriesInAdapter(attendanceEntries)
                return i
            }
        }
        return -1
    }

    // Returns the index of an entry whose clock-in is not before its clock-out, or -1
    private fun findInvertedEntryIndex(): Int {
        for (i in attendanceEntries.indices) {
            if (!attendanceEntries[i].containsKey("ci")) {
                continue
            }
            if (!attendanceEntries[i].containsKey("co")) {
                continue
            }
            val ciStart: Long =
                EditAttendanceHelper.getCiCo(attendanceEntries[i], true)
            val ciEnd: Long =
                EditAttendanceHelper.getCiCo(attendanceEntries[i], false)

            // A zero-length pair also counts: a clock-in of 10:00 and a clock-out of 10:00 give
            // 10>=10, so that index is returned.
            if (ciStart >= ciEnd || ciEnd <= ciStart) {
                return i
            }
        }
        return -1
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Connectivity is checked first: without it the StringIds.s0 toast shows and nothing else
     * runs. originalEntries and attendanceEntries are sent only when the conflict, overlap and
     * inverted checks all return -1.
     */
    private fun saveEdits() {
        if (!NetworkUtils.isOnWifiOrMobile(context)) {
            showToast(context.getString(StringIds.s0))
            return
        }
        // Logging only. The equality test and the logged conflict index do not change the flow.
        if (attendanceEntries == originalEntries) {
            Log.d("editShiftView", "equal")
        }
        Log.d("editShiftView", "overlap ${findConflictIndex()}")
        try {
            Log.d("addressList original", originalEntries.toString())
            Log.d("addressList original", originalEntries[0].toString())
            Log.d("addressList edited", attendanceEntries.toString())
            Log.d("addressList edited", attendanceEntries[0].toString())
        } catch (e: Exception) {

        }
        // && short-circuits, so findOverlapIndex, which marks and rebuilds on a match, runs only
        // when there is no conflict.
        if (findConflictIndex() == -1 && findOverlapIndex(
                entryStartTime,
                entryEndTime
            ) == -1 && findInvertedEntryIndex() == -1
        ) {
            showLoadingWithTimeout()
            EditAttendanceHelper.requestEditAttendanceAddEdit(context, userId, mShiftDay, mShiftId, originalEntries, attendanceEntries, object : EditShiftCreateResponseListener {
                override fun onRPCresponse(resultMap: HashMap<String, Any>, isSuccess: Boolean) {
                    hideLoading()
                    timeoutHandler?.removeCallbacksAndMessages(null)
                    // On success it shows StringIds.w9 and closes the hosting Activity.
                    if (isSuccess) {
                        Toast.makeText(context, StringIds.w9, Toast.LENGTH_SHORT).show()
                        (context as Activity).finish()
                    } else {
                        var results: ArrayList<*>? = ArrayList<Any>()
                        if (resultMap.containsKey("results")) {
                            results = resultMap["results"] as? ArrayList<*>
                        }
                        // When "results" is absent the list stays empty and this is skipped; when
                        // it is present but not an ArrayList the safe cast yields null and this is
                        // skipped too.
                        if (results != null && results.size > 0) {
                            // The first result's locationName, startTime and endTime are kept for
                            // later binds, and a missing or differently typed field becomes "" or
                            // 0. When both times are nonzero, the entry meeting that range is
                            // marked and the table is rebuilt with the new values.
                            locationName = (results[0] as HashMap<*, *>?)?.get("locationName") as? String ?: ""
                            entryStartTime = (results[0] as HashMap<*, *>?)?.get("startTime") as? Long ?: 0L
                            entryEndTime = (results[0] as HashMap<*, *>?)?.get("endTime") as? Long ?: 0L
                            if (entryStartTime != 0L && entryEndTime != 0L) {
                                findOverlapIndex(entryStartTime, entryEndTime)
                            }
                        }
                    }
                }

            })
        } else {
            // Picks the row to shake by priority: inverted first, then overlap with the server
            // range, then conflict. Each check is repeated to fetch its index. One of them found a
            // row for this branch to run, so index ends up at that row.
            var index = -1
            var showToast = false
            if (findInvertedEntryIndex() != -1) {
                index = findInvertedEntryIndex()
                showToast = true
            } else if (findOverlapIndex(entryStartTime, entryEndTime) != -1) {
                index = findOverlapIndex(entryStartTime, entryEndTime)
            } else if (findConflictIndex() != -1) {
                index = findConflictIndex()
            }


            // Rows were added in list order, so the child index equals the entry index. The
            // keyframes move the row out to ±25 px and settle back to 0 over 1000 ms.
            if (tlEditAttendance.childCount > index) {
                val view = tlEditAttendance.getChildAt(index)
                ObjectAnimator.ofFloat(
                    view,
                    "translationX",
                    0f,
                    25f,
                    -25f,
                    25f,
                    -25f,
                    15f,
                    -15f,
                    6f,
                    -6f,
                    0f
                )
                    .setDuration(1000)
                    .start()

                // An inverted pair gets the shake alone; an overlap or a conflict also shows
                // StringIds.e8.
                if (!showToast) {
                    Toast.makeText(context, context.getString(StringIds.e8), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    private fun sortEntries(entries: ArrayList<HashMap<String, Any>>) {
        // Ascending by clock-in value. sortWith is stable, so entries with equal clock-ins keep
        // their order.
        entries.sortWith(compareBy { EditAttendanceHelper.getCiCo(it, true) })
    }

    private fun addNewEntry() {
        // A new pair spans the whole shift from the intent extras and is appended.
        addOrUpdateEntry(-1, shiftStartTime, shiftEndTime)
    }

    /**
     * Builds a clock-in and a clock-out event map, each with a new key from push() on the user's
     * attendanceCacheData node that also serves as its eventId; the clock-out points back through
     * clockInReferenceKey. Both carry the edit metadata and ServerTimestamps.serverTimestamp under
     * "st". The overlap check runs before the pair joins the list, so it is compared only with
     * existing entries. A position of -1 appends, any other in-range index replaces, and an index
     * past the end is ignored. The pair never enters originalEntries.
     */
    private fun addOrUpdateEntry(position: Int, mStartTime: Long, mEndTime: Long) {
        val eventMap = mapOf("address" to "No location information")
        val user = DataUtils.getUser(context)
        val organization = DataUtils.getOrganization(context)
        val attendanceRef =
            Helper.clientOrgRef(
                context
            ).child(organization).child("attendanceCacheData").child(userId)
        val ciKey = attendanceRef.push().key
        val ciMap = mapOf(
            "createdAt" to mStartTime,
            "event" to "checkIn",
            "beaconsRanging" to "None",
            "st" to ServerTimestamps.serverTimestamp,
            "location" to eventMap,
            "key" to ciKey,
            "eventId" to ciKey,
            "organization" to DataUtils.getOrganization(context),
            "shiftDay" to mShiftDay,
            "shiftId" to mShiftId,
            "userId" to userId,
            "isAddedFromDash" to true,
            "editReason" to "Attendance edit",
            "editedAt" to Date().time,
            "editedByUserId" to Helper.getUserUid(context),
            "editedByUsername" to "${user.firstName} ${user.lastName}",
            "originalValue" to 0
        )
        val coKey = attendanceRef.push().key
        val coMap = mapOf(
            "createdAt" to mEndTime,
            "event" to "checkOut",
            "beaconsRanging" to "None",
            "st" to ServerTimestamps.serverTimestamp,
            "location" to eventMap,
            "clockInReferenceKey" to ciKey,
            "key" to coKey,
            "eventId" to coKey,
            "organization" to DataUtils.getOrganization(context),
            "shiftDay" to mShiftDay,
            "shiftId" to mShiftId,
            "userId" to userId,
            "isAddedFromDash" to true,
            "editReason" to "Attendance edit",
            "editedAt" to Date().time,
            "editedByUserId" to Helper.getUserUid(context),
            "editedByUsername" to "${user.firstName} ${user.lastName}",
            "originalValue" to 0
        )
        val ciCoMap = HashMap<String, Any>()
        ciCoMap["ci"] = ciMap
        ciCoMap["co"] = coMap

        if (isOverlapping(ciCoMap)) {
            ciCoMap["overLap"] = "true"
        }
        if (position == -1) {
            attendanceEntries.add(ciCoMap)
        } else {
            if (attendanceEntries.size > position) {
                attendanceEntries[position] = ciCoMap
            }
        }
        setEntriesInAdapter(attendanceEntries)
    }

    /**
     * Reads an ArrayList<ShiftLocation> written with Java object serialization from the
     * "locationList" file in the app's private "data" directory. Any failure, such as a missing
     * file or a class mismatch, is printed and yields an empty list. Every call reads the file
     * again.
     */
    private fun getShiftLocationFromFile(): ArrayList<ShiftLocation> {
        var savedPreference: ArrayList<ShiftLocation> = ArrayList()
        try {
            val file = File(context.getDir("data", Context.MODE_PRIVATE), "locationList")
            val inputStream = ObjectInputStream(FileInputStream(file))
            savedPreference = inputStream.readObject() as ArrayList<ShiftLocation>
            inputStream.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return savedPreference
    }

    /**
     * Returns the name of the first location whose key equals locationId, or "" when none matches
     * or the file yields nothing.
     */
    private fun getLocationName(locationId: String): String {
        val locationList = getShiftLocationFromFile()
        if (locationList.isNotEmpty()) {
            for (location: ShiftLocation in locationList) {
                if (location.key == locationId) {
                    return location.name
                }
            }
        }
        return ""
    }

    /**
     * Called by a row when a new time is picked; isClockIn tells which of the two events changed.
     */
    interface EditShiftAttendanceTimeListener {
        fun onTimeChanged(timeInMillis: Long, isClockIn: Boolean)
    }

    /**
     * Called by a row's remove action with that row's entry map.
     */
    interface EditShiftAttendanceRemoveListener {
        fun onItemRemoved(ciCoMap: HashMap<*, *>)
    }

    /**
     * Receives the save request's result map and whether it succeeded.
     */
    interface EditShiftCreateResponseListener {
        fun onRPCresponse(resultMap: HashMap<String, Any>, isSuccess: Boolean)
    }

    /**
     * Returns "" for null or empty ids. Otherwise the first location whose key matches decides the
     * result through getSlotName, even when that gives "", and later locations with the same key
     * are not tried.
     */
    private fun getShiftName(locationId: String?, slotId: String?): String {
        locationId?.let { storedLocationId ->
            slotId?.let { storedSlotId ->
                if (storedLocationId.isEmpty() || storedSlotId.isEmpty()) {
                    return ""
                }
                val locationList = getShiftLocationFromFile()
                locationList.let {
                    for (location: ShiftLocation in it) {
                        if (location.key == storedLocationId) {
                            return getSlotName(location, storedSlotId)
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * The "slots" value maps each slot key to a slot map. Each slot map first gets its own key
     * written under "key", then the slots are scanned for one whose key equals slotId and whose
     * "name" is a String. For example, slots {"s1": {"name": "Morning"}} with slotId "s1" return
     * "Morning". The writes go into the list just read from the file, and the file is not
     * rewritten.
     */
    private fun getSlotName(shiftLocation: ShiftLocation?, slotId: String?): String {
        shiftLocation?.let { location ->
            slotId?.let { storedSlotId ->
                if (storedSlotId.isEmpty()) {
                    return ""
                }
                val shiftLocationMap = location.shiftLocationMap
                if (shiftLocationMap != null && shiftLocationMap["slots"] != null && shiftLocationMap["slots"] is HashMap<*, *>) {
                    val slotList: MutableList<Any> = ArrayList()
                    val shiftMap = shiftLocationMap["slots"] as HashMap<*, *>?
                    for (key: Any? in shiftMap!!.keys) {
                        val slotKey = key as String
                        (shiftMap[slotKey]!! as MutableMap<String, Any>)["key"] = slotKey
                        slotList.add(shiftMap[slotKey]!!)
                    }
                    for (shiftObject: Any in slotList) {
                        val slotMap = shiftObject as HashMap<*, *>
                        Log.d("shiftSlot", slotMap.toString())
                        val shiftSlot = ShiftSlot()
                        val slotKey: String
                        if (slotMap["key"] != null && slotMap["key"] is String) {
                            slotKey = slotMap["key"] as String
                            shiftSlot.slotId = slotKey
                        } else {
                            slotKey = ""
                        }
                        if (slotKey == storedSlotId && slotMap["name"] != null && slotMap["name"] is String) {
                            return slotMap["name"] as String
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Receives the result of requestTimeEvents started in initView.
     */
    interface EditShiftAttendanceDataListener {
        fun onEditShiftAttendance(editAttendanceData: EditAttendanceData)
    }

    /**
     * Copies the entries into a new HashMap. Keys and values are not copied, so nested maps stay
     * the same objects.
     */
    fun <K, V> clone(original: Map<K, V>): Map<K, V> {
        val map = HashMap<K, V>()
        for ((key, value) in original) {
            map[key] = value
        }
        return map
    }

    /**
     * Drops every snapshot entry whose clock-in eventId equals the target's. Missing ids default
     * to "" on the snapshot side and "-" on the target side, so two entries that both lack an id
     * never match. For example, a target with ci eventId "k1" removes each original whose ci
     * eventId is "k1".
     */
    private fun removeMatchingEntry(ciCoMap: HashMap<*, *>) {
        val iterator = originalEntries.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            val entryId = (entry["ci"] as? HashMap<*, *>)?.get("eventId") as? String ?: ""
            val targetId = (ciCoMap["ci"] as? HashMap<*, *>)?.get("eventId") as? String ?: "-"

            if (entryId == targetId) {
                iterator.remove()
            }
        }
    }


    /**
     * Hides the heading, the list and the add button and shows the empty-state block, whose
     * llEmptyAddEntry button brings the list back.
     */
    private fun showEmptyState() {
        tvAttendance.visibility = View.GONE
        llRvLayout.visibility = View.GONE
        llAddEntry.visibility = View.GONE
        rlEmptyAddEntry.visibility = View.VISIBLE
    }

    /**
     * The reverse of showEmptyState. It runs when entries load and when the first entry is added
     * from the empty state.
     */
    private fun showEntryList() {
        tvAttendance.visibility = View.VISIBLE
        llRvLayout.visibility = View.VISIBLE
        llAddEntry.visibility = View.VISIBLE
        rlEmptyAddEntry.visibility = View.GONE
    }
}
