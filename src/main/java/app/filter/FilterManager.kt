/*
 * Runs a filter query as a request/response exchange over Firebase Realtime Database.
 * sendFilterRequest clears the user's userFilters node, pushes a request under RPC/filter/request
 * and listens on the matching response key. When that response map holds a true value,
 * watchUserFilters starts listening on the userFilters node. Changes there are debounced by the
 * shared timer and then delivered on the UI thread to the most recently registered
 * FilterDataListener, after which the watcher is detached. The timer, dataListener and
 * filterListener are process-wide state on this object, so each new request replaces the listener
 * that receives results.
 */
package app.filter

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import android.app.Activity
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

object FilterManager {

    /**
     * Shared by UserFilterWatcher and FilterResultTask. It is replaced after each cancel because a
     * cancelled Timer cannot schedule new tasks.
     */
    private var timer = Timer()
    var dataListener: ValueEventListener? = null
        private set
    var filterListener: FilterDataListener? = null
        private set

    fun sendFilterRequest(
        context: Context,
        nuggetId: String?,
        startDate: Long,
        endDate: Long,
        locationList: List<String?>,
        reportedBy: String,
        issueType: String,
        classificationType: String = "",
        selectSource: ArrayList<String> = ArrayList<String>(),
        selectedSort: String = "",
        query: String,
        limit: Int = 10,
        offset: Int = 10,
        filterDataListener: FilterDataListener
    ) {

        // Stored on the object so the debounced delivery in FilterResultTask can reach the caller
        // of the latest request.
        this.filterListener = filterDataListener

        val zone = TimeZone.getDefault()
        // The offset is taken at startDate rather than now, so a daylight-saving shift applies at
        // the start of the range. For example, UTC+2 gives 7200000 ms, which is sent as 7200
        // seconds.
        val tzO: Int = zone.getOffset(startDate) // in milliseconds.
        val tzOffset = tzO / 1000
        val tz: String = zone.getID()

        // Empty strings and empty lists are sent as null. When classificationType is empty, a
        // missing nuggetId selects "tasklist" and a present one selects "form".
        val filterRequest: MutableMap<String, Any?> = mapOf(
            "nuggetId" to if (nuggetId.isNullOrEmpty()) null else nuggetId,
            "classificationType" to if (classificationType.isEmpty()) {
                if (nuggetId.isNullOrEmpty()) {
                    "tasklist"
                } else {
                    "form"
                }
            } else {
                classificationType
            },
            "type" to issueType,
            "query" to query,
            "limit" to if (limit == 0) null else limit,
            "offset" to if (limit == 0) null else offset,
            "dt" to Date().time,
            "st" to ServerValue.TIMESTAMP,
            "locationId" to locationList,
            "reportedType" to reportedBy,
            "startDate" to startDate,
            "endDate" to endDate,
            "tzOffset" to tzOffset,
            "tz" to tz,
            "organization" to DataUtils.getOrganization(context),
            "userId" to Helper.getUserUid(context),
            "source" to if (selectSource.isEmpty()) null else selectSource,
            "sort" to if (selectedSort.isEmpty()) null else selectedSort
        ).toMutableMap()

        // An empty reportedBy drops the key entirely instead of sending an empty string.
        if (reportedBy.isEmpty()) {
            filterRequest.remove("reportedType")
        }

        LogInstrumentation.d("filterRequest", "$filterRequest")

        val taskFiltersRef = FirebaseDatabase.getInstance(
            KnowNuggetsSDK.getInstance()
                .getAppInstance(context)
        ).getReference().child("clientOrganizations").child(
            DataUtils.getOrganization(
                context
            )
        ).child("userFilters")
            .child(Helper.getUserUid(context))

        // Clearing the user's results node first means that results left from an earlier request
        // are not delivered for this one.
        taskFiltersRef.removeValue()

        val filterRequestRef = FirebaseDatabase.getInstance(
            KnowNuggetsSDK.getInstance()
                .getAppInstance(context)
        )
            .getReference().child("RPC").child("filter").child("request").push()

        // push() creates a unique key, and the response is read from the same key under
        // RPC/filter/response.
        val key: String = filterRequestRef.getKey() as String
        filterRequestRef.setValue(filterRequest)

        val filterResponseRef = FirebaseDatabase.getInstance(
            KnowNuggetsSDK.getInstance()
                .getAppInstance(context)
        )
            .getReference().child("RPC").child("filter").child("response").child(key)

        // The response listener is attached after the request is written. It detaches itself once
        // a map response arrives.
        filterResponseRef.addValueEventListener(FilterResponseListener(context, filterDataListener, filterResponseRef))

    }

