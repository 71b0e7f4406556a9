/*
 * Reads, requests and updates the signed-in user's day view entries in Firebase Realtime Database.
 * getDayListByType listens on clientOrganizations/<organization>/dayView/<uid>/<date>/<type>. Each
 * child snapshot from that listener goes through validateData, which builds a DayViewFeed and
 * reports it to a DayListCallback. requestDayList queues a request covering a date range under
 * RPC/dayView/request. updateDayViewItem writes the responder fields back to one entry under the
 * same path plus that entry's key. The companion map is shared by all instances and holds at most
 * one listener per path.
 */
package com.renrirel.knownuggetssdk.views.dayview

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import database.DatabaseProvider

/**
 * Helper class for DayView
 */

class DayViewHelper {

    companion object {
        // The listener last attached on each day list path; asking for the same day again removes
        // it first, so reopening or refreshing the screen does not add one more listener.
        private val dayListListeners = HashMap<String, ChildEventListener>()
    }

    /**
     * CallBack to get the DayView Items
     */
    interface DayListCallback {
        /**
         * Receives both newly added and changed entries, because attachListener sends onChildAdded
         * and onChildChanged through validateData in the same way.
         */
        fun onDayListSuccess(dayViewFeed: DayViewFeed)
        fun onDayListDeleted(dayViewFeed: DayViewFeed)
        fun onDayListChanged(dayViewFeed: DayViewFeed)
        fun onDayListFailure()
        fun onDayListRemoved(dayViewFeed: DayViewFeed)
    }


    /**
     * Method to Get DayViewItems
     */
    fun getDayListByType(
        context: Context,
        dateInString: String,
        type: String,
        dayListCallback: DayListCallback
    ) {
        val organization = DataUtils.getOrganization(context)
        val ref = DatabaseProvider.reference(context)
            .child("clientOrganizations")
            .child(organization).child("dayView")
            .child(Helper.getUserUid())
            .child(dateInString)
            .child(type)


        // keepSynced keeps a local copy of this path up to date even while no listener is
        // attached.
        ref.keepSynced(true)
        // The map is keyed by the reference's string form, so the same organization, user, date
        // and type always reach the same entry.
        dayListListeners.remove(ref.toString())?.let { ref.removeEventListener(it) }
        dayListListeners[ref.toString()] = attachListener(ref, dayListCallback)
    }

    private fun attachListener(query: Query, callback: DayListCallback): ChildEventListener {
        return query.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                validateData(snapshot, callback)
            }

            override fun onCancelled(error: DatabaseError) {
                // After a cancel, the listener is detached and the caller gets onDayListFailure
                // with no entry details.
                query.removeEventListener(this)
                callback.onDayListFailure()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                validateData(snapshot, callback)
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                // A removed child still carries its last value, so validateData can build the feed
                // and report it through onDayListRemoved.
                validateData(snapshot, callback, true)
            }

        })
    }


    /**
     *RPC Request to get the item
     */
    fun requestDayList(context: Context, startDate: Long, endDate: Long) {
        // With no signed-in user, no request is written.
        if (Helper.getUser(context) == null) {
            return
        }
        val tz = java.util.TimeZone.getDefault()
        val requestParams = HashMap<String, Any>()
        requestParams["userId"] = Helper.getUserUid(context)
        requestParams["organization"] = DataUtils.getOrganization(context)
        requestParams["tz"] = tz.id
        requestParams["startDate"] = startDate
        requestParams["endDate"] = endDate
        // push() creates a child under a newly generated key, so each call adds a separate request
        // instead of overwriting the previous one.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("RPC")
            .child("dayView").child("request").push().setValue(requestParams)
    }


    /**
     * Method to update the Day Item
     */
    fun updateDayViewItem(
        context: Context,
        dateInString: String,
        type: String,
        dayViewFeed: DayViewFeed
    ) {
        if (Helper.getUser(context) == null) {
            return
        }
        val organization = DataUtils.getOrganization(context)
        val uuid = Helper.getUserUid(context)

        // The responder fields are also set on the feed that was passed in, so the caller's object
        // matches what is written.
        dayViewFeed.respUId = Helper.getUserUid(context)
        var alias = Helper.currentUser.alias
        if (alias.isNullOrEmpty()) {
            val firstName = Helper.currentUser?.firstName
            val lastName = Helper.currentUser?.lastName
            // A Kotlin string template writes a null name as the text null. For example, first
            // name Ana with no last name gives "Ana null".
            alias = "$firstName $lastName"
        }
        dayViewFeed.respUsr = alias

        // updateChildren changes only these keys on the entry and leaves loc, name and the other
        // stored fields as they are. dt records the write time in epoch milliseconds.
        val map: MutableMap<String, Any?> = HashMap()
        map["respUId"] = Helper.getUserUid(context)
        map["respUsr"] = alias
        map["respId"] = dayViewFeed.respId
        map["respAt"] = dayViewFeed.respAt
        map["dt"] = System.currentTimeMillis()


        val ref = DatabaseProvider.reference(context)
            .child("clientOrganizations")
            .child(organization).child("dayView")
            .child(uuid)
            .child(dateInString)
            .child(type)
            .child(dayViewFeed.key)

        ref.updateChildren(map)
    }

    fun validateData(
        snapshot: DataSnapshot,
        dayListCallback: DayListCallback,
        isRemove: Boolean = false
    ) {
        // A child with no value produces no callback.
        if (snapshot.getValue() != null) {
            try {
                // Maps the node's fields onto DayViewFeed, then sets key from the snapshot's key,
                // replacing whatever was mapped into it.
                val dayViewItem = snapshot.getValue(DayViewFeed::class.java)
                val key = snapshot.getKey()
                if (key != null && dayViewItem != null) {
                    dayViewItem.key = key
                }
                if (isRemove) {
                    if (dayViewItem != null) {
                        dayListCallback.onDayListRemoved(dayViewItem)
                    }
                } else {
                    if (dayViewItem != null) {
                        dayListCallback.onDayListSuccess(dayViewItem)
                    }
                }
            } catch (e: Exception) {
                // Any mapping error is printed and dropped, so that child produces no callback.
                e.printStackTrace()
            }
        }
    }

}
