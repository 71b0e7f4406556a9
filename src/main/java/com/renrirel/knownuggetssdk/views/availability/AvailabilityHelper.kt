/*
 * Sends availability create, delete and fetch requests to the server through the Firebase Realtime
 * Database, using a request/response pattern: each request is pushed under a "request" child with
 * a generated key, and the answer is awaited under "response/<key>". Adding and deleting both
 * write to the same addUserAvailability node and handle the response in the same way, passing a
 * success flag and the raw response map to the caller's listener. Fetching writes to the
 * userAvailability node and then watches each given date's availability path under the
 * organization, reporting added entries and removals. The companion's listener map is the only
 * state kept between calls.
 */
package com.renrirel.knownuggetssdk.views.availability

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

import android.content.Context

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.TimeZone

internal class AvailabilityHelper {
    companion object {
        // The listener last attached on each date's availability path; fetching the same date
        // again removes it first, so a refresh does not add one more listener.
        private val availabilityListeners = HashMap<String, ChildEventListener>()

        /**
         * request to create new availability for the given date
         */
        fun requestAddAvailability(context: Context?,
                                   selectDateTs: Long,
                                   startTime: String,
                                   endTime: String,
                                   isAvailable: Boolean,
                                   repeatStart: Long,
                                   repeatType: String,
                                   repeatEnd: Long, weekDates: ArrayList<Long>,
                                   notes: String,
                                   listener: (AvailabilityCreatePreferenceView.AvailabilityRPClistener)) {
            // The offset is taken at the selected date, so daylight saving is applied for that
            // day; getOffset returns milliseconds and the division gives seconds, e.g. a UTC+5:30
            // zone gives 19800000 ms, sent as 19800.
            val tz = TimeZone.getDefault()
            val tzOffset = (tz.getOffset(selectDateTs) / 1000)
            val organization = DataUtils.getOrganization(context)

            val addAvailabilityRequest: DatabaseReference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(
                    context
                )).reference.child("RPC").child("addUserAvailability")

            // push() creates a unique child key on the client; the same key is used below to find
            // this request's response.
            val availReq = addAvailabilityRequest.child("request").push()
            val key = availReq.key as String


            // Empty or zero optional inputs are sent as null, so those fields are left out of the
            // stored request; repeatStart is sent as given even when zero, and only its
            // startTzOffset becomes null. createdAt is filled in by the server.
            val createAvailabilityVal = mapOf(
                "startTime" to startTime,
                "endTime" to endTime,
                "isAvailable" to isAvailable,
                "tzOffset" to tzOffset,
                "tz" to tz.id,
                "startTzOffset" to (
                        if(repeatStart != 0.toLong())
                            tz.getOffset(repeatStart) / 1000
                        else null),
                "endTzOffset" to (
                        if(repeatEnd != 0.toLong())
                            tz.getOffset(repeatEnd) / 1000
                        else null),
                "userId" to Helper.getUserUid(context),
                "organization" to organization,
                "repeatStart" to repeatStart,
                "repeatType" to (if(repeatType.isEmpty()) null else repeatType),
                "repeatEnd" to (if (repeatEnd == 0.toLong()) null else repeatEnd),
                "weekDates" to (if (weekDates.isEmpty()) null else weekDates),
                "isMobile" to true,
                "notes" to (if(notes.isEmpty()) null else notes),
                "createdAt" to ServerValue.TIMESTAMP
            )
                    
            LogInstrumentation.d("createAvailabilityVal", "$createAvailabilityVal")
            // The write is not awaited; the response listener is attached right after and does not
            // depend on the write having finished.
            availReq.setValue(createAvailabilityVal)

            // A value listener fires once with the current state, which is empty until the server
            // replies, and then again on each change.
            addAvailabilityRequest.child("response").child(key)
                .addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(e: DatabaseError) {
                        listener?.onRPCdbFail()
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        LogInstrumentation.d("addAvailabilityRes", "${dataSnapshot.value}")
                        // The listener is removed only once a response exists, so the empty first
                        // callback keeps it attached and only one real response is handled; an
                        // empty snapshot has a null value and reports nothing.
                        if (dataSnapshot.exists()) addAvailabilityRequest.child("response").child(key).removeEventListener(this)
                        var success: Boolean
                        dataSnapshot.value?.let {
                            // Only map-shaped responses reach the caller; any other value detaches
                            // the listener without calling it.
                            if (it is HashMap<*, *>) {
                                val response = it as HashMap<String, Any?>

                                // success is true only when the "success" entry holds the Boolean
                                // true; a missing key, a null value or a string such as "true" all
                                // give false.
                                success =
                                    when {
                                        response.containsKey("success") ->
                                            response["success"].let {
                                                if (it is Boolean) {
                                                    it
                                                } else {
                                                    false
                                                }
                                            }
                                        else -> false
                                    }

                                listener?.onRPCresponse(success, response)
                            }
                        }
                    }
                })
        }

        /**
         * Deleting reuses the addUserAvailability node and is marked by isDeleting; it differs
         * from add only in the fields it sends.
         */
        fun requestDeleteAvailability(context: Context?, eventId: String,
                                      deleteDate: Long, listener: (AvailabilityCreatePreferenceView.AvailabilityRPClistener)) {
            val tz = TimeZone.getDefault()
            // A deleteDate of zero is sent as null below, but the offset is still computed at that
            // instant, the epoch.
            val tzOffset = (tz.getOffset(deleteDate) / 1000)
            val organization = DataUtils.getOrganization(context)

            val addAvailabilityRequest: DatabaseReference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(
                    context
                )).reference.child("RPC").child("addUserAvailability")

            val availReq = addAvailabilityRequest.child("request").push()
            val key = availReq.key as String

            val availabilityDeleteVal = mapOf(
                "userId" to Helper.getUserUid(context),
                "organization" to organization,
                "isDeleting" to true,
                "tz" to tz.id,
                "tzOffset" to tzOffset,
                "eventId" to eventId,
                "deleteDate" to if (deleteDate == 0.toLong()) null else deleteDate,
                "createdAt" to ServerValue.TIMESTAMP
            )
            availReq.setValue(availabilityDeleteVal)
            LogInstrumentation.d("availabilityReq", "$availabilityDeleteVal")

            addAvailabilityRequest.child("response").child(key)
                .addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(e: DatabaseError) {
                        listener?.onRPCdbFail()
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        LogInstrumentation.d("deleteAvailabilityRes", "${dataSnapshot.value}")
                        // As in add, the listener stays attached through the empty first callback
                        // and is removed when the response appears.
                        if (dataSnapshot.exists()) addAvailabilityRequest.child("response").child(key).removeEventListener(this)
                        var success: Boolean
                        dataSnapshot.value?.let {
                            if (it is HashMap<*, *>) {
                                val response = it as HashMap<String, Any?>

                                success =
                                    when {
                                        response.containsKey("success") ->
                                            response["success"].let {
                                                if (it is Boolean) {
                                                    it
                                                } else {
                                                    false
                                                }
                                            }
                                        else -> false
                                    }

                                listener?.onRPCresponse(success, response)
                            }
                        }
                    }
                })
        }

        /**
         * Results are not read from a response node; they arrive through the child listeners
         * attached for each entry of dates.
         */
        fun requestGetAvailability(context: Context?, startTime: Long, endDate: Long, dates: ArrayList<String>?,
                                 listener: (AvailabilityListView.AvailabilityRPClistener)) {

            val organization = DataUtils.getOrganization(context)
            val getAvailabilityRequest: DatabaseReference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(
                    context
                )).reference.child("RPC").child("userAvailability")

            val getRequestKey = getAvailabilityRequest.child("request").push()

            val tz = TimeZone.getDefault()
            // The offset is taken at the start of the range only, so a range that crosses a
            // daylight saving change is sent with the start's offset.
            val tzOffset = (tz.getOffset(startTime) / 1000)

            val availabiltyRequestParams = mapOf<String, Any?>(
                "startDate" to startTime,
                "endDate" to endDate,
                "tzOffset" to tzOffset,
                "tz" to tz.id,
                "userId" to Helper.getUserUid(context),
                "isMobile" to true,
                "organization" to DataUtils.getOrganization(context),
                "createdAt" to ServerValue.TIMESTAMP
            )
            LogInstrumentation.d("userAvailability", "$availabiltyRequestParams")
            // No listener is attached for this request's response; the server's work is seen only
            // as changes under the per-date paths.
            getRequestKey.setValue(availabiltyRequestParams)

            // keep listening for added and removed availability entries of each date
            dates?.forEach { uid: String ->

                val uidRef = Helper.clientOrgRef(context)
                    .child(organization)
                    .child("shifts")
                    .child("Availability")
                    .child(Helper.getUserUid(context))
                    .child(uid)

                // This keeps the request node synced on the device; it runs once per date and is
                // skipped when dates is null or empty.
                getRequestKey.keepSynced(true)
                // Keying by the path's string form means a second fetch of the same date detaches
                // the earlier listener before attaching a new one, so callbacks are not doubled.
                availabilityListeners.remove(uidRef.toString())?.let { uidRef.removeEventListener(it) }
                availabilityListeners[uidRef.toString()] = uidRef.addChildEventListener(object : ChildEventListener {
                    override fun onCancelled(e: DatabaseError) {}
                    // Firebase calls this once for each child already present when the listener is
                    // attached and again for each later addition; each map-valued child is
                    // reported as a one-entry map from its key to its content, and other values
                    // are skipped.
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        snapshot.value?.run {
                            if (this is HashMap<*, *>) {
                                LogInstrumentation.d("availResp", "222 $this")
                                val availableTimeslots = this as HashMap<String, Any?>
                                listener?.onAvailabilityRPCresponse(
                                    hashMapOf(snapshot.key as String to availableTimeslots)
                                )
                            }
                        }
                    }

                    // Changes and moves of an entry are not passed on, so the caller sees only
                    // additions and removals.
                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                    }

                    // The date of this listener is reported, not the key of the child removed, so
                    // the caller cannot tell which entry of that date went away.
                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        listener.run {
                            this?.onAvailabilityRemoved(uid)
                        }
                    }
                })
            }
        }
    }
}
