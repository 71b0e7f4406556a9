/*
 * Loads task feed items from Firebase for the signed-in user and for each of the user's location
 * roles, turns each into a Feed, and publishes the whole list through feedFlow.
 * fetchTasksFromFirebase starts one query on the user's feed at once, and one query per role once
 * the role IDs arrive. Each query returns up to ten items created after the given timestamp and
 * stays attached. Added children go through onLocationFeedAdded and loadFeedItem, which fetch the
 * nugget and its author before appending. Changed children reload in place, removed children are
 * dropped, and every change to the shared feeds list is followed by emitting a copy of it.
 */
package com.renrirel.knownuggetssdk.views.tasknew.paginationHelper

import android.app.Application
import android.content.Context
import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.EntityValidators
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import roles.LocationRolesRepository

class TaskListRepository(application: Application) {

    private val context: Context = application.applicationContext
    /**
     * The organization is read once here, while getNugget reads it again on every call.
     */
    private val organization = DataUtils.getOrganization(context)

    /**
     * Read once at construction; fetchTasksFromFirebase does nothing when it is null.
     */
    private val user = Helper.getUser()

    /**
     * Set from onChildAdded to the createdAt of the latest user-feed child. The location cursor
     * below is shared by all role queries, so it holds whichever role's child arrived last.
     */
    private var lastUserFeedCreatedAt: Double? = null
    private var lastLocationFeedCreatedAt: Double? = null

    /**
     * replay = 1 keeps the latest list, so a collector that starts late gets the current feeds at
     * once.
     */
    private val feedChannel = MutableSharedFlow<List<Feed>>(replay = 1)
    val feedFlow: Flow<List<Feed>> = feedChannel.asSharedFlow()

    /**
     * Items stay in arrival order, not sorted by createdAt. The change and removal handlers find
     * items here by nugget key.
     */
    private val feeds = ArrayList<Feed>()
    /**
     * Role IDs build up across calls without duplicates, and fetchLocationRoleFeeds queries all of
     * them.
     */
    private val locationRoleIds = ArrayList<String>()

    private fun onFeedRemoved(snapshot: DataSnapshot) {
        // A snapshot without a key leaves the list unchanged and emits nothing.
        val nuggetId = snapshot.key ?: return

        // Every item with that nugget key is removed, not just the first one.
        feeds.removeAll { feed ->
            feed.nugget?.key == nuggetId
        }

        // A copy of the list is emitted each time; consumers receive a snapshot, not a live
        // reference.
        feedChannel.tryEmit(feeds.toList())
    }

    /**
     * Builds one Feed in three chained steps: fetch the nugget, fetch its author, then assemble.
     * With onComplete the result goes to the caller; without it the Feed is appended and the list
     * is emitted.
     */
    private fun loadFeedItem(
        feedItem: FeedItemModel,
        onComplete: ((Feed) -> Unit)? = null
    ) {
        val feedWrapper = FeedWrapper()

        getNugget(
            nuggetId = feedItem.key,
            feedItem = feedItem,
            classificationType = feedItem.classificationType
        )
            .continueWithTask { nuggetTask ->
                feedWrapper.nugget = nuggetTask.result as Nugget?

                Helper.getUser(context, feedItem.author)
            }
            .continueWith { userTask ->
                feedWrapper.nugget?.apply {
                    // The role ID from the feed item is copied onto the nugget. It is empty for
                    // user-feed items.
                    knLocationRoleId = feedItem.knLocationRoleId
                }

                // If no author is loaded, a placeholder User is used, named after the nugget's
                // author name or "Unknown".
                val user = userTask.result as User? ?: User().apply {
                    firstName = feedWrapper.nugget?.authorName ?: "Unknown"
                }
                feedWrapper.user = user

                // A missing nugget drops the item: nothing is appended, emitted or passed to
                // onComplete.
                if (feedWrapper.nugget == null) {
                    return@continueWith
                }

                val feed = buildFeed(feedWrapper, feedItem)

                if (onComplete != null) {
                    onComplete(feed)

                } else {
                    feeds.add(feed)
                    feedChannel.tryEmit(feeds.toList())
                }
            }
    }

