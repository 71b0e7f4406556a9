/*
 * Merges per-date location counts from a map into a list of AllShiftItem, and loads a roster value
 * from the Firebase Realtime Database. getAllShiftList walks a copy of the list with a
 * ListIterator, maps location keys to names through getShiftLocation, fills the first location
 * into each item and inserts further locations as new items. syncRoster reads the user's ACL
 * roster value and, if it is missing or not a Long, falls back to the organization's config value;
 * a found value is stored with DataUtils.setRoster. Each read is a one-shot listener wrapped in a
 * Bolts Task.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.listview

import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftLocation
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class AllShiftDbHelper {

    // Drops items whose date has no entry; further locations on a date are added as extra items.
    fun getAllShiftList(allShiftMap: HashMap<String, Any>, allShiftList: ArrayList<AllShiftItem>, shiftLocations: ArrayList<ShiftLocation>): ArrayList<AllShiftItem> {
        // The copy leaves the caller's list unchanged in size and order, but it holds the same
        // item objects, so the fields set below also change the caller's items.
        val modifiedList:ArrayList<AllShiftItem> = ArrayList(allShiftList)
        // A ListIterator allows removing and inserting while walking the list; an item added with
        // iterator.add goes before the cursor, so next() never returns it and it is not processed
        // again.
        val iterator = modifiedList.listIterator()
        while (iterator.hasNext()){
            val alShiftItem = iterator.next()
            if (allShiftMap.containsKey(alShiftItem.date)) {
                if (allShiftMap[alShiftItem.date] is HashMap<*, *>) {
                    (allShiftMap[alShiftItem.date] as HashMap<*, *>)["locations"]?.let { locationMap ->
                        if (locationMap is HashMap<*, *>) {
                            // Each entry key is a location key, and its value is expected to be a
                            // map holding a "count".
                            for (item in locationMap) {
                                val key = item.key as String
                                val shiftLocation = getShiftLocation(key, shiftLocations)
                                val mapObject: HashMap<String, Any> = item.value as HashMap<String, Any>
                                // A location with no count, or whose key has no name in
                                // shiftLocations (getShiftLocation returns ""), is skipped.
                                if (mapObject["count"] != null && shiftLocation.isNotEmpty()) {
                                    val count: Long = mapObject["count"] as Long
                                    // The first usable location fills the existing item itself,
                                    // even when its count is 0.
                                    if (alShiftItem.shiftLocation == null || alShiftItem.shiftLocation == "") {
                                        alShiftItem.shiftLocation = shiftLocation
                                        alShiftItem.totalEmployees = count
                                        alShiftItem.locationId = key
                                    }else{
                                        // For example, if the item already holds location "A" and
                                        // the entry names "B" with count 3, a new item for "B" is
                                        // inserted after it; with count 0 nothing is added, and a
                                        // second entry with the name "A" is ignored.
                                        if (alShiftItem.shiftLocation != shiftLocation){
                                            val item = AllShiftItem()
                                            item.date = alShiftItem.date
                                            item.dateMS = alShiftItem.dateMS
                                            item.locationId = key
                                            item.shiftLocation = shiftLocation
                                            item.totalEmployees = count
                                            if (count.toInt() != 0){
                                                iterator.add(item)
                                            }
                                        }


                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                iterator.remove()
            }

        }
        return modifiedList
    }

    /**
     * Scans the whole list, so if several entries share the key, the last one's name wins; returns
     * "" when no key matches.
     */
    fun getShiftLocation(key: String, shiftLocations: ArrayList<ShiftLocation>): String {
        var name = ""
        for (item in shiftLocations) {
            if (item.key == key) {
                name = item.name
            }
        }
        return name
    }

    companion object {

        /**
         * Runs asynchronously: the user-level value is tried first, and the config-level read
         * starts only if that yields -1.
         */
        fun syncRoster(context: Context) {
            getUserRosterValue(context).continueWith { task ->
                onUserRosterLoaded(context,task)
            }
        }

        private fun getUserRosterValue(context: Context): Task<Any> {
            val completionSource = TaskCompletionSource<Any>()
            val user: User = DataUtils.getUser(context)
            val organization: String = DataUtils.getOrganization(context)
            val dbRef = Helper.clientOrgRef(context).child(organization).child("users").child(user.key).child("ACL").child("dashboard").child("roster")
            val dbListener = object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {

                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // Removing the listener on the first callback turns the listener into a single
                    // read of the current value.
                    dbRef.removeEventListener(this)
                    // Guards against setting a result twice, which TaskCompletionSource.setResult
                    // does not allow.
                    if (!completionSource.task.isCompleted){
                        if (snapshot.value is Long) {
                            completionSource.setResult(snapshot.value as Long)
                        }else{
                            // -1 marks a missing or non-Long value, and this is what triggers the
                            // config fallback.
                            completionSource.setResult(-1L)
                        }
                    }
                }
            }
            dbRef.addValueEventListener(dbListener)
            return completionSource.task
        }

        private fun getConfigRosterValue(context: Context): Task<Any> {
            val completionSource = TaskCompletionSource<Any>()
            val organization: String = DataUtils.getOrganization(context)
            val dbRef = Helper.clientOrgRef(context).child(organization).child("config").child("ACL").child("dashboard").child("roster")
            val dbListener = object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {

                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    dbRef.removeEventListener(this)
                    if (!completionSource.task.isCompleted){
                        if (snapshot.value is Long) {
                            completionSource.setResult(snapshot.value as Long)
                        }else{
                            completionSource.setResult(-1L)
                        }
                    }
                }
            }
            dbRef.addValueEventListener(dbListener)
            return completionSource.task
        }

        private fun onUserRosterLoaded(context: Context, task: Task<*>?) {
            // The task result is always a Long here, because both reads complete only with a Long.
            val userRoster: Long? = task?.result as Long?
            userRoster?.let { roster ->
                if (roster != -1L){
                    LogInstrumentation.d("userRoster",roster.toString())
                    DataUtils.setRoster(context,roster)
                }else{
                    // The user has no usable roster value, so the organization's config value is
                    // read instead.
                    getConfigRosterValue(context).continueWith { task->
                        onConfigRosterLoaded(context,task)
                    }
                }
            }

        }

        private fun onConfigRosterLoaded(context: Context, task: Task<*>?) {
            val configRoster: Long? = task?.result as Long?
            configRoster?.let {configRosterValue->
                if (configRosterValue != -1L){
                    LogInstrumentation.d("configRoster",configRosterValue.toString())
                    DataUtils.setRoster(context,configRosterValue)
                }
            }
        }
    }
}
