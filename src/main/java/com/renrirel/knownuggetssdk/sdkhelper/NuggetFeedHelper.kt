/*
 * Fetches a user's pinned nuggets from the Firebase Realtime Database, records feed reception
 * events and launches single nuggets. fetchTopPinnedNuggets reads the pinned list,
 * resolvePinnedItems filters and reverses it, and applyPinnedLimits picks a slice.
 * fetchNuggetObjects then loads each chosen nugget in parallel, each through a NuggetFetchListener
 * that completes its own TaskCompletionSource, and notifyTopPinnedResult reports the combined
 * result to the KNResult. launchNugget loads one nugget through Helper, records its reception via
 * FeedReceptionListener and opens either NuggetActivity or the NuggetNavigator route. Results flow
 * through Bolts tasks and callbacks, so these methods return before any data arrives.
 */
package com.renrirel.knownuggetssdk.sdkhelper

import bolts.Continuation
import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity
import com.renrirel.knownuggetssdk.modelClasses.FeedItem
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData
import com.renrirel.knownuggetssdk.modelClasses.KNError
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetObject
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.NuggetNavigator
import com.renrirel.knownuggetssdk.views.nugget.NuggetView

class NuggetFeedHelper {
    /**
     * Code reported when the pinned list snapshot holds no value.
     */
    private val errorCode = 555

    /**
     * Fetches the top pinned nuggets for the current user.
     * @param context Context
     * @param knResult Callback to receive List of Nuggets or error
     * @param limit Number of nuggets to fetch (10 when less than 1)
     */
    fun fetchTopPinnedNuggets(
        context: Context,
        knResult: KnowNuggetsSDK.KNResult<Any?>,
        limit: Int,
        consumedNuggetsNotAllowed: Boolean,
        pinnedLimits: KnowNuggetsSDK.PinnedLimits
    ) {
        val org = DataUtils.getOrganization(context)
        // Checked before the query is built, because the path below needs the user's uid.
        if (Helper.getUser() == null) {
            knResult.onFailure(KNError(400, "Failed to fetch top pinned nugget list"))
            return
        }
        // Children are ordered by pinnedAt, only values from 10000.0 upward are kept, and the last
        // limit of them are taken, which are those with the highest pinnedAt. A limit of 0 or less
        // becomes 10: limit 0 reads 10 items and limit 3 reads 3.
        val ref = Helper.clientOrgRef(context)
            .child(org)
            .child("pinnedNuggets")
            .child(Helper.getUserUid())
            .orderByChild("pinnedAt")
            .startAt(10000.0)
            .limitToLast(if (limit < 1) 10 else limit)
        // Keeps this query's local copy synced, while fetchNuggetObject sets false for each nugget
        // path.
        ref.keepSynced(true)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // An empty pinned node has a null value and is reported as errorCode rather than
                // as an empty list.
                if (snapshot.getValue() != null) {
                    resolvePinnedItems(
                        context,
                        snapshot.getChildren(),
                        knResult,
                        consumedNuggetsNotAllowed,
                        pinnedLimits
                    )
                } else {
                    knResult.onFailure(KNError(errorCode, "No Feed data."))
                }
            }

