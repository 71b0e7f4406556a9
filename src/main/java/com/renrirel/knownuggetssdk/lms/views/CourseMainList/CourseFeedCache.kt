/*
 * Reads and writes one signed-in user's course data in Firebase Realtime Database under
 * clientOrganizations/<organization>, and reports the results to list, language and module
 * listeners. Feed entries from userFeed or completedFeed are tagged with their key and a
 * feedCreatedAt copy, then enriched by reading nuggets/courses/<id>/details before the caller is
 * notified. Progress under progressLMS is watched continuously and debounced, then evaluated into
 * a finishedCount that is written back to userFeed, followed by status callbacks. The companion
 * holds the latest queries, listeners and timers as shared static state, so each new load replaces
 * the references from an earlier one. Each read path sets keepSynced, and several reads attach a
 * value listener that removes itself in its first callback.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseMainList

import android.content.Context
import android.os.Handler
import android.os.Looper
import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection.LanguageSelectionView
import com.renrirel.knownuggetssdk.lms.views.CourseModules.LMSCourseModulesListView
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import database.DatabaseProvider
import dalvevex.DalveVex
import carddata.CardDataAccessor
import coursecount.CourseCountNotifier
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Shared state and Firebase helpers for the course feeds.
 */
abstract class CourseFeedCache  {
    /**
     * Receives the outcome of evaluateCourseProgress when a course is not complete: true when the
     * finished count is exactly one below the expected total, false otherwise. It is not called on
     * the completion branch.
     */
    interface CourseStatusCallback {
        fun onStatusReceived(status: Boolean)
    }
    companion object {

        // Shared Firebase refs & listeners
        var feedRef: DatabaseReference? = null
        /**
         * Child listener that loadCourseFeed attaches to coursesQuery; each loadCourseFeed call
         * overwrites it with a new instance.
         */
        var childListener: ChildEventListener? = null
        /**
         * One-shot listener that loadUserCourses attaches to feedQuery; removeFeedListener
         * detaches it only when this field and feedQuery are both set.
         */
        var feedListener: ValueEventListener? = null
        /**
         * Listener most recently created by trackCourseProgress; the per-path map below, not this
         * field, decides which listener is detached.
         */
        private var progressListener: ValueEventListener? = null
        // The progress listener last attached on each progress path; tracking the same path again
        // removes it first.
        private val progressListeners = HashMap<String, ValueEventListener>()
        /**
         * Query last built by loadCourseFeed, pointing at the completed feed or the active feed
         * depending on its flag.
         */
        var coursesQuery: Query? = null
        /**
         * Query last built by loadUserCourses; only the single-value feedListener is attached to
         * it here.
         */
        var feedQuery: Query? = null
        // Shared Firebase progress ref & timer
        private var progressRef: DatabaseReference? = null
        /**
         * Debounce timer for loadUserCourses. A cancelled java.util.Timer cannot schedule again,
         * so each snapshot cancels this one and replaces it with a fresh Timer.
         */
        private var feedTimer: Timer? = Timer()
        var completedListener: ValueEventListener? = null



        /**
         * Both fields keep their references after the removal, so a repeat call attempts the same
         * removal again.
         */
        fun removeFeedListener() {
            if (feedListener != null && feedQuery != null) {
                feedQuery?.removeEventListener(feedListener as ValueEventListener);
            }
        }

        /**
         * Has an empty body, so the call from trackCourseProgress changes no state.
         */
        fun resetState() {
        }

        /**
         * Resolves an alias id to the string stored at courseAlias/<aliasId> for the current
         * organization, returning a Bolts Task that the Firebase callback completes later.
         */
        fun getCourseIdForAlias(
            context: Context?,
            aliasId: String
        ): Task<String?> {
            val taskCompletionSource = TaskCompletionSource<String?>()

            val organization = DataUtils.getOrganization(context)
            // The !! throws a NullPointerException when no organization is stored; an empty
            // organization or alias fails the task before any database access.
            if (organization!!.isEmpty() || aliasId.isEmpty()) {
                taskCompletionSource.setError(Exception("organization is empty"))
                return taskCompletionSource.getTask()
            }

            // Reference to the course alias node
            val nodeRef: DatabaseReference =
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                    .child("clientOrganizations")
                    .child(organization)
                    .child("courseAlias").child(aliasId)

            // Keeps this node cached and synced locally, so the read below can be answered from
            // the local cache when one exists.
            nodeRef.keepSynced(true)

            // Read the value once
            nodeRef.addValueEventListener(object : ValueEventListener {
                // Removing the listener on the first snapshot turns the persistent listener into a
                // single read that still benefits from the keepSynced cache.
                override fun onDataChange(snapshot: DataSnapshot) {
                    nodeRef.removeEventListener(this)
                    val data = snapshot.value

                    // A missing node or any non-string value completes the task successfully with
                    // an empty string; only a cancelled read completes it with an error.
                    if (data != null && data is String) {
                        taskCompletionSource.setResult((data as? String))
                    } else {
                        taskCompletionSource.setResult((""))
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    nodeRef.removeEventListener(this)
                    taskCompletionSource.setError(error.toException())
                }
            })
            return taskCompletionSource.getTask()
        }

        /**
         * Keeps a running count of active courses by loading the active feed with a limit of 10
         * and counting each course whose details arrive. For example, three feed entries with
         * details produce three onLMSDataReceived calls and counts 1, 2 and 3. With limitToLast,
         * an entry with a higher createdAt pushes the lowest one out of the window, so the count
         * steps down and then back up.
         */
        fun countCourses(context: Context) {
            LogInstrumentation.d("CCVT", "COUNT start")
            // courseCount is captured by the anonymous listener and lives as long as that listener
            // stays attached to coursesQuery.
            var courseCount = 0
            loadCourseFeed(
                context,
                false,   // not completed
                10,
                object : LMSCourseListView.LMSDataListener {
                    override fun onLMSDataChanged(lmsChangedData: HashMap<String, Any>) {}
                    // Decrements but never below zero, and notifies CourseCountNotifier only when
                    // a decrement actually happened.
                    override fun onLMSDataDeleted(lmsId: HashMap<String, Any>) {
                        if (courseCount > 0) {
                            courseCount--
                            CourseCountNotifier.onCountChanged(courseCount)
                        }
                    }
                    override fun onLMSDataFailed() {}

                    override fun onLMSDataReceived(lmsId: HashMap<String, Any>, consumed: Boolean) {
                        // The counter rises for every received course, but the notifier is called
                        // only when the merged map has both classificationType and feedCreatedAt.
                        // For example, a course without feedCreatedAt still raises the count, and
                        // the next notified value includes it.
                        courseCount++

                        if (hasFeedKeys(lmsId)) {
                            LogInstrumentation.d("CCVT", "COUNT $courseCount")
                            CourseCountNotifier.onCountChanged(courseCount)
                        }
                    }
                }
            )
        }


        /**
         * Reads the single active entry with the highest createdAt once, then fetches its details
         * and reports them to the once-listener. A caller that is unauthenticated or has no user
         * gets onLMSDataFailed at once.
         */
        fun loadUserCourses(
            context: Context,
            lmsDataListener: LMSCourseListView.LMSDataOnceListener
        ) {
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) {
                lmsDataListener.onLMSDataFailed()
                return
            }

            val organization = DataUtils.getOrganization(context)
            val coursesRef = DatabaseProvider.getRootReference(context)
                .child("clientOrganizations")
                .child(organization)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child("courses")

            // startAt(1000000000.0) keeps only entries whose createdAt orders at or above that
            // value, and limitToLast(1) keeps the highest one. For example, entries with createdAt
            // 5, 2000000000 and 3000000000 leave only the last.
            feedQuery = coursesRef
                .orderByChild("createdAt")  ?.startAt(1000000000.0)  ?.limitToLast(1)

            feedQuery?.keepSynced(true)
            feedListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The work runs 700 ms later on the Timer's background thread; a snapshot
                    // arriving sooner cancels the pending run, so only the latest snapshot is
                    // processed.
                    feedTimer?.cancel()
                    feedTimer = Timer()
                    feedTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            // With limitToLast(1) this loop runs at most once; an empty result
                            // runs it zero times and makes no listener callback.
                            for (snap in dataSnapshot.children) {
                                // The single-value listener has already fired, so this only clears
                                // its registration on feedQuery.
                                removeFeedListener()
                                LogInstrumentation.d("UNconsumed","ONE ${snap.key} ${snap.value}")
                                // The snapshot's own map is mutated: key records the child name,
                                // and feedCreatedAt copies createdAt only when Firebase returned
                                // it as a Long, so fractional or string values leave it unset.
                                val mapData = snap.value as HashMap<String, Any?>
                                mapData["key"] = snap.key as String
                                if (mapData.containsKey("createdAt") && mapData["createdAt"] is Long) {
                                    mapData["feedCreatedAt"] = mapData["createdAt"] as Long
                                }

                                // Passes no list listener and isFirstCounter false, so only the
                                // once-listener hears the result; completed is false because the
                                // entry comes from the active userFeed.
                                fetchUnconsumedCourse(
                                    context,
                                    mapData,
                                    false,
                                    null,
                                    false,
                                    lmsDataListener
                                )
                            }
                        }
                    }, 700)
                }

                // Cancellation is ignored, so the caller gets no callback when this read is
                // denied.
                override fun onCancelled(databaseError: DatabaseError) {}
            }
            if (feedListener != null) {
                // Registered as a single-value listener, so Firebase delivers one snapshot and
                // then detaches it.
                feedQuery?.addListenerForSingleValueEvent(feedListener as ValueEventListener)
            }
        }

        /**
         * Reads nuggets/courses/<languageId>/details for the organization and hands the map to the
         * callback; a null languageId does nothing and gives no callback.
         */
        fun loadLanguageDetails(
            context: Context,
            languageId: String?,
            callback: LanguageSelectionView.CourseLoadCallback
        ) {
            val organization = DataUtils.getOrganization(context)

            languageId?.let { id ->
                val nodeRef: DatabaseReference =
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("nuggets")
                        .child("courses")
                        .child(id)
                        .child("details")

                nodeRef.keepSynced(true)

                nodeRef.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val courseDataMap = dataSnapshot.value
                        // A missing or non-map value reports failure but leaves the listener
                        // attached, so a later write to this node can still deliver onCourseLoaded
                        // after onCourseLoadFailed.
                        if (courseDataMap == null || courseDataMap !is HashMap<*, *>) {
                            callback.onCourseLoadFailed()
                            return
                        }

                        // The listener is removed only after a map has been delivered.
                        nodeRef.removeEventListener(this)

                        @Suppress("UNCHECKED_CAST")
                        val castedMap = courseDataMap as HashMap<String, Any>
                        callback.onCourseLoaded(castedMap)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        callback.onCourseLoadFailed()
                    }
                })
            }
        }


        /**
         * Watches the user's progressLMS node and re-evaluates progress on every change. It uses
         * the journey path when a journey id is given and the course path otherwise. It requires
         * authentication, a user and a non-empty courseId; without them it returns and makes no
         * callback.
         */
        fun trackCourseProgress(
            context: Context,
            journeyId: String?,
            courseId: String?,
            totalCount: Long,
            shareId: String?,
            totalCourseCount: HashMap<String, Any?>?,
            journey: String?,
            courseStatusCallback: CourseStatusCallback
        ) {
            LogInstrumentation.d("lmsProgressCount","totalCount: $totalCount journeyId: $journeyId courseId: $courseId shareId: $shareId")

            val organization = DataUtils.getOrganization(context)
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null || courseId == null || courseId.isEmpty()) {
                return
            }

            // Build the path for progressLMS
            val progressPath =
                if (journeyId != null && journeyId.isNotEmpty()) "$journeyId/$shareId" else "$courseId/$shareId"
            // progressPath prefers the journey id: journeyId j1, courseId c1 and shareId s1 give
            // j1/s1, while an empty journeyId gives c1/s1. A null shareId is written into the path
            // as the text null.
            resetState()

            // Firebase ref for progress
            progressRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                .child("clientOrganizations")
                .child(organization)
                .child("progressLMS")
                .child(Helper.getUserUid(context))
                .child(progressPath)
            // progressRef is shared in the companion, so the latest call replaces it; the removal
            // below uses the listener recorded under this path's location string.
            progressRef?.keepSynced(true)

            // Timer for debounce
            var progressTimer: Timer? = null

            // Replaces the shared listener; the one attached earlier on the same path is detached
            // below before this one is added.
            progressListener = object : ValueEventListener {
                // Each call creates its own progressTimer, captured here, so changes on one path
                // that arrive within 500 ms of each other collapse into one evaluation of the
                // latest snapshot. Non-map values are ignored without cancelling a pending run.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val value = snapshot.value
                    if (value != null && value is HashMap<*, *>) {
                        progressTimer?.cancel()
                        progressTimer = Timer()
                        progressTimer?.schedule(object : TimerTask() {
                            override fun run() {
                                // The Timer thread posts to the main looper, so
                                // evaluateCourseProgress and the callbacks it fires run on the
                                // main thread.
                                Handler(Looper.getMainLooper()).post {
                                    LogInstrumentation.d("progressLMS", "" + snapshot.value)
                                    evaluateCourseProgress(
                                        context,
                                        snapshot.value as HashMap<String, Any?>,
                                        journeyId,
                                        courseId,
                                        shareId,
                                        totalCourseCount,
                                        totalCount,
                                        journey,
                                        courseStatusCallback
                                    )
                                }
                            }
                        }, 500)
                    }
                }

                // A cancelled read is ignored, and no status callback is made.
                override fun onCancelled(databaseError: DatabaseError) {}
            }

            if (progressListener != null) {
                // The key is progressRef.toString(), the reference's full location. Two calls for
                // the same organization, user and path therefore share one entry, while a
                // different shareId gets its own listener.
                progressListeners.remove(progressRef.toString())?.let { progressRef?.removeEventListener(it) }
                progressListeners[progressRef.toString()] = progressListener as ValueEventListener
                progressRef?.addValueEventListener(progressListener as ValueEventListener)
            }
        }

        fun observeCourse(
            context: Context,
            courseId: String,
            completed: Boolean,
            listener: LMSCourseListView.LMSDataListener
        ) {
            val organization = DataUtils.getOrganization(context)

            if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                // completed selects completedFeed over userFeed; the rest of the path is
                // identical.
                val dbRef: DatabaseReference = if (completed) {
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("completedFeed")
                        .child(Helper.getUserUid(context))
                        .child("courses")
                        .child(courseId)
                } else {
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("userFeed")
                        .child(Helper.getUserUid(context))
                        .child("courses")
                        .child(courseId)
                }

                dbRef.keepSynced(true)

                dbRef.addValueEventListener(object : ValueEventListener {
                    // Fallback order: the active entry is tried first. If it is missing or has no
                    // Long createdAt, the call repeats on completedFeed. If the completed entry is
                    // also missing, details are still fetched using only the key, with completed
                    // set to true. A value that is neither null nor a map gives no callback.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        dbRef.removeEventListener(this)
                        if (dataSnapshot.value == null) {
                            if (completed) {
                                val mapData = HashMap<String, Any?>()
                                mapData["key"] = courseId
                                // Final fetch attempt

                                fetchCourseDetails(
                                    context,
                                    mapData,
                                    true,
                                    listener
                                )
                            } else {
                                // Try completed path
                                observeCourse(context, courseId, true, listener)
                            }
                        } else if (dataSnapshot.value is HashMap<*, *>) {

                            val mapData = dataSnapshot.value as HashMap<String, Any?>

                            // The key comes from the snapshot and equals courseId for this path.
                            mapData["key"] = dataSnapshot.key as String

                            if (mapData.containsKey("createdAt") && mapData["createdAt"] is Long) {
                                mapData["feedCreatedAt"] = mapData["createdAt"] as Long

                                // Passes the flag this call was made with, so an entry found in
                                // completedFeed is reported as completed.
                                fetchCourseDetails(
                                    context,
                                    mapData,
                                    completed,
                                    listener
                                )

                            } else {
                                // No createdAt? Try completed path
                                observeCourse(context, courseId, true, listener)
                            }

                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        if (listener != null) {
                            listener.onLMSDataFailed()
                        }
                    }
                })
            } else {
                if (listener != null) {
                    listener.onLMSDataFailed()
                }
            }
        }

        /**
         * Counts consumed items in a progress snapshot, writes the count as finishedCount on the
         * user's feed entry, then fires either the completion actions or the status callback.
         * Every step runs inside try blocks that print and swallow exceptions, so a failed cast
         * ends the evaluation with no callback.
         */
        fun evaluateCourseProgress(
            context: Context,
            data: HashMap<String, Any?>,
            journeyId: String?,
            courseId: String,
            shareId: String?,
            totalCourseCount: HashMap<String, Any?>?,
            totalCourseCountVal: Long,
            courseGroup: String?,
            courseStatusCallback: CourseStatusCallback
        ) {
            try {
                // Guards
                if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null)
                    return

                val organization = DataUtils.getOrganization(context)
                // isJourney decides how data is read: for a journey, each child is a course keyed
                // by its id; otherwise, each child is a module of the single course.
                val isJourney = !journeyId.isNullOrEmpty()

                // Accumulators
                var totalCount = 0

                // Compute totals
                if (isJourney) {
                    data.entries.forEach { entry ->
                        val key = entry.key
                        val value = entry.value
                        if (value is HashMap<*, *>) {
                            val pMCourse = value as HashMap<String, Any?>
                            LogInstrumentation.d("pMCourse", pMCourse.toString())
                            // The expected module count for a journey course comes from
                            // totalCourseCount under the same key; a missing entry becomes -1,
                            // which the check below never treats as complete.
                            val courseTotal = (totalCourseCount?.get(key) as Long?) ?: -1L
                            LogInstrumentation.d("pMTotalCourseMap", totalCourseCount.toString())
                            LogInstrumentation.d("pMTotalCount", courseTotal.toString())
                            // Every entry is skipped when data has no child named courseId, so a
                            // journey counts nothing until the tracked course itself has progress.
                            if (!data.containsKey(courseId)) return@forEach
                            // Counts the course's children that are maps holding consumedAt. For
                            // example, with totalCourseCount {c1: 3}, course c1 with three such
                            // children adds 1 to totalCount, while two of three adds nothing.
                            val currentCount = pMCourse.count { it.value is HashMap<*, *> && (it.value as HashMap<String, Any?>).containsKey("consumedAt") }
                            LogInstrumentation.d("pMCCount", currentCount.toString())
                            // Stop unless every module of this course has been consumed
                            if (currentCount != courseTotal.toInt() || courseTotal.toInt() <= 0) return@forEach
                            totalCount += 1
                        }
                    }

                } else {
                    // For example, children m1 and m2 holding consumedAt and m3 without it give
                    // totalCount 2; non-map children are never counted.
                    totalCount = data.values.count { it is HashMap<*, *> && it.containsKey("consumedAt") }
                    LogInstrumentation.d("pMFinishedCount", totalCount.toString())

                    try {
                        // courseFailed is overwritten for each Boolean quizStatus, so the last one
                        // visited is the one kept.
                        val quizMap = LinkedHashMap<String, Any?>()
                        data.entries.forEach { entry ->
                            if (entry.value is HashMap<*, *> && (entry.value as HashMap<*, *>).containsKey("quizStatus")) {
                                quizMap[entry.key] = entry.value
                            }
                        }
                        // quizMap holds the children of data that carry quizStatus; each Boolean
                        // status found is applied in order.
                        quizMap.values.forEach { quiz ->
                            val status = (quiz as HashMap<*, *>)["quizStatus"]
                            if (status is Boolean) {
                                LMSCourseAnalytics.getInstance().courseFailed = status
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // DB updates

                try {
                    // For a journey, the count is written to the journey's feed entry and the
                    // module list's status listener is told immediately; otherwise the count goes
                    // to the course entry. updateChildren merges, leaving the entry's other fields
                    // untouched.
                    if (isJourney && !journeyId.isNullOrEmpty()) {
                        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                            .child("clientOrganizations")
                            .child(organization)
                            .child("userFeed")
                            .child(Helper.getUserUid(context))
                            .child("courses")
                            .child(journeyId)
                            .updateChildren(
                                mapOf("finishedCount" to totalCount)
                            )

                        LMSCourseModulesListView.CourseLaunchState.companion.getStatusListener()?.onCourseStatusChanged(true)
                    }else if (courseId.isNotEmpty()) {
                        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                            .child("clientOrganizations")
                            .child(organization)
                            .child("userFeed")
                            .child(Helper.getUserUid(context))
                            .child("courses")
                            .child(courseId)
                            .updateChildren(
                                mapOf("finishedCount" to totalCount)
                            )
                    }

                    // Fire completion actions
                    val expectedCount = totalCourseCountVal.toInt()
                    // expectedCount is totalCourseCountVal truncated to Int. With
                    // totalCourseCountVal 3, a totalCount of 3 calls
                    // DalveVex.raiseCourseConsumedAnalytics and the status listener, 2 calls
                    // onStatusReceived(true), and 0 or 1 calls onStatusReceived(false). With both
                    // values 0, the completion branch fails and, since -1 differs from 0, the
                    // callback receives false.
                    if (expectedCount == totalCount && totalCount > 0 && totalCourseCountVal > 0) {
                        DalveVex.raiseCourseConsumedAnalytics(context, journeyId, courseId, shareId, courseGroup)
                        LMSCourseModulesListView.CourseLaunchState.companion.getStatusListener()?.onCourseStatusChanged(true)
                    } else if (expectedCount - 1 == totalCount){
                        courseStatusCallback.onStatusReceived(true)
                    }else {
                        courseStatusCallback.onStatusReceived(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Reads nuggets/courses/<key>/details, merges the result into lmsUserFeed and reports it
         * once; a non-string key returns without a read or a callback.
         */
        fun fetchCourseDetails(
            context: Context,
            lmsUserFeed: HashMap<String, Any?>,
            completedCourse: Boolean,
            lmsDataListener: LMSCourseListView.LMSDataListener,
            isFirst: Boolean = false
        ) {
            if (lmsUserFeed.get("key") is String) {
                val lmsId = lmsUserFeed.get("key") as String
                val organization = DataUtils.getOrganization(context)
                val detailsRef: DatabaseReference =
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("nuggets")
                        .child("courses")
                        .child(lmsId)
                        .child("details")

                detailsRef.keepSynced(true)

                detailsRef.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val courseDataMap = dataSnapshot.value
                        // Missing or non-map details give no callback and leave the listener
                        // attached, so a later write to details can still complete the delivery.
                        if (courseDataMap == null || courseDataMap !is HashMap<*, *>) {
                            return
                        }

                        // putAll lets details overwrite feed fields of the same name; a createdAt
                        // in details replaces the feed's createdAt, while key and feedCreatedAt
                        // survive unless details also contain them.
                        lmsUserFeed.putAll(courseDataMap as HashMap<String, Any?>)

                        // isFirst true, passed by onChildChanged, reports an update; the default
                        // false reports a new course together with its completed flag.
                        if (!isFirst) {
                            lmsDataListener.onLMSDataReceived(lmsUserFeed as HashMap<String, Any>, completedCourse)
                        } else {
                            lmsDataListener.onLMSDataChanged(lmsUserFeed as HashMap<String, Any>)
                        }

                        // Removed only after a successful delivery, which makes this a single
                        // read.
                        detailsRef.removeEventListener(this)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        if (lmsDataListener != null) {
                            lmsDataListener.onLMSDataFailed()
                        }
                    }
                })
            }
        }


        /**
         * Performs the same detail merge as fetchCourseDetails, but also reports to a
         * once-listener. When the details node holds no map, it calls
         * BlockingNuggetFbHelper.removeConsumedBlockingNuggets for this id.
         */
        fun fetchUnconsumedCourse(
            context: Context,
            lmsUserFeed: HashMap<String, Any?>,
            completedCourse: Boolean,
            lmsDataListener: LMSCourseListView.LMSDataListener?,
            isFirstCounter: Boolean,
            feedDataReceivedListener: LMSCourseListView.LMSDataOnceListener?
        ) {
            // A null or empty key skips everything and makes no callback.
            if (!CardDataAccessor.getString(lmsUserFeed, "key").isNullOrEmpty()) {
                val lmsId: String = CardDataAccessor.getString(lmsUserFeed, "key")!!
                val organization = DataUtils.getOrganization(context)
                val detailsRef =
                    DatabaseProvider.getRootReference(context)
                        .child("clientOrganizations")
                        .child(organization)
                        .child("nuggets")
                        .child("courses")
                        .child(lmsId)
                        .child("details")
                LogInstrumentation.d("UnconsumedID","${lmsId}")

                detailsRef.keepSynced(true)

                // This listener is not removed, so every later change to the details node merges
                // into the same lmsUserFeed map and repeats the callbacks.
                detailsRef.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val courseDataMap = dataSnapshot.value
                        // Missing or non-map details notify only the once-listener, not
                        // lmsDataListener.
                        if (courseDataMap == null || courseDataMap !is HashMap<*, *>) {
                            feedDataReceivedListener?.onLMSDataFailed()
                            BlockingNuggetFbHelper.removeConsumedBlockingNuggets(context, lmsId)
                            return
                        }

                        lmsUserFeed.putAll(courseDataMap as HashMap<String, Any?>)

                        if (!isFirstCounter) {
                            lmsDataListener?.onLMSDataReceived(lmsUserFeed as HashMap<String, Any>, completedCourse)
                        } else {
                            lmsDataListener?.onLMSDataChanged(lmsUserFeed as HashMap<String, Any>)
                        }
                        feedDataReceivedListener?.onLMSDataReceived(lmsUserFeed as HashMap<String, Any>)
                    }

                    // Cancellation reaches lmsDataListener only; when called from loadUserCourses
                    // that listener is null, so the once-listener hears nothing.
                    override fun onCancelled(databaseError: DatabaseError) {
                        if (lmsDataListener != null) {
                            lmsDataListener.onLMSDataFailed()
                        }
                    }
                })
            }
        }


        /**
         * Streams the entries of the active or completed feed with the highest createdAt, up to
         * limit. An empty-check listener reports failure once, and a child listener turns each
         * added, changed or removed entry into listener calls. Details are fetched for added and
         * changed entries only.
         */
        fun loadCourseFeed(
            context: Context,
            completedCourse: Boolean,
            limit: Int,
            lmsDataListener: LMSCourseListView.LMSDataListener
        ) {
            if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                val organization = DataUtils.getOrganization(context)

                // limitToLast(limit) keeps the qualifying entries with the highest createdAt at or
                // above 1000000000.0. For example, limit 10 with 25 qualifying entries delivers
                // the 10 with the highest createdAt.
                coursesQuery = if (completedCourse) {
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("completedFeed")
                        .child(Helper.getUserUid(context))
                        .child("courses")
                        .orderByChild("createdAt") // Use "createdAt" for ordering
                        .startAt(1000000000.0)
                        .limitToLast(limit)
                } else {
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                        .child("clientOrganizations")
                        .child(organization)
                        .child("userFeed")
                        .child(Helper.getUserUid(context))
                        .child("courses")
                        .orderByChild("createdAt") // Use "createdAt" for ordering
                        .startAt(1000000000.0)
                        .limitToLast(limit)
                }

                coursesQuery?.keepSynced(true)

                // Removed in its first callback. A null snapshot means no entry passed the query
                // and is reported through onLMSDataFailed; a non-empty result makes no call here,
                // because the child listener delivers the entries.
                val emptyCheckListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (coursesQuery != null) {
                            coursesQuery?.removeEventListener(this)
                        }
                        if (dataSnapshot.value == null) {
                            lmsDataListener.onLMSDataFailed()
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                }
                coursesQuery?.addValueEventListener(emptyCheckListener)

                childListener = object : ChildEventListener {
                    // Fires once for each entry already in the query when the listener is
                    // attached, and again for each entry that later enters the window.
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        if (snapshot.value != null && snapshot.value is HashMap<*, *>) {
                            LogInstrumentation.d("lmsDataUser", "" + snapshot.value)
                            val mapData = snapshot.value as HashMap<String, Any?>
                            mapData["key"] = snapshot.key as String
                            if (mapData.containsKey("createdAt") && mapData["createdAt"] is Long) {
                                mapData["feedCreatedAt"] = mapData["createdAt"] as Long
                            }
                            fetchCourseDetails(context, mapData, completedCourse, lmsDataListener)
                        }
                    }

                    // Changed entries are re-enriched with isFirst true, so the caller receives
                    // onLMSDataChanged rather than a second onLMSDataReceived.
                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                        if (snapshot.value != null && snapshot.value is HashMap<*, *>) {
                            val mapData = snapshot.value as HashMap<String, Any?>
                            mapData["key"] = snapshot.key as String
                            if (mapData.containsKey("createdAt") && mapData["createdAt"] is Long) {
                                mapData["feedCreatedAt"] = mapData["createdAt"] as Long
                            }
                            fetchCourseDetails(context, mapData, completedCourse, lmsDataListener, true)
                        }
                    }

                    // Reordering within the window is ignored.
                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

                    // Removed entries are reported from the feed snapshot alone, without reading
                    // details, so the map carries only feed fields plus key and feedCreatedAt. An
                    // entry pushed out of the limited window is also reported here.
                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        if (snapshot.value != null && snapshot.value is HashMap<*, *>) {
                            val mapData = snapshot.value as HashMap<String, Any?>
                            mapData["key"] = snapshot.key as String
                            if (mapData.containsKey("createdAt") && mapData["createdAt"] is Long) {
                                mapData["feedCreatedAt"] = mapData["createdAt"] as Long
                            }
                            lmsDataListener.onLMSDataDeleted(mapData as HashMap<String, Any>)
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        lmsDataListener.onLMSDataFailed()
                    }
                }

                if (childListener != null) {
                    coursesQuery?.addChildEventListener(childListener as ChildEventListener)
                }

            } else {
                lmsDataListener.onLMSDataFailed()
            }
        }

        /**
         * True only when both keys are present. feedCreatedAt exists only when createdAt came back
         * as a Long, and classificationType must come from the feed entry or its details.
         */
        private fun hasFeedKeys(mapData: Map<String, Any?>): Boolean {
            return mapData.containsKey("classificationType")
                    && mapData.containsKey("feedCreatedAt")
        }



        /**
         * Sets isReceived to true on the user's active feed entry for lmsId through
         * updateChildren, leaving other fields alone; unauthenticated calls do nothing. No
         * completion listener is attached, so a failed write is not reported.
         */
        fun markCourseReceived(context: Context, lmsId: String) {
            if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                val organization = DataUtils.getOrganization(context)
                if (organization != null && Helper.isAuthenticated(context)) {
                    val userFeed: DatabaseReference =
                            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                                    .child("clientOrganizations")
                                    .child(organization)
                                    .child("userFeed")
                                    .child(Helper.getUserUid(context))
                                    .child("courses")
                                    .child(lmsId)

                    userFeed.updateChildren(
                            mapOf(
                                    "isReceived" to true
                            )
                    )
                }
            }
        }

    }



}
