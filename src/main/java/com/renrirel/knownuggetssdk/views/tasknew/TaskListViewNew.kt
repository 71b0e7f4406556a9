/*
 * Shows a user's task feed in a RecyclerView and combines two Firebase sources: the user's own
 * task feed and per-location-role feeds, both ordered by "deadline". attachFeedListener pages the
 * user feed by moving one shared child listener onto ever larger queries, and on its first call
 * starts the role chain. That chain runs getLocationRolesTasks, then handleLocationRoles, which
 * picks the home role id, then onLocationRolesReceived, which merges the role ids. Each role is
 * then loaded either with a live child listener or, for more than 100 roles, one read at a time
 * through loadLocationbasedTasks. Filtered server results swap the adapter to a separate list
 * until the filter is reset.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import bolts.Task
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener


import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapters2.FeedAdapter
import app.config.OrgConfigCache
import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.utils.Config
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.NuggetNavigator
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeed
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.Date

import roles.LocationRolesRepository

@Instrumented
class TaskListViewNew : RecyclerViewFeed {
    /**
     * Suffix joined to a matching location key to form homeLocationRoleId; with "all", key "loc1"
     * becomes "loc1-all".
     */
    var homeRoleId: String = "all"
    /**
     * Role ids whose feeds are loaded; onLocationRolesReceived only adds ids not already present,
     * and its size decides between live and sequential loading.
     */
    var locationRolesList = ArrayList<String>()
    /**
     * Replaced in handleLocationRoles only when an active location matches the current user's
     * location; it is added to locationRolesList whatever its value.
     */
    var homeLocationRoleId: String = "foo"
    /**
     * The query that currently holds feedListener, kept so the next pagination step can detach it
     * before attaching to a larger query.
     */
    private var feedListenerQuery: Query? = null
    /**
     * Set on the first attachFeedListener call so later pagination calls do not request location
     * roles again.
     */
    private var locationRolesRequested = false
    /**
     * Item count at the last pagination step; starting at -1 lets the first time the list bottom
     * is reached trigger a page.
     */
    private var lastPagedItemCount = -1

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Reads the role's feed under locationRoleFeed/<role>/<classification> for deadlines from 1e8
     * up. completion is called only in the one-shot branch; the live branch never calls it.
     */
    private fun loadLocationRoleTasks(
        locationRoleId: String,
        completion: () -> Unit,
    ) {
        val organization = DataUtils.getOrganization(context)
        val activeMembersRef: Query =
            Helper.clientOrgRef(context).child(organization).child("locationRoleFeed")
                .child(locationRoleId).child(classification)
        val query =
            activeMembersRef.orderByChild("deadline").startAt(1.00E8)
        // Keeps this query's data synced locally even after a one-shot listener detaches.
        query.keepSynced(true)
        // With many roles, read each role once and report completion so the next one can be loaded
        if(locationRolesList.size > 100) {
            query.addValueEventListener(/* listener = */ object :
                ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (i in snapshot.children) {
                        onFeedAdded(i, locationRoleId)
                    }
                    // Detaching inside onDataChange turns the value listener into a single read,
                    // so each role in a long sequential chain leaves no listener behind.
                    query.removeEventListener(this)
                    completion()

                }

                override fun onCancelled(error: DatabaseError) {
                    // Completion also runs on cancel, so one failed role does not stop the
                    // sequential chain from moving on.
                    completion()
                }

            })
        }
        else {
            // Live listener that stays attached and forwards adds, changes and removals with the
            // role id; moves are ignored.
            query.addChildEventListener(/* listener = */ object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    onFeedAdded(snapshot, locationRoleId)
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    onFeedChanged(snapshot, locationRoleId)
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    onFeedRemoved(snapshot, locationRoleId)
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onCancelled(error: DatabaseError) {
                    onFeedQueryCancelled()
                }

            })
        }
    }

    companion object {
        @JvmStatic
        private fun compareByDeadline(feed: Feed, feed1: Feed): Int {
            val deadlineDateFeed = Date(feed.nugget.deadline)
            val deadlineDateFeed1 = Date(feed1.nugget.deadline)
            return deadlineDateFeed.compareTo(deadlineDateFeed1)
        }

        /**
         * Scans the org's location config map from the finished task: entries that are not maps,
         * or have a missing or empty name, are skipped. If several active locations match the
         * user's location, the last one met in iteration order sets homeLocationRoleId.
         */
        val handleLocationRoles = fun(tlvn: TaskListViewNew, task: Task<*>): Any? {

            if (task.getResult() != null) {
                val hashMapLocationRole = task.getResult() as HashMap<*, *>
                for (i in hashMapLocationRole.keys) {
                    val key = i as String
                    if (hashMapLocationRole.containsKey(key) && (hashMapLocationRole[key] as? HashMap<*, *>) != null) {
                        val roleHashMapObject = hashMapLocationRole[key] as HashMap<*, *>
                        if (roleHashMapObject.containsKey("name") && (roleHashMapObject["name"] as? String) != null) {
                            if ((roleHashMapObject["name"] as String).isEmpty()) {
                                continue
                            }
                            val configLocation = ConfigLocation()
                            configLocation.name = roleHashMapObject["name"] as String
                            configLocation.id = key
                            // give the locationroles id if user location matches this location and this loc is active
                            if (roleHashMapObject.containsKey("isActive") && (roleHashMapObject["isActive"] as? Boolean) != null) {
                                val isActive = roleHashMapObject["isActive"] as Boolean
                                // Both conditions are required: a location matching by name but
                                // with isActive false or missing leaves homeLocationRoleId
                                // unchanged.
                                if (Helper.currentUser.location == configLocation.name && isActive)
                                    tlvn.homeLocationRoleId = key + "-" + tlvn.homeRoleId
                            }
                        }
                    }
                }
            }


            //locationroleslist
            LocationRolesRepository.getLocationRoleIds(tlvn.context).continueWith { task ->
                onLocationRolesReceived(
                    tlvn,
                    task
                )
            }

            // The role-id request runs even when the config task gave no result, so role feeds
            // still load with the current homeLocationRoleId.
            return null
        }

        /**
         * Merges fetched role ids into locationRolesList without duplicates, appends the home role
         * id, then starts loading. Above 100 ids, roles are read one after another from index 0;
         * otherwise every role gets its own live listener at once. For example, 3 fetched ids plus
         * the home id give 4 live listeners.
         */
        fun onLocationRolesReceived(tlvn: TaskListViewNew, task: Task<*>): Any? {
            if (task.getResult() != null) {
                val r = task.getResult()
                for (i in r as ArrayList<*>) {
                    val key = i as String
                    LogInstrumentation.d("setListenerLR", "" + key)
                    if (!tlvn.locationRolesList.contains(key)) {
                        tlvn.locationRolesList.add(key)

                    }
                }

            }
            if (!tlvn.locationRolesList.contains(tlvn.homeLocationRoleId)) {
                tlvn.locationRolesList.add(tlvn.homeLocationRoleId)
            }
            if (tlvn.locationRolesList.size > 100) {
                tlvn.loadLocationbasedTasks(tlvn.locationRolesList, 0) {}

            } else {
                for (i in tlvn.locationRolesList) {
                    tlvn.loadLocationRoleTasks(i) {}
                }
            }



            return null
        }
    }

    /**
     * resetList true restores the unfiltered feedItems and clears the filter flag; false shows
     * loading, starts the filter timeout and keeps the overlay up until onFilteredRPCDataReceived
     * runs.
     */
    fun onFilterSaveClicked(resetList: Boolean) {
        // Resetting puts back the full feedItems list and hides the overlay; otherwise the overlay
        // stays visible while filtered data loads.
        if (resetList) {
            isFilterActive = false
            showNothing()
            adapter.setFeeds(feedItems)
            filterOverlay.visibility = View.GONE
        } else {
            showLoadingStatus()
            setFilterTimeOutHandler()
            filterOverlay.visibility = View.VISIBLE
        }
    }
    /**
     * Converts each raw item to a Nugget through a Gson JSON tree, builds a minimal author User
     * from authorName and author, and wraps both in a Feed. The filter flag is set in every path,
     * which stops scroll paging. A null list leaves filteredFeeds empty and shows the empty state.
     */
    fun onFilteredRPCDataReceived(filteredData: ArrayList<Any>?) {
        // Cancels the timeout started in onFilterSaveClicked so it cannot fire after the data has
        // arrived.
        removeFilterTimeOutHandler()
        filteredFeeds = ArrayList<Feed>()
        if (filteredData != null) {
            for (i in filteredData) {
                val obj: JsonElement = Gson().toJsonTree(i)
                val nugget = GsonInstrumentation.fromJson(Gson(), obj, Nugget::class.java)
                // Copies nuggetId into key, since click handling and open events read nugget.key.
                nugget.key = nugget.nuggetId
                val user = User()
                if (nugget.authorName != null) {
                    user.firstName = (nugget.authorName)
                }
                if (nugget.author != null) {
                    user.key = (nugget.author)
                }
                val feed =
                    Feed(
                        nugget,
                        user,
                        true,
                        true,
                        true,
                        nugget.consumeTime,
                        nugget.classificationType,
                        nugget.createdAt,
                        nugget.feedRefreshedAt
                    )
                feed.consumedAt = (nugget.consumeTime)
                filteredFeeds.add(feed)
                LogInstrumentation.d(
                    "issueFilterData",
                    nugget.getName() + " " + nugget.isMuted()
                )
            }
            isFilterActive = true
            if (filteredFeeds.size > 0) {
                showNothing()
            } else {
                showEmptyState()
            }
        } else {
            isFilterActive = true
            showEmptyState()
        }
        // The adapter shows filteredFeeds in every branch, including an empty list when
        // filteredData is null.
        adapter.setFeeds(filteredFeeds)
    }

    /**
     * Starts the role chain only when the config cache returns a task; if it returns null, no
     * location role feeds are loaded.
     */
    private fun getLocationRolesTasks() {

        if(OrgConfigCache.getConfigLocations(context) != null) {
            OrgConfigCache.getConfigLocations(context)?.continueWith { task ->
                handleLocationRoles(this,task)
            }
        }

    }

    /**
     * Loads roles one at a time by recursion: each call loads the role at index, and that role's
     * completion callback calls this method with index + 1. With 3 ids the calls run for 0, 1, 2,
     * and at index 3 onComplete is invoked. Each step waits for a read or cancel of the role
     * before it.
     */
    fun loadLocationbasedTasks(
        locationRoleIds: ArrayList<String>,
        index: Int,
        onComplete: (() -> Unit)? = null,
    ) {
        if (index >= locationRoleIds.size) {
            onComplete?.invoke()
            LogInstrumentation.d("SequentialLoad", "✅ All location roles completed.")
            return
        }
        val currentRole = locationRoleIds[index]
        LogInstrumentation.d("SequentialLoad", "▶️ Processing: $currentRole")
            loadLocationRoleTasks(currentRole) {
                LogInstrumentation.d("SequentialLoad", "✅ Completed: $currentRole")

                // ✅ Load the next one after completion
                loadLocationbasedTasks(locationRoleIds, index + 1,onComplete)
            }

    }

    /**
     * Sorts feedItems by ascending deadline before giving them to the adapter, then turns on to-do
     * page mode only when classification equals "tasks", ignoring case. refilterFeeds runs after
     * the adapter has been refreshed.
     */
    override fun initList() {
        updateViewState(false, false, false, true)
        if (feedItems.isEmpty()) {
            showEmptyFeed()
        } else {
            showFeedList()
            if (adapter != null) {
                feedItems.sortWith { feed: Feed, feed1: Feed ->
                    compareByDeadline(
                        feed,
                        feed1
                    )
                } // For sorting based on deadline
                adapter.setFeeds(feedItems)
                if (classification.equals("tasks", ignoreCase = true)) {
                    adapter.setTodoPage(true)
                } else {
                    adapter.setTodoPage(false)
                }
                adapter.setDeadLineBuffer(deadlineBuffer)
                adapter.notifyDataSetChanged()
                refilterFeeds()
            }
        }
    }

    /**
     * Reads the user's feed once for its single last item by deadline (from 1e8 up); the listener
     * detaches on its first callback. No data marks the feed loaded and resets state; otherwise
     * lastCreatedAt takes that item's createdAt.
     */
    override fun attachUserFeedListener() {
        val query: Query
        val organization = DataUtils.getOrganization(context)
        query = Helper.clientOrgRef(context).child(organization).child("userFeed")
            .child(Helper.getUserUid()).child(classification)
        val limitQuery = query.orderByChild("deadline").startAt(1.00E8).limitToLast(1)
        limitQuery.keepSynced(true)
        limitQuery.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                limitQuery.removeEventListener(this)
                if (dataSnapshot.value == null) {
                    if (interactionListener != null) {
                        interactionListener.nuggetLoaded()
                    }
                    initialLoadState = 0
                    resetFeedState()
                    updateViewState(false, true, false, false)
                } else {
                    for (snapshot in dataSnapshot.children) {
                        try {
                            // Only map-shaped values are decoded as FeedItemModel; anything else
                            // is skipped, and a decoding exception is silently dropped.
                            if (snapshot != null && (snapshot.value != null) && (snapshot.value!!::class.java == HashMap::class.java)) {
                                val feedItemModel =
                                    snapshot.getValue(FeedItemModel::class.java)
                                if (feedItemModel != null) {
                                    lastCreatedAt = feedItemModel.createdAt
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                try {
                    // The badge reflects whether any item in feedItems is still unread, even in the
                    // branch where the feed was empty.
                    if (!allFeedsRead(feedItems)) {
                        postBadgeEvents(classification, true)
                    } else {
                        postBadgeEvents(classification, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                limitQuery.removeEventListener(this)
            }
        })
    }

    /**
     * Sets up a vertical list and a scroll listener that pages the feed. It also sets the click
     * handlers that open nuggets or show feed options.
     */
    override fun setupAdapter() {
        adapter = FeedAdapter(context, false)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(adapter)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.getLayoutManager() as LinearLayoutManager
                // Pages only when the last row is visible, no filter is active and the item count
                // has changed since the last page. With 10 items and index 9 visible, page rises
                // once and lastPagedItemCount becomes 10; until new items arrive, further
                // scrolling at the bottom does nothing.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    if (!isFilterActive && layoutManager.getItemCount() != lastPagedItemCount) {
                        lastPagedItemCount = layoutManager.getItemCount()
                        page++
                        attachFeedListener()
                    }
                }
            }
        })
        adapter.setListener(object : FeedAdapter.FeedItemListener {
            override fun onFeedItemClicked(feed: Feed, position: Int) {
                val selectedNugget: Nugget? = feed.nugget
                LogInstrumentation.d("SelectedNuggetId", "" + selectedNugget?.key)
                Helper.recordNuggetOpenEvent(context, feed.nugget.key, "FeedView")
                val extras = Bundle()
                extras.putSerializable("nugget", feed.nugget)
                extras.putSerializable("author", feed.author)
                extras.putBoolean("isFav", feed.isBookmarked)
                extras.putBoolean("isLiked", feed.isLiked)
                extras.putBoolean("isFromFeed", true)
                extras.putString("classificationType", classification)
                extras.putBoolean("shouldShowMicroNot", true)
                extras.putBoolean("isConsumed", feed.isRead)
                if (feed.nugget != null) {
                    // The feed's created, agreed and consumed times are copied onto the nugget
                    // before it is serialized into the bundle, so the opened screen receives them.
                    feed.nugget.feedCreatedAt = feed.createdAt
                    feed.nugget.feedAgreedAt = feed.feedAgreedAt
                    feed.nugget.feedConsumedAt = feed.consumedAt
                    when (feed.nugget?.getType()) {
                        "quiz", "tasklist", "tasklist_shared" -> {
                            if (interactionListener != null) {
                                val bundle = Bundle()
                                bundle.putSerializable("nugget", feed.nugget)
                                bundle.putSerializable("author", feed.author)
                                bundle.putBoolean("isFav", feed.isBookmarked)
                                bundle.putBoolean("isLiked", feed.isLiked)
                                bundle.putBoolean("isFromFeed", true)
                                bundle.putString("classificationType", classification)
                                bundle.putBoolean("shouldShowMicroNot", true)
                                bundle.putBoolean("isConsumed", feed.isRead)
                                openNuggetActivity(bundle)
                            }
                            return
                        }
                    }
                    // An empty or null classification falls back to "general".
                    if (classification != null && classification.length != 0) {
                        extras.putString("classificationType", classification)
                    } else {
                        extras.putString(
                            "classificationType",
                            "general"
                        )
                    }
                    NuggetNavigator.openNugget(context, feed.nugget?.getType(), extras)
                }
            }

            override fun onLongClicked(feed: Feed, position: Int) {
                // Incident-type nuggets get no options on long press, but the more button still
                // shows options for them.
                if (!Config.isIncidentType(feed.nugget.getType())) {
                    showFeedOptions(feed, position)
                }
            }

            override fun onMoreButtonClicked(feed: Feed, position: Int) {
                showFeedOptions(feed, position)
            }
        })
    }

    /**
     * Attaches feedListener to the user's "tasks" feed from deadline 1e7 up, limited to the first
     * page * 10 items. Without a signed-in user nothing happens. If feedListener is null, no
     * listener is attached but location roles are still requested on the first call.
     */
    override fun attachFeedListener() {
        val query: Query
        val organization = DataUtils.getOrganization(context)
        val user = Helper.getUser()
        if (user == null) {
            return
        }
        query = Helper.clientOrgRef(context).child(organization).child("userFeed")
            .child(user.uid).child("tasks")
        // The limit grows by 10 each time the last row scrolls into view: page 1
        // gives 10 items, 3 gives 30.
        val limitQuery = query.orderByChild("deadline").startAt(1.0E7).limitToFirst(page * 10)
        limitQuery.keepSynced(true)
        if (page > 1) {
            showLoadingFooter()
        }
        // The listener is removed from the previous query before being added to the new one, so
        // repeated pagination calls do not stack several listeners.
        if (feedListener != null) {
            feedListenerQuery?.removeEventListener(feedListener)
            limitQuery.addChildEventListener(feedListener)
            feedListenerQuery = limitQuery
        }
        // Location role tasks are requested only on the first attach, not on pagination steps;
        // duplicate role ids are not added to locationRolesList.
        if (!locationRolesRequested) {
            locationRolesRequested = true
            getLocationRolesTasks()
        }

    }


}
