/*
 * Loads the signed-in user's shifts from the organization's shifts/days/<day> node in Firebase
 * Realtime Database and reports them to a HomeShiftView.HomeShiftListener. There are two entry
 * paths. getShiftsForHomeView reads whole days. setAttendanceCacheEventListener first finds the
 * newest cached attendance event and then reads the one shift it points to. Both paths do a
 * one-time read and then register a persistent child-removal listener through
 * setShiftRemoveListener. Each such listener is appended, with its query, to the caller's
 * removeListeners list, so the caller owns them and must detach them later.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift.model

import android.content.Context
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift.HomeShiftView
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Provides the functions for getting shift data for display in the [HomeShiftView]
 */
class HomeShiftViewHelper {
    companion object {

        /**
         * Calls getShiftData once per day, so three days give three one-time reads and three
         * removal listeners added to removeListeners. An empty list does nothing.
         */
        fun getShiftsForHomeView(context: Context, days: ArrayList<String>, homeShiftListener: HomeShiftView.HomeShiftListener, removeListeners: ArrayList<Pair<Query, ChildEventListener>> = ArrayList()) {
            for (day in days) {
                getShiftData(context, day, homeShiftListener, removeListeners)
            }
        }

        /**
         * The success callback gets the raw map of matching shifts keyed by shift key, with no
         * event. A cancelled read calls onShiftDayFailed. The removal listener is registered at
         * once, without waiting for the read to finish.
         */
        fun getShiftData(context: Context, day: String, homeShiftListener: HomeShiftView.HomeShiftListener, removeListeners: ArrayList<Pair<Query, ChildEventListener>> = ArrayList()) {
            val users = Helper.clientOrgRef(context).child(DataUtils.getOrganization(context))
                .child("shifts").child("days").child(day)

            // Filters the day's shifts to those whose userId child equals the current user's uid.
            val shiftQuery = users.orderByChild("userId").equalTo(Helper.getUserUid(context))
            shiftQuery.keepSynced(true)
            shiftQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    homeShiftListener?.onShiftDayFailed()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // When the user has no shift that day, no callback fires at all. If the value
                    // is not a HashMap, the safe cast passes null instead.
                    if (snapshot.value != null) {

                        LogInstrumentation.d("HomeShiftData", "" + snapshot.value)
                        //do not pass the shift event here
                        homeShiftListener?.onShiftDaySuccess(snapshot.value as? HashMap<String, Any>)
                    }
                }

            })
            // The remove listener is kept in removeListeners, so the caller can remove it again.
            setShiftRemoveListener(context, day,homeShiftListener, removeListeners)
        }


        /**
         * Reads only the newest record under attendanceCacheData/<uid> and passes it to the
         * event-based getShiftData. When the user has no cached record, onShiftDaySuccess(null,
         * null) is called. A cancelled read reports nothing.
         */
        fun setAttendanceCacheEventListener(context: Context, homeShiftListener: HomeShiftView.HomeShiftListener, removeListeners: ArrayList<Pair<Query, ChildEventListener>> = ArrayList()) {

            val cacheRef = Helper.clientOrgRef(context)
                .child(DataUtils.getOrganization(context))
                .child("attendanceCacheData")
                .child(Helper.getUserUid(context))


            // Ordering by createdAt and keeping the last one gives the single record with the
            // largest createdAt. For records created at 100 and 250, only the one at 250 is
            // returned.
            val lastEventQuery = cacheRef.orderByChild("createdAt").limitToLast(1)
            lastEventQuery.keepSynced(true)
            lastEventQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {


                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    if (dataSnapshot.value != null) {
                        // Because of limitToLast(1), this loop runs at most once.
                        for (childDataSnapshot in dataSnapshot.children) {
                            // A record that fails to convert to AttendanceEvent is logged here. No
                            // callback is made for it.
                            try {
                                LogInstrumentation.d("lastEvent", "ondatachange")

                                //convert it to Attendance Event
                                val event = childDataSnapshot.getValue(AttendanceEvent::class.java)
                                event?.let {
                                    getShiftData(context, it, homeShiftListener, removeListeners)

                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    } else {
                        //no cached event: report an empty result
                        homeShiftListener?.onShiftDaySuccess(null, null)
                    }
                }


            })


        }


        /**
         * Acts only on a check-in event that has a non-empty shiftId and shiftDay. Any other event
         * returns without a callback. The result is a one-entry map from shift id to shift data,
         * passed together with the event.
         */
        fun getShiftData(
            context: Context,
            event: AttendanceEvent?,
            homeShiftListener: HomeShiftView.HomeShiftListener,
            removeListeners: ArrayList<Pair<Query, ChildEventListener>> = ArrayList()
        ) {
            event?.let {

                if (event.shiftId.isEmpty()) {
                    return
                }
                if (event.shiftDay.isEmpty()) {
                    return
                }

                // The match ignores case, so both "CheckIn" and "CHECKIN" pass.
                if (event.event.equals("checkIn", true)) {
                    val reference = Helper.clientOrgRef(context).child(DataUtils.getOrganization(context)).child(
                        "shifts"
                    ).child("days").child(event.shiftDay).child(event.shiftId)
                    reference.keepSynced(true)
                    reference.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            //unregister after callback
                            reference.removeEventListener(this)
                            // A shift that no longer exists produces no callback.
                            if (dataSnapshot.value == null) {
                                return
                            }
                            try {
                                if (dataSnapshot.value != null) {
                                    LogInstrumentation.d("HomeShiftData", "" + dataSnapshot.value)
                                    val map = HashMap<String, Any>()
                                    // For shiftId "s1" the map becomes {"s1": {...shift fields}}.
                                    // A non-map value throws a ClassCastException, which is caught
                                    // below and produces no callback.
                                    map[dataSnapshot.key as String] = dataSnapshot.value as HashMap<String, Any>

                                    //pass the shift event here
                                    homeShiftListener?.onShiftDaySuccess(map, event)

                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                        }

                    })
                    // The removal listener watches all of the user's shifts on that day, not just
                    // the checked-in one.
                    event.shiftDay?.let { shiftDay ->
                        setShiftRemoveListener(context, shiftDay, homeShiftListener, removeListeners)
                    }
                }
            }
        }

        /**
         * Uses the same day and user query as getShiftData and acts only when a child is removed
         * from it. This covers a shift being deleted or its userId changing to another user. The
         * removed shift's key is copied into its map under "key" so the listener can tell which
         * shift went. A non-map value is passed as null.
         */
        fun setShiftRemoveListener(context: Context, day: String, homeShiftListener: HomeShiftView.HomeShiftListener, removeListeners: ArrayList<Pair<Query, ChildEventListener>> = ArrayList()) {
            val users = Helper.clientOrgRef(context).child(DataUtils.getOrganization(context))
                .child("shifts").child("days").child(day)

            val shiftQuery = users.orderByChild("userId").equalTo(Helper.getUserUid(context))
            shiftQuery.keepSynced(true)
            val removeListener = object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    LogInstrumentation.d("shiftremove", "" + snapshot.value)

                    val shift = snapshot.value as? HashMap<String, Any>

                    shift?.let { it["key"] = snapshot.key as String }

                    homeShiftListener?.onShiftRemoved(shift)
                }

            }
            shiftQuery.addChildEventListener(removeListener)
            // The query is stored with the listener because removeEventListener must be called on
            // that same query to detach it.
            removeListeners.add(shiftQuery to removeListener)
        }
    }
}