    private fun buildFeed(feedWrapper: FeedWrapper, feedItem: FeedItemModel): Feed {
        // With no nugget an empty Feed is returned; loadFeedItem skips such items before this.
        val nugget = feedWrapper.nugget ?: return Feed()

        // Consumed state comes from consumedAt. Any value above zero, such as 1500, marks the item
        // consumed, while 0 leaves it unconsumed.
        return Feed(
                nugget,
                feedWrapper.user ?: User(),
                feedItem.consumedAt > 0,
                feedItem.isBookmarked,
                feedItem.isLiked,
                feedItem.consumedAt,
                feedItem.classificationType,
                feedItem.createdAt,
                feedItem.refreshedAt
        ).also { feed ->
            feed.feedAgreedAt = feedItem.agreedAt
            feed.consumedAt = feedItem.consumedAt
            // pinnedAt and agreedAt are not among the constructor arguments, so they are set on
            // the built Feed.
            feed.pinnedAt = feedItem.pinnedAt
        }
    }

    private fun onFeedChanged(snapshot: DataSnapshot) {
        // A child that doesn't parse as a FeedItemModel is ignored.
        val feedItem = snapshot.getValue(FeedItemModel::class.java) ?: return
        feedItem.key = snapshot.key ?: ""

        val index = feeds.indexOfFirst { feed ->
            feed.nugget?.key == feedItem.key
        }

        // Changes only refresh items already in the list; a change for an unseen key never adds
        // it.
        if (index == -1) {
            return
        }

        // The index is looked up again after the async reload, since a removal in between can
        // shift or drop the item.
        loadFeedItem(feedItem) { updatedFeed ->
            val currentIndex = feeds.indexOfFirst { feed ->
                feed.nugget?.key == feedItem.key
            }
            if (currentIndex != -1) {
                replaceFeedAt(currentIndex, updatedFeed)
            }
        }
    }

    /**
     * Callers pass an index they have just looked up, so it is in range at this point.
     */
    private fun replaceFeedAt(index: Int, updatedFeed: Feed) {
        feeds[index] = updatedFeed
        feedChannel.tryEmit(feeds.toList())
    }

    /**
     * Starts one query per known role ID. Each call adds new listeners, and these keep reporting
     * additions, changes and removals within their window.
     */
    private fun fetchLocationRoleFeeds(lastCreatedAt: Double?) {
        locationRoleIds.forEach { locationRoleId ->
            val ref = Helper
                .clientOrgRef(context)
                .child(organization)
                .child("locationRoleFeed")
                .child(locationRoleId)
                .child("tasks")

            // Example: with lastCreatedAt 1000, the query returns the first ten children whose
            // createdAt is above 1000, in ascending order; startAfter excludes 1000 itself. With
            // null, it starts from the oldest child.
            var query: Query = ref.orderByChild("createdAt")

            if (lastCreatedAt != null) {
                query = query.startAfter(lastCreatedAt)
            }

            query = query.limitToFirst(10)
            // keepSynced keeps this query's window mirrored in the local cache.
            query.keepSynced(true)

            query.addChildEventListener(LocationRoleFeedLoadListener(locationRoleId))
        }
    }

    /**
     * Holds a role ID so that items added from that role's feed carry it.
     */
    private inner class LocationRoleFeedLoadListener(
        private val locationRoleId: String
    ) : ChildEventListener {

        override fun onChildAdded(snapshot: DataSnapshot, previousKey: String?) {
            // The item is handed off before the cursor moves. The cursor is still updated when
            // onLocationFeedAdded skips the item for lacking a classification type.
            onLocationFeedAdded(snapshot, locationRoleId)

            val feedItem = snapshot.getValue(FeedItemModel::class.java) ?: return
            lastLocationFeedCreatedAt = feedItem.createdAt.toDouble()
        }

        /**
         * Changes and removals use the same handlers as the user feed.
         */
        override fun onChildChanged(snapshot: DataSnapshot, previousKey: String?) {
            onFeedChanged(snapshot)
        }

        override fun onChildRemoved(snapshot: DataSnapshot) {
            onFeedRemoved(snapshot)
        }

        /**
         * Moves and cancellations are ignored, so a failed query just stops delivering items.
         */
        override fun onChildMoved(snapshot: DataSnapshot, previousKey: String?) = Unit

        override fun onCancelled(error: DatabaseError) = Unit
    }