    fun watchUserFilters(context: Context) {

        val organization = DataUtils.getOrganization(context)

        if (!organization.isNullOrEmpty()) {

            val timerRef = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance()
                    .getAppInstance(context)
            )
                .getReference().child("clientOrganizations").child(organization).child("userFilters")
                .child(Helper.getUserUid(context))

            // Keeps this node cached locally, so listeners see its latest synced value.
            timerRef.keepSynced(true)

            // Removing any earlier watcher keeps two listeners from scheduling deliveries for the
            // same node.
            dataListener?.let { timerRef.removeEventListener(it) }
            dataListener = UserFilterWatcher(context, timerRef)

            timerRef.addValueEventListener(dataListener!!)

        }

    }

    interface FilterDataListener {
        fun onFilteredDataReceived(data: ArrayList<Any>?)
        fun onFilteredDataCancelled()
    }

    class FilterResponseListener(
        private val context: Context,
        private val filterDataListener: FilterDataListener,
        private val responseRef: DatabaseReference
    ) :
        ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {

            LogInstrumentation.d("filterResult", "" + snapshot.getValue())

            if (snapshot.getValue() != null) {

                if (snapshot.getValue() is java.util.HashMap<*, *>) {

                    // A map containing any true value starts the results watch, and any other map
                    // reports null results. In both cases the listener detaches, so only the first
                    // map response is handled; null or non-map values leave it attached.
                    if ((snapshot.getValue() as java.util.HashMap<*, *>).containsValue(true)) {
                        watchUserFilters(context)
                    } else {
                        filterDataListener.onFilteredDataReceived(null)
                    }

                    responseRef.removeEventListener(this)

                }

            }

        }

        override fun onCancelled(error: DatabaseError) {
        }
    }

    class UserFilterWatcher(
        private val context: Context,
        private val userFiltersRef: DatabaseReference
    ) :
        ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {

            if (timer != null) {
                timer.cancel()
            }

            // Only the last change within one second is delivered.
            timer = Timer()
            // Each change cancels the pending task. For example, changes at 0 ms and 400 ms
            // produce a single delivery at about 1400 ms carrying the second snapshot.
            timer.schedule(FilterResultTask(context, snapshot, userFiltersRef), 1000L)
        }

        override fun onCancelled(error: DatabaseError) {
            // Cancellation is forwarded to the listener of the latest request.
            filterListener?.onFilteredDataCancelled()


        }
    }

    class FilterResultTask(
        private val context: Context,
        private val dataSnapshot: DataSnapshot,
        private val userFiltersRef: DatabaseReference
    ) : TimerTask() {

        override fun run() {
            (context as Activity).runOnUiThread {

                deliverFilterResult(
                    dataSnapshot,
                    userFiltersRef
                )
            }
        }

        private fun deliverFilterResult(
            dataSnapshot: DataSnapshot,
            userFiltersRef: DatabaseReference
        ) {

            // Stops the timer and detaches the watcher, so no further userFilters changes are
            // reported until watchUserFilters runs again.
            if (timer != null) {
                timer.cancel()
            }
            if (dataListener != null) {
                userFiltersRef.removeEventListener(dataListener!!)
            }

            // A non-null snapshot is passed on as a list, and an empty node is reported as null.
            if (dataSnapshot.getValue() != null) {
                LogInstrumentation.d("filterData", "" + dataSnapshot.getValue())

                if (filterListener != null) {
                    filterListener!!.onFilteredDataReceived(dataSnapshot.getValue() as ArrayList<Any>)
                }

            } else {
                LogInstrumentation.d("filterData", "null")
                if (filterListener != null) {
                    filterListener!!.onFilteredDataReceived(null)
                }
            }

        }

    }

}
