/*
 * Watches the current user's most recent attendance cache entry and passes it to a listener on
 * every change. The entry is found by ordering on createdAt and keeping only the last one. The
 * query and its listener are kept in companion fields, so each new registration detaches the one
 * before it; at most one such listener is attached at a time. A null event is delivered when there
 * is no entry or it fails to parse.
 */
package com.renrirel.knownuggetssdk.views.attendance.homeAttendance

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class HomeTimeHelper {


    companion object {

        /**
         * Shared by every caller, and replaced each time a user is present and a new listener is
         * registered.
         */
        private var lastEventQueryRef: Query? = null
        private var lastEventListener: ValueEventListener? = null

        fun setAttendanceCacheEventListener(context: Context, homeTimeDataListener: HomeTimeView.HomeTimeDataListener) {


            val organisation: String = DataUtils.getOrganization(context)

            // Without a user or uid nothing is registered, and any earlier listener stays
            // attached.
            if (Helper.getUser(context) != null && Helper.getUserUid(context) != null) {

                val attendanceCacheRef: Query = Helper.clientOrgRef(context).child(organisation).child("attendanceCacheData").child(Helper.getUserUid(context))


                val lastEventQuery = attendanceCacheRef
                    .orderByChild("createdAt").limitToLast(1)

                // keepSynced keeps this query's data cached and synced locally even while no
                // listener is attached.
                lastEventQuery.keepSynced(true)

                // Any previously added listener is removed first; each change to the latest event
                // calls back again.
                lastEventListener?.let { lastEventQueryRef?.removeEventListener(it) }
                lastEventQueryRef = lastEventQuery
                // addValueEventListener returns the listener it was given, which is stored so the
                // next call can remove it.
                lastEventListener = lastEventQuery.addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        if (dataSnapshot.getValue() != null) {
                            // limitToLast(1) yields at most one child, so each change makes at
                            // most one callback.
                            for (child in dataSnapshot.children) {
                                try {

                                    LogInstrumentation.d("lastEvent", "ondatachange")

                                    val lastEvent = child.getValue(AttendanceEvent::class.java)
                                    // The database key is not part of the stored value, so it is
                                    // copied from the snapshot.
                                    lastEvent?.key = child.key

                                    if (lastEvent != null) {
                                            homeTimeDataListener?.onTimeCacheDataSuccess(lastEvent)
                                    }


                                } catch (e: Exception) {
                                    // A parse failure is reported as null, the same as having no
                                    // entry, so the view hides its check-in details.
                                    if (homeTimeDataListener != null) {
                                        homeTimeDataListener?.onTimeCacheDataSuccess(null)
                                    }
                                    e.printStackTrace()
                                }

                            }
                        } else {
                            if (homeTimeDataListener != null) {
                                homeTimeDataListener?.onTimeCacheDataSuccess(null)
                            }
                        }
                    }
                })
            }

        }

    }


}
