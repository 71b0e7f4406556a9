/*
 * Streams one user's "general" feed from Firebase Realtime Database as a Flow of Result<Feed>.
 * Each map-valued feed entry added to the query starts a chain of callbacks: first its nugget
 * record, then that nugget's author record. A Feed is emitted only when both records load. The
 * feed query listener lasts until the collecting coroutine completes, while each lookup listener
 * detaches itself on its first data event. Only a cancelled feed query produces Result.failure;
 * missing data or cancelled lookups emit nothing.
 */
package app.feed2

import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.utils.EntityValidators
import com.renrirel.knownuggetssdk.utils.NuggetNavigator
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class FeedRepository(
    private val clientOrgReference: DatabaseReference,
    private val userID: String,
) : FeedSource {
    private val feedType = "general"
    /**
     * Multiplied by 10 in the query, so the default of 1 fetches at most 10 entries.
     */
    private var feedLimit = 1
    private var logTag = "SOCIAL_FEED "

    /**
     * Each collection registers its own Firebase listener, and it stays open until the collector
     * is cancelled.
     */
    override fun feedFlow(): Flow<Result<Feed>> = channelFlow {
        observeUserFeed(this)
        // Keep the channel open so the Firebase callbacks can still deliver items.
        awaitClose()
    }

    private fun observeUserFeed(producer: ProducerScope<Result<Feed>>) {
        val feedReference = clientOrgReference.child("userFeed").child(userID).child(feedType)
        // Orders entries by createdAt and skips any whose createdAt is below 1000000000.
        // limitToLast then keeps the entries with the highest createdAt.
        val query =
            feedReference
                .orderByChild("createdAt")
                .startAt(1000000000.0)
                .limitToLast(feedLimit * 10)
        query.keepSynced(true)
        val listener = query.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
                // The failure is sent without closing the channel, so the flow keeps running after
                // an error.
                producer.trySendBlocking(Result.failure(error.toException()))
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                // Children whose value is not a map, such as bare scalars, are ignored.
                if (dataSnapshot.value is java.util.HashMap<*, *>) {
                    val feedItemModel: FeedItemModel? = dataSnapshot.getValue(FeedItemModel::class.java)
                    if (EntityValidators.hasClassificationType(feedItemModel)) {
                        // The snapshot key is copied onto the model because loadNugget uses it as
                        // the nugget's key.
                        feedItemModel!!.key = dataSnapshot.key
                        loadNugget(feedItemModel, producer)
                    }
                }
            }

            // Changes, removals and moves are ignored, so an item is emitted once, when it is
            // added, and later edits never reach the flow.
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
        })
        // Detaches the feed listener when the flow's job finishes, so callbacks stop after
        // collection ends.
        producer.coroutineContext[Job]?.invokeOnCompletion { query.removeEventListener(listener) }
    }

    class NuggetLookupListener(
        private val nuggetRef: DatabaseReference,
        private val repository: FeedRepository,
        private val model: FeedItemModel,
        private val producer: ProducerScope<Result<Feed>>,
    ) : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {}

        /**
         * addValueEventListener would fire again on every later change, so removing the listener
         * first turns it into a single read.
         */
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // release the query after data load
            nuggetRef.removeEventListener(this)

            if (dataSnapshot.value != null) {
                val nugget = dataSnapshot.getValue(
                    Nugget::class.java
                )
                if (nugget != null) {
                    nugget.key = dataSnapshot.key
                    // Keeps the raw map of the snapshot alongside the typed fields.
                    nugget.nuggetMap = dataSnapshot.value as HashMap<String?, Any?>
                    repository.applyFeedFields(model, nugget)
                    val author = nugget.author
                    repository.loadUser(author, model, nugget, producer)
                }
            }
        }
    }

    private fun loadNugget(model: FeedItemModel, producer: ProducerScope<Result<Feed>>) {
        // Looks up the nugget under nuggets/general using the same key as the feed entry.
        val nuggetRef = clientOrgReference.child("nuggets").child(feedType).child(model.key)
        nuggetRef.keepSynced(true)
        nuggetRef.addValueEventListener(NuggetLookupListener(nuggetRef, this, model, producer))
    }

    class UserLookupListener(
        private val userRef: DatabaseReference,
        private val repository: FeedRepository,
        private val nugget: Nugget,
        private val model: FeedItemModel,
        private val producer: ProducerScope<Result<Feed>>,
    ) : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {}

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // release the query after data load
            userRef.removeEventListener(this)

            if (dataSnapshot.value != null) {
                val user = dataSnapshot.getValue(
                    User::class.java
                )
                if (user != null) {
                    user.id = dataSnapshot.key
                    repository.buildFeed(nugget, user, model, producer)
                }
            }
        }
    }

    /**
     * Copies the user's feed state onto the nugget before the author lookup. For example,
     * refreshedAt 0 with createdAt 500 gives feedRefreshedAt 500.
     */
    private fun applyFeedFields(model: FeedItemModel, nugget: Nugget) {
        nugget.feedCreatedAt = model.createdAt
        nugget.feedAgreedAt = model.agreedAt
        nugget.feedConsumedAt = model.consumedAt
        nugget.setConsumedInFeed(model.consumedAt > 0)
        nugget.setBookmarkedInFeed(model.isBookmarked)
        nugget.feedRefreshedAt =
            if (model.refreshedAt != 0L) model.refreshedAt else model.createdAt // If refreshedAt is 0, set it value to createdAt
        nugget.setLikedInFeed(model.isLiked)
        NuggetNavigator.copyFeedItemModelToNugget(model, nugget)
        // Serializes the whole nugget to JSON only to log it, once per loaded item.
        val gson = Gson()
        val resultJsonString = gson.toJson(nugget)
        Log.d("$logTag nugget", "" + resultJsonString)
    }

    private fun loadUser(
        author: String,
        model: FeedItemModel,
        nugget: Nugget,
        producer: ProducerScope<Result<Feed>>,
    ) {
        // Looks up users/<author>. Unlike the nugget reference, this one is not kept synced.
        val userRef: DatabaseReference = clientOrgReference.child("users").child(author)
        userRef.addValueEventListener(UserLookupListener(userRef, this, nugget, model, producer))
    }

    /**
     * The consumed flag comes from consumedAt > 0. Feed receives the raw refreshedAt, not the
     * createdAt fallback that was applied to the nugget.
     */
    private fun buildFeed(nugget: Nugget, user: User, model: FeedItemModel, producer: ProducerScope<Result<Feed>>) {
        val feed = Feed(
            nugget,
            user,
            model.consumedAt > 0,
            model.isBookmarked,
            model.isLiked,
            model.consumedAt,
            model.classificationType,
            model.createdAt,
            model.refreshedAt
        )
        feed.feedAgreedAt = model.agreedAt
        feed.consumedAt = model.consumedAt
        feed.pinnedAt = model.pinnedAt
        feed.setNuggetBlocked(model.isIsNuggetBlocked)
        // trySendBlocking can block the Firebase callback thread until the channel accepts the
        // item.
        producer.trySendBlocking(Result.success(feed))
    }
}
