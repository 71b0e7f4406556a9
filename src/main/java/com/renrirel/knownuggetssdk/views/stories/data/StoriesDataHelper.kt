/*
 * Reads and writes one organization's story feed, story content, per-card progress, comments and
 * like and comment counts in a Firebase Realtime Database. Every path is built from the
 * organization returned by DataUtils.getOrganization and, for per-user data, from the signed-in
 * user's uid. The paged feed keeps its current query and both of its listeners in private fields,
 * so a later page request can detach them before attaching new ones. The count and top-comment
 * listeners are attached through a caller-supplied Debouncer. Their references are kept in public
 * fields so the matching remove methods can pass the same reference back. Results reach callers
 * only through the nested callback interfaces.
 */
package com.renrirel.knownuggetssdk.views.stories.data

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Debouncer
import com.renrirel.knownuggetssdk.Debouncer.DebouncedValueListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.stories.Comments
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import database.DatabaseProvider

@Instrumented
class StoriesDataHelper {

    /**
     * Set by setTopCommentListener to the plain comments node of a nugget, and later handed to
     * removeActiveListener by removeTopCommentListener. It stays null until the first call.
     */
    var commentsReference: DatabaseReference?=null
    /**
     * Set by setLikeCountListener and read by removeLikeCountListener. A second set call
     * overwrites it, so only the latest reference is kept.
     */
    var storyLikeCountReference: DatabaseReference?=null
    /**
     * Set by setCommentCountListener and read by removeCommentCountListener, with the same
     * overwrite rule as the like-count reference.
     */
    var storyCommentCountReference: DatabaseReference?=null
    /**
     * Holds the query and both listeners of the current feed page. getStoryListByPaging detaches
     * both listeners from this query before replacing it.
     */
    private var pagedStoryQuery: Query? = null
    private var pagedChildListener: ChildEventListener? = null
    private var pagedValueListener: ValueEventListener? = null
    /**
     * Receives feed items one at a time. Success is called for each added item, and deleted and
     * changed are called for removals and edits. Failure is called when a listener is cancelled or
     * the feed turns out to be empty.
     */
    interface StoryListCallback {
        fun onStoryListSuccess(storiesUserFeed: StoriesUserFeed)
        fun onStoryListFailure()
        fun onStoryListDeleted(storiesUserFeed: StoriesUserFeed)
        fun onStoryListChanged(storiesUserFeed: StoriesUserFeed)
    }
    // eventType: 0 = child added, 1 = child removed, 2 = child changed
    private fun dispatchSnapshot(
        snapshot: DataSnapshot,
        eventType: Int,
        callback: StoryListCallback
    ) {
        // A null value means the node has no data, and no callback is made for it.
        if (snapshot.value == null) return
        LogInstrumentation.d("storiesData", "${snapshot.value}")
        val storiesUserFeed = snapshot.getValue(StoriesUserFeed::class.java)
        // getValue maps the known fields into the object, and the node key becomes the item's key.
        // isReceived is then read from the raw map and copied over explicitly when it is present.
        storiesUserFeed?.key = snapshot.key as String
        val hm = snapshot.value as HashMap<*, *>
        if (hm.containsKey("isReceived") && storiesUserFeed != null) {
            val isReceived = hm["isReceived"]
            storiesUserFeed.isReceived = isReceived as Boolean
        }
        // Event codes map to callbacks: 0 to onStoryListSuccess, 1 to onStoryListDeleted and 2 to
        // onStoryListChanged. Any other code also falls through to success. If mapping produced
        // null, nothing is called.
        when (eventType) {
            1 -> storiesUserFeed?.let(callback::onStoryListDeleted)
            2 -> storiesUserFeed?.let(callback::onStoryListChanged)
            else -> storiesUserFeed?.let(callback::onStoryListSuccess)
        }
    }
    private fun attachChildListener(
        storyListReference: Query,
        callback: StoryListCallback
    ) {
        // addChildEventListener returns the same listener, which is stored so the next page
        // request can remove it. Firebase calls onChildAdded once for every child already in the
        // query before it reports new ones, so the first page arrives as a series of success
        // callbacks.
        pagedChildListener = storyListReference.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                dispatchSnapshot(snapshot, 0, callback)
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                dispatchSnapshot(snapshot, 2, callback)
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                dispatchSnapshot(snapshot, 1, callback)
            }

