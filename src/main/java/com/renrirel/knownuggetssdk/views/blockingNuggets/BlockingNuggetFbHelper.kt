/*
 * Tracks the current user's "blocking" feed entries under the organization's blockingFeed node in
 * Firebase Realtime Database and reports them as Nugget objects through one
 * BlockingNuggetsListener. setListenerForBlockingNugget resets the shared list and attaches a
 * child listener. For each entry it adds, that listener resolves the entry by type: courses
 * through CourseFeedCache, forms through FormViewHelper, and anything else by a single read of
 * nuggets/<type>/<key>. Each resolution adds to the shared mNuggetList and resends the whole list.
 * isBlockingNuggetAvailable is a separate debounced one-shot check that reports a list of zero or
 * one placeholder. removeListenerForBlockingNugget detaches the child listener and drops the
 * callback.
 */
package com.renrirel.knownuggetssdk.views.blockingNuggets

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.app.Activity
import android.content.Context
import app.forms.helper.FormViewHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedCache
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.forms.Form
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.EntityValidators
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class BlockingNuggetFbHelper {

    /**
     * All state lives in the companion object, so every caller shares one list, one callback and
     * one registered child listener.
     */
    companion object {

        /**
         * Accumulates nuggets from every asynchronous lookup. Only setListenerForBlockingNugget
         * clears it, and adds are skipped when contains() finds an equal Nugget or the key is
         * empty.
         */
        var mNuggetList: ArrayList<Nugget> = ArrayList()
        /**
         * Plain blockingFeed reference; removeListenerForBlockingNugget detaches mListener through
         * this reference.
         */
        private var mdb: DatabaseReference? = null
        /**
         * The createdAt-ordered query on the same node, which is where mListener is actually
         * added.
         */
        private var mdbr: Query? = null
        private var mListener: ChildEventListener? = null
        /**
         * The single receiver of all results. Each setter replaces it, so results still pending
         * from an earlier call go to the latest caller.
         */
        var blockingNuggetsListener: BlockingNuggetsListener? = null
        /**
         * Non-null only while the one-shot check is pending. The handler nulls it once it runs, so
         * a later timer run reports nothing.
         */
        private var changeListener: ValueEventListener? = null
        /**
         * Debounce timer for isBlockingNuggetAvailable; each new snapshot cancels and replaces it.
         */
        private var myTimer: Timer? = null

        /**
         * Replaces the callback and clears the shared list before attaching. A null or empty
         * organization attaches nothing and produces no callback.
         */
        fun setListenerForBlockingNugget(context: Context, paginationCount: Int, blockingNuggetsListener: BlockingNuggetsListener) {
            this.blockingNuggetsListener = null
            this.blockingNuggetsListener = blockingNuggetsListener
            mNuggetList.clear()

            val orgId = DataUtils.getOrganization(context)
            if (orgId != null && orgId.isNotEmpty()) {
                setListenerForNuggets(context, orgId, paginationCount)
            }
        }

        /**
         * The callback is nulled first, so results that arrive afterwards from in-flight lookups
         * are dropped by the safe calls.
         */
        fun removeListenerForBlockingNugget() {
            blockingNuggetsListener = null
            if (mdb != null && mListener != null) {
                mdb?.removeEventListener(mListener!!)
            }
        }

        /**
         * Uses a local list that shadows the shared field, so this check never touches the list
         * built by the child listener.
         */
        fun isBlockingNuggetAvailable(context: Context, blockingNuggetsListener: BlockingNuggetsListener) {
            val mNuggetList: ArrayList<Nugget> = ArrayList<Nugget>()
            this.blockingNuggetsListener = null
            this.blockingNuggetsListener = blockingNuggetsListener

            mNuggetList.clear()
            val orgId: String? = DataUtils.getOrganization(context)
            if (orgId != null && orgId.isNotEmpty()) {
                if (orgId.isEmpty()) {
                    return
                }
                // For the "default" organization, with no user, or with no uid, the method returns
                // without ever calling the listener.
                if (orgId != "default" && Helper.getUser(context) != null) {
                    if (Helper.getUserUid(context) == null) {
                        return
                    }
                    val ref = Helper.clientOrgRef(context)
                        .child(orgId)
                        .child("blockingFeed").child(Helper.getUserUid(context))
                    // Only children whose numeric createdAt is at least 1000000000.0 qualify. Of
                    // those, only the single newest is returned, so the snapshot holds at most one
                    // entry.
                    val mQuery = ref.orderByChild("createdAt")
                        .startAt(1000000000.0).limitToLast(1)
                    // keepSynced keeps this query's data cached and synced locally even when no
                    // listener is attached.
                    mQuery.keepSynced(true)
                    changeListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (myTimer != null) {
                                myTimer?.cancel()
                            }
                            // Only the last snapshot within 1.5 s is handled; the listener is then detached.
                            myTimer = Timer()
                            // Example: a cached snapshot at 0 ms followed by a server snapshot at
                            // 400 ms cancels the first timer, so only the second is handled, at
                            // 1900 ms.
                            myTimer?.schedule(object : TimerTask() {
                                override fun run() {
                                    (context as Activity).runOnUiThread {
                                        // Checking and nulling changeListener makes sure only the
                                        // first timer run to get here reports a result.
                                        if (changeListener != null) {
                                            mQuery.removeEventListener(changeListener!!)
                                            changeListener = null
                                            if (dataSnapshot.value == null) {
                                                mNuggetList.clear()
                                                blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                            } else {
                                                // An empty nugget only signals that a blocking item exists.
                                                val nugget = Nugget()
                                                mNuggetList.add(nugget)
                                                blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                            }
                                        }
                                    }
                                }
                            }, 1500)
                        }

                        // On cancellation, an empty list is reported at once, without the
                        // debounce.
                        override fun onCancelled(databaseError: DatabaseError) {
                            mNuggetList.clear()
                            blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                        }
                    }

                    if (changeListener != null) {
                        mQuery.addValueEventListener(changeListener!!)
                    }
                }
            }
        }

        /**
         * Deletes blockingFeed/<uid>/<nuggetId>. An active child listener then receives
         * onChildRemoved for that entry.
         */
        fun removeConsumedBlockingNuggets(context: Context?, nuggetId: String) {
            val orgId: String? = DataUtils.getOrganization(context)
            if (orgId != null && orgId.isNotEmpty()) {
                // Returning on an empty id prevents the reference from pointing at the whole
                // per-user node, which removeValue would delete.
                if (nuggetId.isEmpty()) {
                    return
                }
                val ref = Helper.clientOrgRef(context)
                    .child(orgId)
                    .child("blockingFeed").child(Helper.getUserUid(context))
                    .child(nuggetId)
                ref.removeValue()
            }
        }

        /**
         * Public, but called directly it does not clear mNuggetList or replace the callback.
         */
        fun setListenerForNuggets(context: Context?, orgId: String?, paginationCount: Int) {
            if (context == null || orgId == null) {
                return
            }
            if (orgId.isEmpty()) {
                return
            }
            if (orgId != "default" && Helper.getUser(context) != null) {
                if (Helper.getUserUid(context) == null) {
                    return
                }
                val ref = Helper.clientOrgRef(context)
                    .child(orgId)
                    .child("blockingFeed").child(Helper.getUserUid(context))
                mdb = ref
                // Registering on the ordered query delivers existing children to onChildAdded once
                // each in createdAt order, then any later additions.
                mdbr = ref.orderByChild("createdAt")
                mdbr?.keepSynced(true)

                mListener = object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                        try {
                            if (dataSnapshot.value != null) {
                                // Only object-shaped children are processed. Primitive values are
                                // skipped silently, with no callback.
                                if (dataSnapshot.value!!.javaClass == HashMap::class.java) {
                                    val model = dataSnapshot.getValue(FeedItemModel::class.java)
                                    if (model != null) {
                                        // An entry that fails validation still triggers a report
                                        // of the current list, so the receiver is notified even
                                        // though nothing was added.
                                        if (!EntityValidators.isValidFeedItemModel(model)) {
                                            blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                            return
                                        }
                                        model.key = dataSnapshot.key
                                        LogInstrumentation.d("KNSYNC", "1" + dataSnapshot.value)
                                        // A course may report through onLMSDataReceived more than
                                        // once. Each call adds the nugget if absent and resends
                                        // the list, while course changes and deletes are ignored
                                        // here.
                                        if (model.classificationType.equals("courses", ignoreCase = true)) {
                                            CourseFeedCache.observeCourse(context, model.key, false, object : LMSCourseListView.LMSDataListener {
                                                override fun onLMSDataReceived(lmsData: HashMap<String, Any>, isCompletedCourse: Boolean) {
                                                    val nugget = Nugget()
                                                    nugget.key = model.key
                                                    nugget.classificationType = "courses"
                                                    nugget.nuggetMap = lmsData
                                                    if (!mNuggetList.contains(nugget)
                                                        && !nugget.key.isNullOrEmpty()
                                                    ) {
                                                        mNuggetList.add(nugget)
                                                    }
                                                    blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                                }

                                                override fun onLMSDataChanged(lmsChangedDate: HashMap<String, Any>) {
                                                }

                                                override fun onLMSDataDeleted(lmsDeletedData: HashMap<String, Any>) {
                                                }

                                                override fun onLMSDataFailed() {
                                                    blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                                }
                                            })
                                            return
                                        }

                                        // Both "forms" and "form" take this branch. The
                                        // classification keeps the feed's spelling, but the name
                                        // is replaced by the fetched form's name.
                                        if (model.classificationType.equals("forms", ignoreCase = true)
                                            || model.classificationType.equals("form", ignoreCase = true)
                                        ) {
                                            val nugget = Nugget()
                                            nugget.key = dataSnapshot.key
                                            nugget.name = model.name
                                            nugget.classificationType = model.classificationType
                                            nugget.createdAt = model.createdAt

                                            FormViewHelper.getForm(context, nugget.key).continueWith { task ->
                                                if ((task.result as Form?) != null) {
                                                    nugget.name = (task.result as Form?)?.name
                                                    // A form that is no longer editable is deleted from
                                                    // the blocking feed instead of listed. No list
                                                    // callback fires here; the deletion surfaces later
                                                    // through onChildRemoved.
                                                    if (!(task.result as Form?)!!.isEditable) {
                                                        removeConsumedBlockingNuggets(context, nugget.key)
                                                        return@continueWith Unit
                                                    }
                                                    if (!mNuggetList.contains(nugget)
                                                        && !nugget.key.isNullOrEmpty()
                                                    ) {
                                                        mNuggetList.add(nugget)
                                                    }
                                                    blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                                } else {
                                                    blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                                }
                                            }
                                            return
                                        }
                                        // An empty type reports the list unchanged. A null type
                                        // passes this check, but setListenerForNugget then returns
                                        // early with no callback.
                                        if (!model.classificationType.equals("")) {
                                            setListenerForNugget(context, orgId, model.classificationType, model.key, model.createdAt)
                                        } else {
                                            blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                    }

                    // Passes the removed entry's raw map, with its key added, to the receiver.
                    // mNuggetList is left untouched, so any update to the list is up to the
                    // receiver.
                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value is HashMap<*, *>) {
                            val model = dataSnapshot.value as HashMap<String, Any>
                            model["key"] = dataSnapshot.key
                            blockingNuggetsListener?.onBlockingNuggetRemoved(model)
                        }
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
                    }

                    // A cancelled child listener is reported as onFailed instead of as a list.
                    override fun onCancelled(databaseError: DatabaseError) {
                        blockingNuggetsListener?.onFailed()
                    }
                }
                if (mListener != null) {
                    mdbr?.addChildEventListener(mListener!!)
                }
            }
        }

        /**
         * Reads the full nugget once from nuggets/<type>/<key>. Any null or empty argument returns
         * silently, with no callback.
         */
        private fun setListenerForNugget(context: Context?, orgId: String?, classificationType: String?, key: String?, createdAt: Long) {
            if (context == null || orgId == null) {
                return
            }
            if (orgId.isEmpty()) {
                return
            }
            if (classificationType == null || classificationType.isEmpty()) {
                return
            }
            if (key == null || key.isEmpty()) {
                return
            }

            val resultsRef = Helper.clientOrgRef(context)
                .child(orgId)
                .child("nuggets").child(classificationType)
                .child(key)

            resultsRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing nugget (null value) produces no callback at all, unlike the other
                    // failure paths.
                    if (dataSnapshot.value != null) {
                        try {
                            val nugget = dataSnapshot.getValue(Nugget::class.java)
                            if (nugget != null) {
                                nugget.key = dataSnapshot.key
                                if (dataSnapshot.value is HashMap<*, *>) {
                                    // The raw map is kept alongside the typed fields, so values
                                    // the Nugget class does not map are still reachable.
                                    nugget.nuggetMap = dataSnapshot.value as HashMap<String, Any>
                                }
                                // The feed entry's createdAt overrides the nugget's own, which
                                // keeps the blocking order consistent with the feed.
                                nugget.createdAt = createdAt
                                if (!mNuggetList.contains(nugget)
                                    && !nugget.key.isNullOrEmpty()
                                ) {
                                    mNuggetList.add(nugget)
                                }
                            }
                            LogInstrumentation.d("KNSYNC", "2" + dataSnapshot.value)
                            blockingNuggetsListener?.onBlockingNuggetDataReceived(mNuggetList)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // A failed read is logged and reported through onFailed.
                override fun onCancelled(databaseError: DatabaseError) {
                    LogInstrumentation.d("KNSYNC", "2" + databaseError.message)
                    blockingNuggetsListener?.onFailed()
                }
            })
        }
    }

    /**
     * From the child-listener path, onBlockingNuggetDataReceived receives the shared mNuggetList
     * itself, so the receiver sees later additions. isBlockingNuggetAvailable passes its own
     * separate list.
     */
    interface BlockingNuggetsListener {
        fun onBlockingNuggetRemoved(feedData: HashMap<String, Any>?)

        fun onBlockingNuggetDataReceived(nuggetList: ArrayList<Nugget>)

        fun onFailed()
    }
}