    private fun onLocationFeedAdded(
        snapshot: DataSnapshot,
        locationRoleId: String = ""
    ) {
        // Both feeds use this handler; user-feed items arrive with the default empty role ID.
        val feedItem = snapshot.getValue(FeedItemModel::class.java) ?: return

        // Items without a classification type are skipped, since getNugget needs one to build the
        // nugget path.
        if (!EntityValidators.hasClassificationType(feedItem)) {
            return
        }

        // A missing snapshot key becomes an empty string.
        feedItem.key = snapshot.key ?: ""
        feedItem.knLocationRoleId = locationRoleId

        loadFeedItem(feedItem)
    }


    private fun fetchUserFeed(lastCreatedAt: Double?) {
        val userFeedRef = Helper
            .clientOrgRef(context)
            .child(organization)
            .child("userFeed")
            .child(user.uid)
            .child("tasks")

        // This is the same window as the role queries: ordered by createdAt, after the cursor, at
        // most ten items.
        var query = userFeedRef.orderByChild("createdAt")

        if (lastCreatedAt != null) {
            query = query.startAfter(lastCreatedAt)
        }

        query = query.limitToFirst(10)
        query.keepSynced(true)

        query.addChildEventListener(
            object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousKey: String?) {
                    // User-feed children reuse the location handler with no role ID.
                    onLocationFeedAdded(snapshot)

                    val feedItem = snapshot.getValue(FeedItemModel::class.java) ?: return
                    lastUserFeedCreatedAt = feedItem.createdAt.toDouble()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousKey: String?) {
                    onFeedChanged(snapshot)
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    onFeedRemoved(snapshot)
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousKey: String?) = Unit

                override fun onCancelled(error: DatabaseError) = Unit
            }
        )
    }


    fun fetchTasksFromFirebase(
        lastCreatedAt: Double?
    ) {
        // With no signed-in user, nothing is queried.
        if (user == null) {
            return
        }

        // The user-feed query starts at once, while role queries wait for the role IDs.
        fetchUserFeed(lastCreatedAt)
        LocationRolesRepository.getLocationRoleIds(context).continueWith { task ->
            task.result?.forEach { if (!locationRoleIds.contains(it)) locationRoleIds.add(it) }
            // The fetched IDs were merged into locationRoleIds without duplicates just above, so
            // roles from earlier calls are queried again too. For example, stored [a] plus result
            // [a, b] gives [a, b] and two queries.
            fetchLocationRoleFeeds(lastCreatedAt)
        }
    }

    /**
     * Reads one nugget once from nuggets/classificationType/nuggetId under the organization and
     * completes the returned Task with it, with the feed-state fields copied on. Both IDs must be
     * non-null; a null throws before any read.
     */
    fun getNugget(
        nuggetId: String?,
        feedItem: FeedItemModel,
        classificationType: String?
    ): Task<Nugget> {
        val organization = DataUtils.getOrganization(context)

        val nuggetRef = Helper.clientOrgRef(context)
            .child(organization)
            .child("nuggets")
            .child(classificationType!!)
            .child(nuggetId!!)

        // keepSynced keeps this nugget mirrored locally after the single read.
        nuggetRef.keepSynced(true)

        val taskCompletionSource = TaskCompletionSource<Nugget>()

        nuggetRef.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val nugget = dataSnapshot.getValue(Nugget::class.java)

                    // A missing node leaves nugget null, and the Task then completes with null
                    // rather than an error.
                    nugget?.apply {
                        key = dataSnapshot.key
                        feedCreatedAt = feedItem.createdAt
                        feedAgreedAt = feedItem.agreedAt
                        feedConsumedAt = feedItem.consumedAt
                        isConsumedInFeed = feedItem.consumedAt > 0
                        isBookmarkedInFeed = feedItem.isBookmarked
                        isLikedInFeed = feedItem.isLiked
                    }

                    taskCompletionSource.setResult(nugget)
                }

                // A cancelled read fails the Task with the database exception.
                override fun onCancelled(databaseError: DatabaseError) {
                    taskCompletionSource.setError(databaseError.toException())
                }
            }
        )

        return taskCompletionSource.task
    }


}