            override fun onCancelled(error: DatabaseError) {
                knResult.onFailure(KNError(error.getCode(), "Failed to fetch top pinned nugget list"))
            }
        })
    }

    /**
     * consumedNuggetsAllowed receives the consumedNuggetsNotAllowed argument of
     * fetchTopPinnedNuggets; when it is true, consumed items are dropped.
     */
    private fun resolvePinnedItems(
        context: Context,
        children: Iterable<DataSnapshot>,
        knResult: KnowNuggetsSDK.KNResult<Any?>,
        consumedNuggetsAllowed: Boolean, item: KnowNuggetsSDK.PinnedLimits
    ) {
        val nuggets = ArrayList<FeedItem>()
        for (snapshot in children) {
            // The child key is the nugget id; it is copied onto the item so that fetchNuggetObject
            // can build its path from feed.key.
            val feed: FeedItem? = snapshot.getValue(FeedItem::class.java).also {
                it?.key = snapshot.getKey()
            }

            // isEligibleFeedItem rejects null, so the !! below is reached only for a non-null
            // item.
            if (isEligibleFeedItem(feed, consumedNuggetsAllowed)) {
                nuggets.add(feed!!)
            }
        }
        // The query yields children in ascending pinnedAt order. Reversing the list puts the
        // highest pinnedAt first, so FIRST_* limits pick the highest values and LAST_* limits the
        // lowest.
        nuggets.reverse()
        // The continuation runs whether the combined task succeeded or faulted;
        // notifyTopPinnedResult tells the two cases apart.
        fetchNuggetObjects(context, applyPinnedLimits(nuggets, item))?.continueWith { task ->
            notifyTopPinnedResult(knResult, task)
        }
    }

    // Handles PinnedLimits filtering on the FeedItem list
    private fun applyPinnedLimits(nuggets: ArrayList<FeedItem>, item: KnowNuggetsSDK.PinnedLimits): ArrayList<FeedItem> {
        // Ranges index into the reversed list. With 5 items, LAST_TWO gives 3..4, FIRST_TWO gives
        // 0..1, and NO covers 0..4.
        val range = when (item) {
            KnowNuggetsSDK.PinnedLimits.FIRST_ONE -> 0..0
            KnowNuggetsSDK.PinnedLimits.FIRST_TWO -> 0..1
            KnowNuggetsSDK.PinnedLimits.FIRST_TEN -> 0..9
            KnowNuggetsSDK.PinnedLimits.LAST_ONE -> (nuggets.size - 1)..(nuggets.size - 1)
            KnowNuggetsSDK.PinnedLimits.LAST_TWO -> (nuggets.size - 2)..(nuggets.size - 1)
            KnowNuggetsSDK.PinnedLimits.LAST_TEN -> (nuggets.size - 10)..(nuggets.size - 1)
            KnowNuggetsSDK.PinnedLimits.NO -> 0..(nuggets.size - 1)
        }
        // Example: 1 item with FIRST_TWO gives 0..1; last is 1, which exceeds 0, so the single
        // item is returned.
        if (range.first == 0 && range.last > nuggets.size - 1) return nuggets // fewer items than requested: keep all
        // Example: 1 item with LAST_TWO gives -1..0, so the whole list comes back; an empty list
        // with LAST_ONE also ends here.
        if (range.first < 0) return nuggets // fewer items than requested: keep all
        // An empty list with NO gives 0..-1, which passes both checks and produces an empty list.
        return ArrayList<FeedItem>().apply {
            for (i in range) {
                add(nuggets[i])
            }
        }
    }

    // Keeps items with an author and a classification type, optionally skipping consumed ones
    private fun isEligibleFeedItem(item: FeedItem?, consumedNuggetsAllowed: Boolean): Boolean {
        // Example: with the flag true, an item with consumedAt 1 is dropped and one with
        // consumedAt 0 is kept; with the flag false, consumedAt is ignored.
        return item != null &&
                !item.getAuthor().isNullOrEmpty() &&
                !item.classificationType.isNullOrEmpty() &&
                (!consumedNuggetsAllowed || item.consumedAt <= 0)
    }

    /**
     * A faulted combined task has a null result, so one failed fetch turns the whole call into a
     * 400 failure. A nugget missing from the database instead adds a null entry to a successful
     * list.
     */
    private fun notifyTopPinnedResult(knResult: KnowNuggetsSDK.KNResult<Any?>, task: Task<List<Any?>>) {
        if (task.getResult() != null) {
            knResult.onSuccess(task.getResult())
        } else {
            knResult.onFailure(KNError(400, "Failed to fetch top pinned nugget list"))
        }
    }

    /**
     * Fetches a NuggetObject by feed item.
     * @param context Context
     * @param feed FeedItem
     * @param classificationType String
     * @return task holding the NuggetObject
     */
    fun fetchNuggetObject(
        context: Context?,
        feed: FeedItem,
        classificationType: String?
    ): Task<Any?> {
        // The path is org / nuggets / classificationType / feed.key. classificationType must be
        // non-null, or !! throws before any listener is added; eligible items from
        // resolvePinnedItems always have a non-empty type.
        val org = DataUtils.getOrganization(context)
        val databaseReference: Query = Helper.clientOrgRef(context)
            .child(org)
            .child("nuggets")
            .child(classificationType!!)
            .child(feed.key)
        databaseReference.keepSynced(false)
        val taskCompletionSource = TaskCompletionSource<Any?>()
        // The returned task completes only when this one-shot listener fires.
        databaseReference.addListenerForSingleValueEvent(NuggetFetchListener(feed, taskCompletionSource))
        return taskCompletionSource.getTask()
    }

    /**
     * Fetches a list of NuggetObjects for feed items in parallel.
     * @param context Context
     * @param nuggetIds ArrayList<FeedItem>
     * @return task completing when all fetches have succeeded
     */
    fun fetchNuggetObjects(context: Context?, nuggetIds: ArrayList<FeedItem>): Task<List<Any?>>? {
        // One task per item, in item order; Task.whenAllResult keeps that order in its result list
        // and faults if any task faults.
        val tasks: MutableList<Task<Any?>> = ArrayList(nuggetIds.size)
        for (nuggetIdItem in nuggetIds) {
            val pinnedfeedTask = fetchNuggetObject(
                context, nuggetIdItem,
                nuggetIdItem.getClassificationType()
            )
            tasks.add(pinnedfeedTask)
        }
        return Task.whenAllResult(tasks)
    }

    /**
     * Listener for fetching a NuggetObject from Firebase.
     */
    class NuggetFetchListener(
        private val item: FeedItem,
        private val taskCompletionSource: TaskCompletionSource<Any?>
    ) : ValueEventListener {
        /**
         * trySetError leaves an already completed task unchanged.
         */
        override fun onCancelled(databaseError: DatabaseError) {
            try {
                taskCompletionSource.trySetError(databaseError.toException())
            } catch (e: IllegalStateException) {
                // ignore
            }
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            try {
                // A snapshot that cannot be mapped to NuggetObject throws DatabaseException, which
                // is caught below and faults the task; missing data maps to null and becomes a
                // null result.
                val nuggetObject = dataSnapshot.getValue(NuggetObject::class.java)
                nuggetObject?.setKey(dataSnapshot.getKey())
                // consumedAt above 0 marks the nugget as consumed in the feed.
                nuggetObject?.setConsumedInFeed(item.consumedAt > 0)
                taskCompletionSource.setResult(nuggetObject)
            } catch (e: DatabaseException) {
                taskCompletionSource.setError(e)
            } catch (e: NullPointerException) {
                taskCompletionSource.setError(e)
            }
        }
    }

    /**
     * Records reception event for a nugget if not already feed received.
     * @param context Context
     * @param classType String
     * @param nuggetKey String
     */
    fun recordNuggetReception(context: Context?, classType: String?, nuggetKey: String?) {
        // Returns silently on a null context or a null or empty type or key.
        if (context == null || classType.isNullOrEmpty() || nuggetKey.isNullOrEmpty()) return
        val nugget = Nugget()
        nugget.setClassificationType(classType)
        nugget.setKey(nuggetKey)
        // FeedReceptionListener runs after isFeedReceived completes, so this method returns before
        // anything is recorded.
        Helper.isFeedReceived(context, nugget)
            .continueWith(FeedReceptionListener(context, nugget))
    }

    /**
     * Launches a Nugget given its id and type.
     * @param context Context
     * @param nuggetId String
     * @param classificationType String
     * @param data FeedItemData
     * @param callback NuggetLaunchCallback
     */
    fun launchNugget(
        context: Context,
        nuggetId: String,
        classificationType: String,
        data: FeedItemData?,
        callback: KnowNuggetsSDK.NuggetLaunchCallback?
    ) {
        // The continuation runs after getNugget completes; a result that is null or not a Nugget
        // ends in "Nugget not found".
        val nuggetTask = Helper.getNugget(context, nuggetId, classificationType)
        nuggetTask.continueWith(
            Continuation<Any?, Any?> { task ->
                val nugget = task.getResult() as? Nugget
                // Both values are needed to open the screen; a nugget without feed data fails with
                // "Feed item data missing".
                if (nugget != null && data != null) {
                    // Reception is recorded asynchronously and is not awaited before the screen
                    // opens.
                    recordNuggetReception(context, nugget.getClassificationType(), nugget.getKey())
                    val bundle = Bundle()
                    // The author id fills both the user key and the user id.
                    val user: User = User().apply {
                        // data is checked non-null above, so the unwraps here cannot throw
                        // inside the task callback.
                        setKey(data!!.getAuthor())
                        setUserId(data.getAuthor())
                    }
                    bundle.putSerializable("author", user)
                    bundle.putBoolean("isFav", false)
                    bundle.putBoolean("isLiked", data!!.isLiked)
                    bundle.putBoolean("isFromFeed", true)
                    bundle.putString("classificationType", nugget.getClassificationType())
                    bundle.putBoolean("shouldShowMicroNot", true)
                    bundle.putLong("consumedAt", data!!.getConsumedAt())
                    nugget.setFeedAgreedAt(data!!.getAgreedAt())
                    NuggetNavigator.copyFeedItemDataToNugget(data!!, nugget)
                    bundle.putSerializable("nugget", nugget)
                    bundle.putBoolean("isConsumed", data!!.getConsumedAt() > 0)
                    // These three types open NuggetActivity directly. The response listener is set
                    // on NuggetView before the activity starts, so survey responses reach callback
                    // through notifySurveyResponse.
                    if ("quiz" == nugget.getType() || "tasklist" == nugget.getType() || "tasklist_shared" == nugget.getType()) {
                        NuggetView.setNuggetDetailResponseListener { nuggetDetailResponse: NuggetDetailResponse? ->
                            notifySurveyResponse(
                                callback,
                                nuggetDetailResponse
                            )
                        }
                        val intent = Intent(context, NuggetActivity::class.java)
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    } else {
                        NuggetNavigator.openNugget(context, nugget.getType(), bundle)
                    }
                    // Success is reported once the launch is requested, not when the user finishes
                    // the nugget.
                    callback?.onNuggetLaunchSuccess()
                } else if (nugget != null) {
                    callback?.onNuggetLaunchFailed("Feed item data missing")
                } else {
                    callback?.onNuggetLaunchFailed("Nugget not found")
                }
                // The continuation's own result is null; the outcome reaches the caller only
                // through callback.
                null
            })
    }

    private fun notifySurveyResponse(
        callback: KnowNuggetsSDK.NuggetLaunchCallback?,
        nuggetDetailResponse: NuggetDetailResponse?
    ) {
        callback?.onSurveyResponse(nuggetDetailResponse)
    }

    /**
     * Listener for recording nugget reception event if not already feed received.
     */
    private class FeedReceptionListener(
        private val context: Context,
        private val nugget: Nugget
    ) : Continuation<Boolean, Void?> {
        override fun then(task: Task<Boolean>): Void? {
            // Reception is recorded only when isFeedReceived yields false; a null result, as from
            // a faulted task, records nothing.
            if (task.getResult() != null && !(task.getResult() as Boolean?)!!) {
                Helper.recordReceptionEventForFeed(context, nugget)
            }
            return null
        }
    }
}
