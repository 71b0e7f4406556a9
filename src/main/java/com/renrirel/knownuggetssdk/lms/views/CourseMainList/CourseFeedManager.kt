/*
 * Loads a course's per-user feed entry for an alias and hands it to a callback merged with the
 * course details. fetchCourseForUser resolves the alias to a course id, fetchCourseDetails loads
 * and caches the details, then fetchUserFeed reads the userFeed entry. A missing or incomplete
 * userFeed entry falls back to the completedFeed entry or to createCourseFeedEntry. The singleton
 * holds shared state across calls: a per-course details cache, a most-recent details map and the
 * useCompletedFeed flag that steers the fallback.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseMainList

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.renrirel.knownuggetssdk.Debouncer
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection.LanguageSelectionView
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import database.DatabaseProvider
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import carddata.CardDataAccessor
import dalvevex.DalveVex
import bolts.Task
import bolts.TaskCompletionSource
import java.util.Calendar

object CourseFeedManager {

    /**
     * Holds the most recently loaded course details, tagged with a "key" entry carrying the course
     * id, and serves as a fallback for cachedDetailsFor.
     */
    private var cachedDetails: HashMap<String, Any>? = null

    /**
     * Maps are stored by reference, so the feedCreatedAt and shareId written into them later are
     * visible to every holder of the same map.
     */
    private val courseDetailsById = HashMap<String, HashMap<String, Any>>()

    /**
     * For example, with no "c1" entry in courseDetailsById but cachedDetails["key"] == "c1", the
     * lookup returns cachedDetails; if neither matches, it returns null.
     */
    private fun cachedDetailsFor(courseId: String): HashMap<String, Any>? =
        courseDetailsById[courseId] ?: getCachedDetails()?.takeIf { it["key"] == courseId }

    /**
     * Set on every fetchCourseForUser call and read later inside async listeners, so an
     * overlapping call can change which fallback a pending fetch takes.
     */
    var useCompletedFeed: Boolean = false
        private set

    interface CourseFeedCallback {
        fun onCourseLoaded(courseData: HashMap<String, Any>, isCompleted: Boolean)
        fun onError(message: String)
    }

    @JvmStatic
    fun fetchCourseForUser(
        context: Context,
        courseAliasId: String,
        isCompletedFeed: Boolean,
        lMSCourseForUserFBCallback: CourseFeedCallback
    ) {
        useCompletedFeed = isCompletedFeed

        // continueWith runs whether the alias lookup succeeded, faulted or was cancelled;
        // onCourseDetailsFetched sorts out those outcomes.
        CourseFeedCache.getCourseIdForAlias(context, courseAliasId).continueWith { task ->
            onCourseDetailsFetched(lMSCourseForUserFBCallback, context, task)
        }
    }

    private fun fetchCompletedFeed(context: Context, courseId: String, callback: CourseFeedCallback) {
        val orgKey = DataUtils.getOrganization(context)
        if (Helper.getUser(context) == null) {
            callback.onError("Course completion, User object null")
            return
        }
        val reference = DatabaseProvider.getRootReference(context).child("clientOrganizations").child(orgKey)
            .child("completedFeed").child(Helper.getUserUid(context))
            .child("courses").child(courseId)
        reference.keepSynced(true)
        val valueEventListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                callback.onError("Course completion failure")
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Removing the listener on first delivery makes this a one-shot read of the
                // completed entry.
                reference.removeEventListener(this)
                if (dataSnapshot.value == null) {
                    createCourseFeedEntry(context, courseId, callback)
                } else {
                    val feedEntry = dataSnapshot.value as HashMap<String, Any>
                    val cached = cachedDetailsFor(courseId)
                    if (cached != null) {
                        // With -1 as the default, a missing or non-positive createdAt leaves
                        // feedCreatedAt unchanged on the cached map.
                        if (CardDataAccessor.getLongOrDefault(feedEntry, "createdAt", -1) > 0) {
                            cached["feedCreatedAt"] = CardDataAccessor.getLongOrDefault(
                                feedEntry, "createdAt", -1
                            )
                        }
                        // Cached course details overwrite feed fields that share a key. The check
                        // below runs after this merge, so keys coming from the details can satisfy
                        // it.
                        feedEntry.putAll(cached)
                    }
                    if (hasRequiredKeys(feedEntry)) {
                        callback.onCourseLoaded(feedEntry, true)
                    } else {
                        createCourseFeedEntry(context, courseId, callback)
                    }
                }
            }
        }
        reference.addValueEventListener(valueEventListener)
    }

    private fun fetchUserFeed(context: Context, courseId: String, callback: CourseFeedCallback) {
        val orgKey = DataUtils.getOrganization(context)
        if (Helper.getUser(context) == null) {
            callback.onError("User Feed fetch, User Object null")
            return
        }
        val reference = DatabaseProvider.getRootReference(context).child("clientOrganizations").child(orgKey)
            .child("userFeed").child(Helper.getUserUid(context))
            .child("courses").child(courseId)
        reference.keepSynced(true)
        Debouncer().attachDebouncedListener(reference, object : Debouncer.DebouncedValueListener {
            override fun onCancelled(error: DatabaseError) {
                callback.onError("User Feed fetch failure")
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                LogInstrumentation.d("lms-selectLang-a", "${dataSnapshot.value}")
                // With useCompletedFeed false, an empty userFeed entry leads to completedFeed, and
                // only if that entry is also missing or incomplete is a new userFeed entry
                // created. With the flag true, the entry is created directly.
                if (dataSnapshot.value == null) {
                    if (useCompletedFeed) {
                        createCourseFeedEntry(context, courseId, callback)
                    } else {
                        fetchCompletedFeed(context, courseId, callback)
                    }
                } else if (dataSnapshot.value is HashMap<*, *>) {
                    val feedEntry = dataSnapshot.value as HashMap<String, Any>
                    // Unlike the completed path, the required keys are checked here before the
                    // cached details are merged in.
                    if (!hasRequiredKeys(feedEntry)) {
                        if (useCompletedFeed) {
                            createCourseFeedEntry(context, courseId, callback)
                        } else {
                            fetchCompletedFeed(context, courseId, callback)
                        }
                    } else {
                        val cached = cachedDetailsFor(courseId)
                        if (cached != null) {
                            if (CardDataAccessor.getLongOrDefault(feedEntry, "createdAt", -1) > 0) {
                                cached["feedCreatedAt"] = CardDataAccessor.getLongOrDefault(
                                    feedEntry, "createdAt", -1
                                )
                            }
                            feedEntry.putAll(cached)
                        }
                        callback.onCourseLoaded(feedEntry, false)
                    }
                } else {
                    callback.onError("user Feed Data corrupted")
                }
            }
        })
    }

    private fun onCreateFailure(callback: CourseFeedCallback?, exception: Exception) {
        callback?.onError("User creation Failure, db error")
    }

    /**
     * Only key presence is checked. For example, {"classificationType": "courses", "createdAt": 0}
     * passes even though createdAt is zero.
     */
    private fun hasRequiredKeys(feedEntry: HashMap<String, Any>?): Boolean =
        feedEntry != null &&
            feedEntry.containsKey("classificationType") &&
            feedEntry.containsKey("createdAt")

    private fun onCourseDetailsFetched(
        callback: CourseFeedCallback,
        context: Context,
        task: Task<String?>
    ) {
        // An empty or null course id counts as a failure, just like a faulted or cancelled lookup.
        if (!task.isCancelled() && !task.isFaulted() && !(task.getResult() as CharSequence?).isNullOrEmpty()) {
            fetchCourseDetails(context, task.getResult() as String, callback)
        } else {
            callback.onError("Course details fetch failed")
        }
    }

    /**
     * The callback fires here only when details are cached for courseId. Without them, neither
     * onCourseLoaded nor onError is called.
     */
    private fun onShareCreated(
        timestamp: Long,
        courseFeedId: String,
        callback: CourseFeedCallback,
        context: Context,
        courseId: String,
        aVoid: Void?
    ) {
        val cached = cachedDetailsFor(courseId)
        if (cached != null) {
            // This mutates the shared cached map in place, so later lookups for this course see
            // the new feed's timestamp and share id.
            cached["feedCreatedAt"] = timestamp
            cached["shareId"] = courseFeedId
            callback.onCourseLoaded(cached, false)
            DalveVex.onCourseFeedCreated(context, courseId, courseFeedId)
        }
    }

    @JvmStatic
    fun fetchCourseDetails(context: Context, courseId: String, lMSCourseForUserFBCallback: CourseFeedCallback) {
        CourseFeedCache.loadLanguageDetails(context, courseId, object : LanguageSelectionView.CourseLoadCallback {
            override fun onCourseLoadFailed() {
                lMSCourseForUserFBCallback.onError("Course details fetch failed")
            }

            // The id is stored as "key" so that cachedDetailsFor can match cachedDetails against a
            // course id.
            override fun onCourseLoaded(courseDetail: HashMap<String, Any>) {
                courseDetail["key"] = courseId
                setCachedDetails(courseDetail)
                courseDetailsById[courseId] = courseDetail
                fetchUserFeed(context, courseId, lMSCourseForUserFBCallback)
            }
        })
    }

    fun getCachedDetails(): HashMap<String, Any>? = cachedDetails

    fun setCachedDetails(hashMap: HashMap<String, Any>?) {
        cachedDetails = hashMap
    }

    /** Resolves with the completed-feed entry of the course; cancelled when it is missing or incomplete. */
    fun getCompletedCourseTask(context: Context, courseId: String): Task<HashMap<String, Any>> {
        val completionSource = TaskCompletionSource<HashMap<String, Any>>()

        // Without a user, the returned task is never completed.
        if (Helper.getUser(context) == null) {
            return completionSource.getTask()
        }

        val orgKey = DataUtils.getOrganization(context)
        val query = DatabaseProvider.getRootReference(context).child("clientOrganizations").child(orgKey)
            .child("completedFeed").child(Helper.getUserUid(context))
            .child("courses").child(courseId)
        query.keepSynced(true)
        val valueEventListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                completionSource.setCancelled()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Removing the listener on first delivery makes this a one-shot read. A later
                // change to the entry does not re-resolve the task.
                query.removeEventListener(this)
                if (dataSnapshot.value == null) {
                    completionSource.setCancelled()
                } else {
                    val feedEntry = dataSnapshot.value as HashMap<String, Any>
                    if (hasRequiredKeys(feedEntry)) {
                        completionSource.setResult(feedEntry)
                    } else {
                        completionSource.setCancelled()
                    }
                }
            }
        }
        query.addValueEventListener(valueEventListener)
        return completionSource.getTask()
    }

    fun createCourseFeedEntry(context: Context, courseId: String, lMSCourseForUserFBCallback: CourseFeedCallback) {
        val orgKey = DataUtils.getOrganization(context)
        if (Helper.getUser(context) == null) {
            lMSCourseForUserFBCallback.onError("User creation Failure, user object not exist")
            return
        }
        val coursesNode = DatabaseProvider.getRootReference(context)
            .child("clientOrganizations").child(orgKey)
            .child("userFeed").child(Helper.getUserUid(context)).child("courses")
        val courseFeedRef = coursesNode.child(courseId)
        // The same local millisecond value is written as createdAt and handed to onShareCreated as
        // feedCreatedAt, so the cached details and the stored entry agree.
        val timestamp = Calendar.getInstance().timeInMillis
        val courseFeedId = Helper.generateRandomString()
        val feedData = mapOf(
            "author" to Helper.getUserUid(context),
            "classificationType" to "courses",
            "shareId" to courseFeedId,
            "createdAt" to timestamp
        )
        // setValue replaces the whole course node, so fields already stored there, such as a lang
        // written by LanguageSelectionStore, are dropped.
        courseFeedRef.setValue(feedData)
            .addOnSuccessListener { aVoid -> onShareCreated(timestamp, courseFeedId, lMSCourseForUserFBCallback, context, courseId, aVoid) }
            .addOnFailureListener { exception -> onCreateFailure(lMSCourseForUserFBCallback, exception) }
    }
}
