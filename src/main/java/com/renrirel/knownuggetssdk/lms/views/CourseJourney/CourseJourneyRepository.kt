/*
 * Reads a user's course progress and a course's details from the Firebase Realtime Database under
 * the current organization, and passes the results to callbacks from LMSCourseJourneyListView.
 * fetchProgress reads clientOrganizations/<org>/progressLMS/<user uid>/<course key>. It listens
 * continuously while a LifecycleOwner context lives, and reads only once otherwise.
 * fetchCourseDetails reads the course's details node once and merges it into the caller's metadata
 * map. Both calls keep their node synced, and the two private listener classes turn snapshots into
 * callback calls.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseJourney

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.HashMap

abstract class CourseJourneyRepository {
    companion object {
        fun fetchProgress(
            context: Context,
            courseKey: String?,
            dataCallback: LMSCourseJourneyListView.LmsDataCallback
        ) {
            val orgKey = DataUtils.getOrganization(context)
            // When Helper.getUser gives null, onFailure is called and nothing is read from the
            // database.
            Helper.getUser(context) ?: let {
                dataCallback.onFailure()
                return
            }

            // A null or empty course key returns without calling either callback, so the caller
            // never gets an answer.
            if (courseKey?.isNotEmpty() == true) {
                val reference = FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance().getAppInstance(context)
                )
                    .reference
                    .child("clientOrganizations")
                    .child(orgKey)
                    .child("progressLMS")
                    .child(Helper.getUserUid(context))
                    .child(courseKey)
                reference.keepSynced(true)
                // Kept while the screen lives and removed when it is destroyed; without a screen
                // it fires once.
                val listener = ProgressListener(dataCallback)
                val owner = context as? LifecycleOwner
                if (owner == null) {
                    reference.addListenerForSingleValueEvent(listener)
                } else {
                    reference.addValueEventListener(listener)
                    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            reference.removeEventListener(listener)
                        }
                    })
                }
            }
        }

        fun fetchCourseDetails(
            context: Context,
            courseMetaData: HashMap<String, Any?>,
            listener: LMSCourseJourneyListView.JourneyDataCallback
        ) {
            // A missing or non-String key returns at once, with no callback of any kind.
            if (courseMetaData["key"] !is String) {
                return
            }
            val courseKey = courseMetaData["key"] as String

            val orgKey = DataUtils.getOrganization(context)
            val reference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(context)
            )
                .reference
                .child("clientOrganizations")
                .child(orgKey)
                .child("nuggets")
                .child("courses")
                .child(courseKey)
                .child("details")
            reference.keepSynced(true)
            reference.addListenerForSingleValueEvent(CourseDetailsListener(courseMetaData, listener))
        }

        private class ProgressListener(val listener: LMSCourseJourneyListView.LmsDataCallback) :
            ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                listener.onFailure()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                val courseMetadata = snapshot.value

                // A value that is not a map, including an absent node, is reported as success with
                // null rather than as a failure.
                listener.onSuccess(if (courseMetadata is HashMap<*, *>) {
                    courseMetadata as HashMap<String, Any?>?
                } else null)
            }
        }

        private class CourseDetailsListener(
            private val courseMetaData: HashMap<String, Any?>,
            private val listener: LMSCourseJourneyListView.JourneyDataCallback?
        ) : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                listener?.onFailure()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // Details that are absent or not a map produce no callback at all, neither success
                // nor failure.
                if (snapshot.value != null && snapshot.value is HashMap<*, *>) {
                    val details = snapshot.value as HashMap<String, Any>
                    // putAll changes the caller's map in place, so detail fields overwrite any
                    // metadata entries with the same keys, and that same map instance is passed to
                    // onSuccess.
                    courseMetaData.putAll(details)
                    listener?.onSuccess(courseMetaData)
                }
            }
        }

    }
}