            // Reordering within the query is ignored, so the item's place in the list is left to
            // the receiver.
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(error: DatabaseError) {
                callback.onStoryListFailure()
            }

        })
    }
    /**
     * Used only to detect an empty feed, because the child listener makes no call at all when the
     * query has no children.
     */
    private fun setStoryValueEventListener(
        storyListReference: Query,
        callback: StoryListCallback
    ) {
        pagedValueListener = storyListReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only the first value matters: it tells whether the feed is empty
                storyListReference.removeEventListener(this)
                // A null first value means no bites matched the query, and this is reported as a
                // failure. A non-null value produces no call here, because the child listener
                // delivers the items.
                if (snapshot.value == null) {
                    callback.onStoryListFailure()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                callback.onStoryListFailure()
            }

        })
    }


    /**
     * Each call widens the window rather than fetching the next slice. For example,
     * paginationCount 1 asks for the newest 25 bites by createdAt, and paginationCount 3 asks for
     * the newest 75. Children already seen arrive again through onChildAdded on the new query.
     */
    fun getStoryListByPaging(
        context: Context,
        paginationCount: Int,
        storyListCallback: StoryListCallback
    ) {

        var org = DataUtils.getOrganization(context)


        // Without a signed-in user and a uid, the method returns without making any callback.
        if (Helper.getUser(context) == null || Helper.getUserUid(context) == null) return
        // Only bites whose createdAt is at or above the startAt bound are included, and
        // limitToLast keeps the ones with the highest createdAt values.
        val storyFeedQuery =
            DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("userFeed")
                .child(Helper.getUserUid(context))
                .child("bites")
                .orderByChild("createdAt").startAt(1000000000.0)
                .limitToLast(paginationCount * 25)
        // Removing before reassigning pagedStoryQuery matters. Once the field points at the new
        // query, the old listeners could no longer be detached and would keep delivering to their
        // callback.
        pagedChildListener?.let { pagedStoryQuery?.removeEventListener(it) }
        pagedValueListener?.let { pagedStoryQuery?.removeEventListener(it) }
        pagedStoryQuery = storyFeedQuery
        // The value listener is attached before the child listener. keepSynced keeps this query's
        // data cached locally and refreshed while it is set.
        setStoryValueEventListener(storyFeedQuery, storyListCallback)
        storyFeedQuery.keepSynced(true)
        attachChildListener(storyFeedQuery, storyListCallback)

    }

    /**
     * updateChildren writes only the keys in progressMap under the bite's IAProgress node and
     * leaves its other keys untouched.
     */
    fun setInteractionProgress(context: Context, nuggetId: String, progressMap: HashMap<String, Any>) {
        var org = DataUtils.getOrganization(context)
        DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("userFeed")
            .child(Helper.getUserUid(context)).child("bites").child(nuggetId).child("IAProgress").updateChildren(progressMap)
    }


    interface StoriesProgressCallback {
        fun onProgressSuccess(progressMap: HashMap<*, *>?)
    }

    /**
     * Delivers the raw progress map of one shared story for the current user, and again whenever
     * it changes. A missing node gives no callback, and a missing user makes the method return
     * without attaching anything.
     */
    fun getCardProgress(
        context: Context,
        storiesUserFeed: StoriesUserFeed,
        storiesProgressCallback: StoriesProgressCallback
    ) {
        var org = DataUtils.getOrganization(context)

        if(Helper.getUser(context)==null) return
        val ref =
            DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("progressBites")
                .child(storiesUserFeed.key).child(Helper.getUserUid(context))

                .child(storiesUserFeed.shareId)
        // A new Debouncer is made on each call and is not stored, so this class keeps no handle
        // with which to detach it. The 400 ms delay is set before the listener is attached.
        val debouncedProgressListener = Debouncer()
        debouncedProgressListener.debounceDelayMs = 400
        debouncedProgressListener.attachDebouncedListener(
            ref,
            object : DebouncedValueListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.value != null) {
                        val progress = snapshot.value as HashMap<*, *>
                        storiesProgressCallback.onProgressSuccess(progress)
                    }
                }

                override fun onCancelled(error: DatabaseError) {

                }

            }
        )
    }

    /**
     * Records the current epoch time in milliseconds as consumedAt for one card. It writes under
     * the same progressBites path that getCardProgress listens to, so a listener there sees the
     * change.
     */
    fun setCardProgress(context: Context, storiesUserFeed: StoriesUserFeed, cardId: String) {

        var org = DataUtils.getOrganization(context)


        DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("progressBites")
            .child(storiesUserFeed.key).child(Helper.getUserUid(context))
            .child(storiesUserFeed.shareId).child("cardProgress")
            .child(cardId).child("consumedAt").setValue(System.currentTimeMillis())
    }

    /**
     * Deletes the whole progress node for this story and user, including every card's consumedAt,
     * not just the entry for cardId.
     */
    fun removeCardProgress(context: Context, storiesUserFeed: StoriesUserFeed, cardId: String) {

        var org = DataUtils.getOrganization(context)


        DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("progressBites")
            .child(storiesUserFeed.key).child(Helper.getUserUid(context))
            .child(storiesUserFeed.shareId).removeValue()

    }

    interface StoryNuggetCallback {
        fun onStoryNuggetSuccess(storyNugget: StoryNugget)
        fun onStoryNuggetFailure()
    }

    /**
     * Delivers the story content, and again on later changes. Missing data or a cancelled listener
     * gives onStoryNuggetFailure.
     */
    fun getStoryNugget(context: Context, nuggetId: String, storyNuggetCallback: StoryNuggetCallback) {

        var org = DataUtils.getOrganization(context)

        val nuggetRef =
            DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("nuggets").child("bites")
                .child(nuggetId)

        nuggetRef.keepSynced(true)
        val debouncedListener = Debouncer()
        debouncedListener.debounceDelayMs = 200
        debouncedListener.attachDebouncedListener(
            nuggetRef,
            object : DebouncedValueListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.value != null) {
                        // A mapping error is caught and printed, and in that case neither success
                        // nor failure is called.
                        try {
                            val storyNugget =
                                snapshot.getValue(StoryNugget::class.java)
                            storyNugget?.let {
                                it.key = snapshot.key!!
                                storyNuggetCallback.onStoryNuggetSuccess(it)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        storyNuggetCallback.onStoryNuggetFailure()
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    storyNuggetCallback.onStoryNuggetFailure()
                }

            }
        )
    }
    interface StoryCommentsCallback{
        fun onStoryCommentsSuccess(commentList: MutableList<Comments?>)
        fun onStoryCommentsFailure()
    }
    /**
     * Loads a page of comments ordered by createdAt. When endAtCreatedAt is positive, only
     * comments up to and including that time are considered; otherwise the newest ones are taken.
     * Either way count + 1 children are requested, so a count of 10 returns up to 11.
     */
    fun getComments(context: Context, commentHelperFunction: Debouncer?, nuggetId: String, storyCommentsCallback: StoryCommentsCallback, count:Int, endAtCreatedAt:Long ) {
        var org = DataUtils.getOrganization(context)
        val ref = Helper.clientOrgRef(context).child(org).child("comments")
            .child(nuggetId)
        var commentRef:Query;
        if (endAtCreatedAt>0){
            commentRef =  ref.orderByChild("createdAt").endAt(endAtCreatedAt.toDouble()).limitToLast(count+1)
        }else{
            commentRef =  ref.orderByChild("createdAt").limitToLast(count+1)
        }
        LogInstrumentation.d("commentRef","${ref}")
        // keepSynced is set on the whole comments node of the nugget, not only on the paged query.
        ref.keepSynced(true)
        // With a null Debouncer nothing is attached, and the callback is never called.
        commentHelperFunction?.debounceDelayMs = 200
        commentHelperFunction?.attachDebouncedLoggingListener(
            commentRef  ,
            object : DebouncedValueListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if ((snapshot.value != null)) {
                        try {
                            val commentList: MutableList<Comments?> = ArrayList()
                            // Children arrive in ascending createdAt order, with the oldest of the
                            // page first. Entries that fail to map to Comments are skipped, and an
                            // empty node gives no callback because of the null check above.
                            for (snapShot in snapshot.children) {
                                val comments =
                                    snapShot.getValue(Comments::class.java)
                                comments?.key =
                                    snapShot.key.toString() + ""
                                comments?.let { commentList.add(it) }
                            }
                            LogInstrumentation.d("commentListSize", "${commentList.size}")
                            storyCommentsCallback.onStoryCommentsSuccess(commentList)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    storyCommentsCallback.onStoryCommentsFailure()
                }

            }
        )
    }
    interface StoryLikeCountCallback{
        fun onLikeCountChanged(likeCount: Long)
    }
    interface StoryCommentCountCallback{
        fun onCommentCountChanged(commentsCount: Long)
    }


    /**
     * Listens to the nugget's comments counter and stores the reference so
     * removeCommentCountListener can detach it through the same Debouncer.
     */
    fun setCommentCountListener(context: Context,nuggetId: String, helperFunction: Debouncer,  commentCountCallback: StoryCommentCountCallback) {
        var org = DataUtils.getOrganization(context)
        val ref =
            DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("nuggets").child("bites")
                .child(nuggetId).child(
                    "comments"
                )
        storyCommentCountReference = ref
        helperFunction.attachActiveListener(storyCommentCountReference,object : DebouncedValueListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only whole-number values read back as Long are forwarded. Any other type, such
                // as a fractional number or a string, is ignored.
                if (snapshot.value != null && snapshot.value is Long) {
                    commentCountCallback.onCommentCountChanged(snapshot.value as Long)
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })

    }


    /**
     * Follows the same pattern as setCommentCountListener, but for the likes counter, storing its
     * reference for removeLikeCountListener.
     */
    fun setLikeCountListener(
        context: Context,
        nuggetId: String,
        helperFunction: Debouncer,
        commentCountCallback: StoryLikeCountCallback
    ) {
        var org = DataUtils.getOrganization(context)
        val ref =
            DatabaseProvider.getDatabaseReference(context).child("clientOrganizations").child(org).child("nuggets").child("bites")
                .child(nuggetId).child(
                    "likes"
                )
        storyLikeCountReference = ref
        helperFunction.attachActiveListener(storyLikeCountReference,object : DebouncedValueListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null && snapshot.value is Long) {
                    commentCountCallback?.onLikeCountChanged(snapshot.value as Long)
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
    }
    /**
     * Listens for the newest comment only, so the list passed to onStoryCommentsSuccess holds at
     * most one entry.
     */
    fun setTopCommentListener(context: Context,helperFunctions: Debouncer, nuggetId: String, storyCommentsCallback: StoryCommentsCallback ) {
        var org = DataUtils.getOrganization(context)
        val ref = Helper.clientOrgRef(context).child(org).child("comments")
            .child(nuggetId)
         commentsReference = ref
        // The listener is attached to this limited query, while commentsReference keeps the plain
        // node that removeTopCommentListener later passes to removeActiveListener.
        val topCommentQuery = ref?.orderByChild("createdAt")?.limitToLast(1)
        LogInstrumentation.d("commentRefFF","${commentsReference}")
        helperFunctions.debounceDelayMs = 200
        helperFunctions.attachActiveListener(
            topCommentQuery,
            object : DebouncedValueListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if ((snapshot.value != null)) {
                        try {
                            val commentList: MutableList<Comments?> = ArrayList()
                            for (snapShot in snapshot.children) {
                                val comments =
                                    snapShot.getValue(Comments::class.java)
                                comments?.key =
                                    snapShot.key.toString() + ""
                                comments?.let { commentList.add(it) }
                            }
                            LogInstrumentation.d("commentListSizeEE", "${commentList.size}")
                            storyCommentsCallback.onStoryCommentsSuccess(commentList)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    storyCommentsCallback.onStoryCommentsFailure()
                }

            }
        )
    }
     /**
      * Detaches whatever reference the last setCommentCountListener call stored. It passes null if
      * that method was never called.
      */
     fun removeCommentCountListener(helperFunction: Debouncer) {
        helperFunction.removeActiveListener(storyCommentCountReference)
    }

     fun removeLikeCountListener(helperFunction: Debouncer) {
        helperFunction.removeActiveListener(storyLikeCountReference)
    }

     /**
      * Passes the stored commentsReference to removeActiveListener. It passes null if
      * setTopCommentListener was never called.
      */
     fun removeTopCommentListener(helperFunction: Debouncer) {
        helperFunction?.removeActiveListener(commentsReference)
    }
}
