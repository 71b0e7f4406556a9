/*
 * Shows the signed-in user's own tasks on top of the inherited sent-issue list, reading them from
 * the organization's nuggets/tasks node. Each task query orders by the author field and matches
 * the user's uid. One query reads a single task's createdAt, another pages tasks into the
 * inherited child listener, and a third watches the progress child of each incident nugget passed
 * in. Filter results arrive separately and are converted into Feed objects that replace the
 * adapter's list until a reset restores the unfiltered feeds. Attached listeners are recorded in
 * the inherited maps, keyed by their query.
 */
package com.renrirel.knownuggetssdk.views.sentTask

import android.content.Context
import android.util.AttributeSet

import org.greenrobot.eventbus.EventBus

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class SentTaskView : SentIssueView {

    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setupView(context)
    }

    private fun setupView(context: Context?) {}

    /**
     * Posts a TASKS bubble event only for the tasklist classification, compared
     * case-insensitively. A null classificationType compares unequal, so nothing is posted.
     */
    override fun postBubbleEvent(classificationType: String?) {
        if (classificationType.equals("tasklist", ignoreCase = true)) {
            EventBus.getDefault().post(BubbleEvent("TASKS", true))
        }
    }

    override fun loadLatestTimestamp() {

        val orgName = DataUtils.getOrganization(context)
        val reference: Query =
            Helper.clientOrgRef(context)
                .child(orgName)
                .child("nuggets")
                .child("tasks")
        // limitToLast(1) keeps only the final child of the author-ordered query. Children with
        // equal author values are ordered by key, so the single child returned is the matching
        // task with the highest key.
        val query = reference.orderByChild("author").equalTo(Helper.getUserUid()).limitToLast(1)
        // keepSynced keeps this query's data refreshed in the local cache even when no listener is
        // attached.
        query.keepSynced(true)
        query.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                query.removeEventListener(this)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The listener detaches itself on its first callback, which turns this into a
                // one-shot read.
                query.removeEventListener(this)
                // When no task matches, initialLoadState is set to 0, the pending load timeout is
                // cancelled and showStatus is called with only its second flag true. The method
                // then returns without touching lastCreatedAt.
                if (dataSnapshot.value == null) {
                    initialLoadState = 0
                    cancelLoadTimeout()
                    showStatus(
                        false,
                        true,
                        false,
                        false
                    )
                    return
                }
                for (snapshot in dataSnapshot.children) {
                    var feedItemModel: FeedItemModel? = null
                    if (snapshot != null) {
                        try {
                            if (snapshot.value != null) {
                                val obj: Any = snapshot.value!!
                                // Only map-shaped values are mapped to FeedItemModel. Scalar
                                // values leave feedItemModel null and are skipped. Any mapping
                                // exception is swallowed, so one bad child does not stop the loop.
                                if (obj.javaClass == HashMap::class.java) feedItemModel =
                                    snapshot.getValue(FeedItemModel::class.java) as FeedItemModel?
                                if (feedItemModel != null) {
                                    // Because of limitToLast(1), the loop sees at most one child,
                                    // so lastCreatedAt ends as that task's createdAt.
                                    lastCreatedAt = feedItemModel.createdAt
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        })
    }

    override fun loadNuggets() {
        val orgName = DataUtils.getOrganization(context)
        val session: FirebaseUser? = Helper.getUser()
        if (session != null) {
            val reference: Query =
                Helper.clientOrgRef(context)
                    .child(orgName)
                    .child("nuggets")
                    .child("tasks")
            val query = reference.orderByChild("author")
                .equalTo(session.uid)
                .limitToLast(pageNumber * 10)
            query.keepSynced(true)
            // Only pages after the first show the load-more indicator.
            if (pageNumber > 1) {
                showLoadMore()
            }
            query.addChildEventListener(childEventListener)
            queryListeners?.put(query, childEventListener)
        }
    }

    /**
     * A reset clears filterActive and puts the unfiltered feeds back into the adapter. Otherwise
     * the view shows loading and arms the filter timeout, which onFilteredRPCDataReceived removes
     * when results arrive.
     */
    fun onFilterSaveClicked(resetList: Boolean) {
        if (resetList) {
            filterActive = false
            showNothing()
            feedAdapter!!.setFeeds(feeds)
        } else {
            showLoadingStatus()
            setFilterTimeOutHandler()
        }
    }

    /**
     * Each filtered item is round-tripped through a Gson JSON tree into a Nugget, given nuggetId
     * as its key, and wrapped in a Feed with an empty User and three true flags. A null list and
     * an empty list both end with filterActive true and the empty status, and the adapter always
     * receives the new list, even when it is empty.
     */
    fun onFilteredRPCDataReceived(filteredData: ArrayList<Any>?) {
        removeFilterTimeOutHandler()
        val finalFeedList: ArrayList<Feed> = ArrayList()
        if (filteredData != null) {
            for (p in filteredData) {
                val jsonElement: JsonElement =
                    Gson().toJsonTree(p)
                val nugget = GsonInstrumentation.fromJson(
                    Gson(),
                    jsonElement,
                    Nugget::class.java
                )
                nugget.key = nugget.nuggetId

                val feed =
                    Feed(
                        nugget,
                        User(),
                        true,
                        true,
                        true,
                        nugget.consumeTime,
                        nugget.classificationType,
                        nugget.createdAt,
                        nugget.feedRefreshedAt
                    )
                feed.consumedAt = nugget.consumeTime
                finalFeedList.add(feed)
                LogInstrumentation.d(
                    "issueFilterData",
                    nugget.name + " " + nugget.isMuted
                )
            }
            filterActive = true
            if (finalFeedList.size > 0) {
                showNothing()
            } else {
                showEmptyStatus()
            }
        } else {
            filterActive = true
            showEmptyStatus()
        }
        feedAdapter!!.setFeeds(finalFeedList)
    }

    /**
     * After the super call, null or non-incident nuggets stop. Incident nuggets get a live
     * listener on the progress child under their own classificationType node rather than under
     * tasks.
     */
    override fun setListenrForIssueStatus(nugget: Nugget?) {
        super.setListenrForIssueStatus(nugget)
        if (nugget == null) {
            return
        }
        if (!isIncidentNugget(nugget)) {
            return
        }

        val orgName = DataUtils.getOrganization(context)
        val reference: Query =
            Helper.clientOrgRef(context)
                .child(orgName)
                .child("nuggets")
                .child(nugget.classificationType)
                .child(nugget.key)
                .child("progress")
        reference.keepSynced(true)

        val valueEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    // A non-null progress value is written to both status and the progress string,
                    // and then the nugget is passed to onChildChanged. The cast expects the
                    // progress value to be a String.
                    nugget.status = dataSnapshot.value as String?
                    nugget.setProgressasString(dataSnapshot.value as String?)
                    this@SentTaskView.onChildChanged(nugget)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Unlike the one-shot read in loadLatestTimestamp, this listener stays attached and fires
        // on every progress change; statusListeners records it against its reference.
        statusListeners?.put(reference, valueEventListener)
        reference.addValueEventListener(valueEventListener)
    }
}
