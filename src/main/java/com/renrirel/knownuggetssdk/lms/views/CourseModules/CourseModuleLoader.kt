/*
 * Loads a course's module payload from Firebase Realtime Database, then the current user's
 * progress for it, and passes both to a LessonDataCallback. fetchModule attaches a PayloadListener
 * to the payload node. That listener detaches itself on its first value and, if the value is a
 * map, hands it to loadProgress. loadProgress builds a per-user progress path and attaches a
 * ProgressListener, which reports the modules map with the progress map, or with null. When the
 * context is a LifecycleOwner, progress keeps updating, and the shared progressListeners map holds
 * one live listener per screen until it is destroyed.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseModules

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.lms.views.CourseModules.LMSCourseModulesListView.LessonDataCallback
import com.renrirel.knownuggetssdk.utils.DataUtils
import java.util.WeakHashMap

/**
 * Has no instance members; all behaviour sits in the companion object.
 */
abstract class CourseModuleLoader {

    companion object {

        // The progress listener of each screen: one at a time, removed when the screen is destroyed.
        private val progressListeners = WeakHashMap<LifecycleOwner, Pair<DatabaseReference, ValueEventListener>>()

        /**
         * Reads courses/<courseId>/payload/<payloadKey> under the organization's node. It returns
         * without calling the callback when payloadKey or courseId is null.
         */
        fun fetchModule(
            context: Context,
            payloadKey: String?,
            courseId: String?,
            parentId: String?,
            lessonId: String?,
            callback: LessonDataCallback?
        ) {

            if (payloadKey == null || courseId == null) {
                return
            }

            val organization = DataUtils.getOrganization(context)
            val firebaseDatabase =
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
            val fetchModulesRef = firebaseDatabase.reference
                .child("clientOrganizations").child(organization)
                .child("nuggets").child("courses").child(courseId)
                .child("payload").child(payloadKey)

            // keepSynced(true) keeps this node mirrored in the local cache, so reads can be
            // answered without a fresh round trip.
            fetchModulesRef.keepSynced(true)
            // A full value listener is used, but PayloadListener removes itself on its first data
            // change, so only one payload snapshot reaches loadProgress.
            fetchModulesRef.addValueEventListener(
                PayloadListener(
                    fetchModulesRef,
                    context,
                    courseId,
                    parentId,
                    lessonId,
                    callback
                )
            )
        }

        /**
         * Carries fetchModule's arguments so onDataChange can forward them to loadProgress.
         */
        private class PayloadListener(
            val ref: DatabaseReference?,
            val context: Context,
            val courseId: String,
            val parentId: String?,
            val lessonId: String?,
            val callback: LessonDataCallback?
        ) : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                callback?.onError()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // Detaching first stops later payload edits from starting another progress load
                // and another progress listener.
                ref?.removeEventListener(this)
                // The map check also rejects null, and any primitive or list value; all of these
                // end in onNoData instead of a progress lookup.
                if (snapshot.value == null || snapshot.value !is HashMap<*, *>) {
                    callback?.onNoData()
                    return
                }
                loadProgress(
                    context,
                    courseId,
                    parentId,
                    lessonId,
                    snapshot.value as HashMap<String, Any>,
                    callback
                )
            }
        }

        /**
         * Every callback carries the modules map; progress is optional and is null whenever it is
         * missing or not a map.
         */
        private class ProgressListener(
            val callback: LessonDataCallback?,
            val modulesMap: HashMap<String, Any>
        ) : ValueEventListener {
            /**
             * A cancelled progress read still delivers the modules, just with null progress,
             * rather than reporting an error.
             */
            override fun onCancelled(error: DatabaseError) {
                callback?.onDataLoaded(modulesMap, null)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                callback?.onDataLoaded(
                    modulesMap,
                    if (snapshot.value is HashMap<*, *>) snapshot.value as HashMap<String, Any> else null
                )
            }
        }

        fun loadProgress(
            context: Context,
            courseId: String?,
            parentId: String?,
            lessonId: String?,
            modulesMap: HashMap<String, Any>,
            callback: LessonDataCallback?
        ) {

            // Reports onError when Helper.isAuthenticated is false or Helper.getUser returns null,
            // because the progress path needs the user's uid.
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) {
                callback?.onError()
                return
            }

            val organization = DataUtils.getOrganization(context)
            // An empty or null courseId returns here without any callback.
            if (courseId == null || courseId.isEmpty()) return

            // Example: parentId "p1", lessonId "l2", courseId "c3" gives "p1/l2/c3". With no
            // parentId it gives "c3/l2". child() treats the slashes as nested nodes.
            var progressPath = if (parentId != null && parentId.isNotEmpty()) {
                "$parentId/$lessonId/$courseId"
            } else {
                "$courseId/$lessonId"
            }

            val firebaseDatabase =
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
            val ref =
                firebaseDatabase.reference.child("clientOrganizations").child(organization)
                    .child(
                        "progressLMS"
                    ).child(Helper.getUserUid(context))
                    .child(progressPath)
            ref.keepSynced(true)
            // While the screen lives, each progress change calls onDataLoaded again with the
            // modules map; the screen's earlier listener is replaced, and the last one is removed
            // when the screen is destroyed. Without a screen it fires once.
            val listener = ProgressListener(
                callback,
                modulesMap
            )
            // Only contexts that implement LifecycleOwner, such as a ComponentActivity, get live
            // updates and cleanup.
            val owner = context as? LifecycleOwner
            if (owner == null) {
                // Without a lifecycle there is nothing to detach the listener later, so progress
                // is read once.
                ref.addListenerForSingleValueEvent(listener)
                return
            }
            ref.addValueEventListener(listener)
            // put returns the pair this owner registered before, if there was one.
            val previous = progressListeners.put(owner, Pair(ref, listener))
            if (previous != null) {
                // Detaching the old listener keeps exactly one live progress listener per owner.
                previous.first.removeEventListener(previous.second)
            } else {
                // The destroy observer is added only on the owner's first registration, because
                // later calls reuse the same map entry.
                owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        // Removing the entry and detaching its listener ends updates; the weak
                        // keys also let a collected owner drop out of the map.
                        progressListeners.remove(owner)?.let { it.first.removeEventListener(it.second) }
                    }
                })
            }
        }
    }
}
