/*
 * Attaches realtime database value listeners to two per-user count nodes and passes each new value
 * to a caller's callback. One node holds the user's unconsumed courses and the other the user's
 * general unconsumed feed. The course listener and its reference are stored in the SDK's
 * CourseFeedCache, and the feed pair is stored in this object's private fields. Each observe call
 * attaches only when its pair is incomplete, so the matching detach or remove call must run before
 * a new callback can take effect.
 */
package app.coursecount

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedCache
import com.renrirel.knownuggetssdk.utils.DataUtils
import database.DatabaseProvider

/**
 * A singleton, so the feed listener state is shared by every caller in the process.
 */
object CourseCountCache {
    /**
     * Set together with userFeedRef in observeUserFeedCount and cleared together in
     * removeUserFeedListener; both being non-null marks the feed listener as attached.
     */
    private var userFeedListener: ValueEventListener? = null
    private var userFeedRef: DatabaseReference? = null

    /**
     * Removes the course listener and nulls both cache entries so the next observeLmsCourseCount
     * builds a fresh pair; if only one entry is set, nothing happens.
     */
    fun detachLmsListener() {
        // Utilise le cache fourni par le SDK
        val completedListener = CourseFeedCache.completedListener
        val feedRef = CourseFeedCache.feedRef
        if (completedListener != null && feedRef != null) {
            feedRef.removeEventListener(completedListener)
            CourseFeedCache.feedRef = null
            CourseFeedCache.completedListener = null
        }
    }

    /**
     * Listener for LMS course count.
     */
    fun observeLmsCourseCount(context: Context, lmsCourseCountCallBack: KnowNuggetsSDK.LMSCourseCountCallBack) {
        // A signed-out user gets a count of 0 and no listener is attached.
        if (!Helper.isAuthenticated(context)) {
            lmsCourseCountCallBack.onCourseCountChanged(0)
            return
        }
        val organization = DataUtils.getOrganization(context)

        // Vérifie si les références sont nulles ou si la référence n'est pas en écoute
        if (CourseFeedCache.feedRef == null || CourseFeedCache.completedListener == null) {
            // Both items are rebuilt when either is null. When both are already set the call does
            // nothing, so the callback given here is ignored and the earlier one keeps receiving
            // counts. Path:
            // clientOrganizations/{organization}/userCounts/{uid}/courses/notConsumed.
            CourseFeedCache.feedRef = DatabaseProvider.getRootReference(context)
                .child("clientOrganizations")
                .child(organization)
                .child("userCounts")
                .child(Helper.getUserUid(context))
                .child("courses")
                .child("notConsumed")
            // Keeps this node synced in the local cache even while no listener reads it.
            CourseFeedCache.feedRef?.keepSynced(true)

            CourseFeedCache.completedListener = object : ValueEventListener {
                // Errors are ignored, so the callback receives no value when the read is
                // cancelled.
                override fun onCancelled(databaseError: DatabaseError) {}

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Any value that is not a Long, including null for a missing node, is reported
                    // as 0; a stored 3 reports 3, while a stored string "3" reports 0.
                    if (dataSnapshot.value is Long) {
                        val value = dataSnapshot.value as Long
                        lmsCourseCountCallBack.onCourseCountChanged(value)
                    } else {
                        lmsCourseCountCallBack.onCourseCountChanged(0L)
                    }
                }
            }

            if (CourseFeedCache.completedListener != null) {
                CourseFeedCache.feedRef?.addValueEventListener((CourseFeedCache.completedListener as ValueEventListener?)!!)
            }
        }
    }

    /**
     * Listener for user feed count.
     */
    fun observeUserFeedCount(context: Context, lmsCourseCountCallBack: KnowNuggetsSDK.UserFeedCountListener) {
        // Unlike the course count, there is no authentication check here; the user id is read
        // directly.
        val organization = DataUtils.getOrganization(context)
        if (userFeedRef == null || userFeedListener == null) {
            // Uses the database of the SDK's own app instance, not DatabaseProvider; path
            // clientOrganizations/{organization}/userCounts/{uid}/general/notConsumed.
            userFeedRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference.child("clientOrganizations")
                .child(organization)
                .child("userCounts")
                .child(Helper.getUserUid(context))
                .child("general")
                .child("notConsumed")
            userFeedRef?.keepSynced(true)


            userFeedListener = object : ValueEventListener {
                // On cancellation the count is reported as 0, unlike the course listener, which
                // stays silent.
                override fun onCancelled(databaseError: DatabaseError) {
                    lmsCourseCountCallBack.onUserFeedCountChanged(0)
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value is Long) {
                        val value = dataSnapshot.value as Long?
                        lmsCourseCountCallBack.onUserFeedCountChanged(value!!)
                    } else {
                        lmsCourseCountCallBack.onUserFeedCountChanged(0L)
                    }
                }
            }
            // The listener is registered only here, so later calls leave the first callback in
            // place until removeUserFeedListener runs.
            userFeedRef?.addValueEventListener(userFeedListener!!)
        }
    }

    /**
     * Clears both fields so the next observeUserFeedCount builds and attaches a new pair.
     */
    fun removeUserFeedListener() {
        if (userFeedListener != null && userFeedRef != null) {
            userFeedRef!!.removeEventListener(userFeedListener!!)
            userFeedRef = null
            userFeedListener = null
        }
    }
}
