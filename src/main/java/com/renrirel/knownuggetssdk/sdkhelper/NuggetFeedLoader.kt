/*
 * Loads the signed-in user's course feed, or their completed-course feed, from Firebase Realtime
 * Database and passes it to a `KNResult`. `fetchUserFeed` builds the query and registers a
 * listener through `Debouncer`. Each snapshot it receives is turned into a list of entry maps,
 * each tagged with its key. `loadFeed` trims that list with `applyQueryLimits`. It then starts one
 * details read per remaining entry through `fetchCourseDetails` and waits for all of them with
 * `Task.whenAllResult`. `notifyTopPinned` then reports either the merged entries or a failure.
 */
package com.renrirel.knownuggetssdk.sdkhelper

import android.content.Context
import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Debouncer
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.KNError
import com.renrirel.knownuggetssdk.utils.DataUtils

class NuggetFeedLoader {

    private fun applyQueryLimits(
        completeUserFeed: java.util.ArrayList<HashMap<String, Any>>,
        limit: KnowNuggetsSDK.QueryLimits
    ): java.util.ArrayList<HashMap<String, Any>> {
        // `listLastIndex` starts at the feed's last index. The `FIRST_*` cases overwrite it with a
        // fixed end, while the `LAST_*` cases count `startIndex` back from it.
        var listLastIndex = completeUserFeed.size - 1
        var startIndex = 0
        when (limit) {
            KnowNuggetsSDK.QueryLimits.FIRST_ONE -> {
                startIndex = 0
                listLastIndex = 0
            }
            KnowNuggetsSDK.QueryLimits.FIRST_TWO -> {
                startIndex = 0
                listLastIndex = 1
            }
            KnowNuggetsSDK.QueryLimits.FIRST_TEN -> {
                startIndex = 0
                listLastIndex = 9
            }
            KnowNuggetsSDK.QueryLimits.LAST_ONE -> {
                startIndex = listLastIndex
            }
            KnowNuggetsSDK.QueryLimits.LAST_TWO -> {
                startIndex = listLastIndex - 1
            }
            KnowNuggetsSDK.QueryLimits.LAST_TEN -> {
                startIndex = listLastIndex - 9
            }
            KnowNuggetsSDK.QueryLimits.NO -> {
                startIndex = 0
            }
        }

        // Bounds outside the feed fall back to the whole feed
        if (startIndex ==0 && listLastIndex > completeUserFeed.size - 1) {
            return completeUserFeed
        }
        // Example: `LAST_TWO` on a one-entry feed gives `startIndex` -1, so that single entry is
        // returned. `LAST_ONE` on an empty feed also reaches -1.
        if (startIndex < 0) {
            return completeUserFeed
        }
        val targetNuggetsList = java.util.ArrayList<HashMap<String, Any>>()
        // Example: `LAST_TWO` on five entries copies indices 3..4. `NO` on an empty feed loops
        // over 0..-1, which is empty, and returns a new empty list.
        for (i in startIndex..listLastIndex) {
            targetNuggetsList.add(completeUserFeed[i])
        }
        return targetNuggetsList
    }

    /**
     * Details are merged into the feed entry map itself, so the list returned to the caller holds
     * those same maps. Any detail field with the same name as a feed field, such as `createdAt`,
     * replaces the feed value.
     */
    class NuggetDetailsListener(
        private val details: HashMap<String, Any>,
        private val taskSource: TaskCompletionSource<Any>,
        private val reference: DatabaseReference
    ) :
        ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Snapshots that hold no map complete the task with the feed entry as it is, so the
            // combined feed task is not held back by a course without details.
            if (snapshot.getValue() != null && snapshot.getValue() is HashMap<*, *>) {
                val map = snapshot.getValue() as HashMap<String, Any>
                details.putAll(map)
            }
            taskSource.setResult(details)
            // Detached after the first value so later edits to the details do not complete the
            // task again.
            reference.removeEventListener(this)
        }

        override fun onCancelled(error: DatabaseError) {
            // A cancelled details task makes the combined `whenAllResult` task cancelled, and
            // `notifyTopPinned` then finds no result.
            taskSource.setCancelled()
        }
    }

    /**
     * Reads `clientOrganizations/<org>/nuggets/courses/<key>/details`, where the key comes from
     * the entry's "key" field. The returned task is completed by `NuggetDetailsListener`.
     */
    fun fetchCourseDetails(context: Context, lmsUserFeed: HashMap<String, Any>): Task<Any> {
        val taskSource = TaskCompletionSource<Any>()

        if (lmsUserFeed["key"] is String) {
            val key = lmsUserFeed["key"] as String
            val orgCode = DataUtils.getOrganization(context)

            val detailsQuery: DatabaseReference =
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference.child("clientOrganizations").child(orgCode)
                    .child("nuggets").child("courses").child(key).child("details")

            // Unlike the feed query, the details path is not kept synced locally.
            detailsQuery.keepSynced(false)
            detailsQuery.addValueEventListener(NuggetDetailsListener(lmsUserFeed, taskSource, detailsQuery))
        }
        return taskSource.task
    }

    /**
     * One task is created per entry, in feed order. `whenAllResult` waits for all of them and
     * lists their results in that same order.
     */
    private fun buildCourseTasks(context: Context, completeUserFeed: java.util.ArrayList<HashMap<String, Any>>): Task<MutableList<Any>> {
        val tasksList = ArrayList<Task<Any>>()
        for (lmsUserFeed in completeUserFeed) {
            val task = fetchCourseDetails(context, lmsUserFeed)
            tasksList.add(task)
        }
        return Task.whenAllResult(tasksList)
    }

    private fun loadFeed(
        context: Context,
        completeUserFeed: java.util.ArrayList<HashMap<String, Any>>,
        result: KnowNuggetsSDK.KNResult<Any?>,
        limit: KnowNuggetsSDK.QueryLimits
    ) {

        // Limits are applied before the details reads, so only the entries kept cause a database
        // read.
        val topPinned = applyQueryLimits(completeUserFeed, limit)
        buildCourseTasks(context, topPinned)
            .continueWith {
                notifyTopPinned(result, it)
            }
    }

    fun fetchUserFeed(
        context: Context,
        knResult: KnowNuggetsSDK.KNResult<Any?>,
        limit: Int,
        is_completed: Boolean,
        queryLimits: KnowNuggetsSDK.QueryLimits
    ) {
        // Both an authenticated session and a stored user are required, because the query path
        // uses the user's uid.
        if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
            val orgCode = DataUtils.getOrganization(context)
            var userFeedQuery: Query? = null
            if (is_completed) {
                userFeedQuery =
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                        .reference
                        .child("clientOrganizations")
                        .child(orgCode)
                        .child("completedFeed")
                        .child(Helper.getUserUid(context))
                        .child("courses")
                        .orderByChild("createdAt")
                        .startAt(1E9).limitToLast(limit)
            } else {
                userFeedQuery = FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance()
                        .getAppInstance(context)
                ).reference
                    .child("clientOrganizations").child(orgCode).child("userFeed")
                    .child(Helper.getUserUid(context)).child("courses").orderByChild("createdAt")
                    .startAt(1E9).limitToLast(limit)
            }
            // The feed query is kept synced locally, whereas each details reference is not.
            userFeedQuery!!.keepSynced(true)

            Debouncer().attachDebouncedLoggingListener(
                userFeedQuery,
                object : Debouncer.DebouncedValueListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        val completeUserFeed = java.util.ArrayList<HashMap<String, Any>>()

                        // Children arrive in `createdAt` order, so `completeUserFeed` is oldest
                        // first. The `FIRST_*` limits therefore pick the oldest entries of the
                        // fetched window, and the `LAST_*` limits pick the newest.
                        dataSnapshot.children.forEach {

                            val lmsUserFeed: HashMap<String, Any> = it.getValue() as HashMap<String, Any>
                            val key: String = it.key as String
                            lmsUserFeed["key"] = key
                            // Entries whose `createdAt` is missing or not a `Long` are dropped.
                            // `feedCreatedAt` keeps the feed timestamp even when merged details
                            // overwrite `createdAt`.
                            if (lmsUserFeed.containsKey("createdAt") && lmsUserFeed["createdAt"] is Long) {
                                val createdAt = lmsUserFeed["createdAt"] as Long
                                lmsUserFeed.put("feedCreatedAt", createdAt)
                                completeUserFeed.add(lmsUserFeed)
                            }
                        }
                        // This runs for every snapshot the listener delivers, starting a fresh set
                        // of details reads each time.
                        loadFeed(context, completeUserFeed, knResult, queryLimits)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        knResult.onFailure(KNError(error.getCode(), "Failed to fetch user feed"))
                    }
                })
        } else {
            knResult.onFailure(KNError(559, "User is not authenticated"))
        }
    }

    private fun notifyTopPinned(result: KnowNuggetsSDK.KNResult<Any?>, it: Task<MutableList<Any>>) {
        // A faulted or cancelled combined task has a null result, so it is reported as a failure
        // with code 400.
        if (it.getResult() != null) {
            result.onSuccess(it.getResult())
        } else
            result.onFailure(KNError(400, "Failed to fetch top pinned nugget list"))
    }
}
