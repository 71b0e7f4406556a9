/*
 * Reads and writes a user's onboarding data in Firebase Realtime Database under
 * clientOrganizations/<organization>. Progress lives at progressOB/<nugget id>/<user uid>.
 * saveProgress, updateLanguage and updateStatus each patch that node with updateChildren, and
 * fetchProgress reads it; nugget details, payloads and alias lookups sit under nuggets and
 * onboardingAlias. Reads go to the listener classes nested here, which turn snapshots into calls
 * on OnboardingManager's listener interfaces. Database handles are created on first use and then
 * reused, so any public method may be called first.
 */
package com.renrirel.knownuggetssdk.onboarding

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Debouncer
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetId
import com.renrirel.knownuggetssdk.utils.DataUtils

class OnboardingRepository {

    /**
     * Details, alias and progress reads are all attached through this one instance; the payload
     * read does not use it.
     */
    private val valueListenerHelper = Debouncer()

    private val detailsKey = "details"
    private val payloadKey = "payload"
    private val patternKey = "pattern"
    private val typeKey = "type"
    /**
     * Key for the server-side timestamp written by saveProgress; ProgressFetchListener does not
     * pass it on.
     */
    private val statusCodeKey = "st"
    /**
     * Key for the device clock time stored as a string, the value handed back by onProgressUpdated
     * and onProgressFetched.
     */
    private val dateKey = "dt"
    private val languageKey = "lang"
    private val statusKey = "status"

    /**
     * Filled on first use by getOrInitCourseDatabase; used for progress, alias lookups and nuggets
     * whose type is "courses".
     */
    lateinit var firebaseCourseDataBase: FirebaseDatabase
    /**
     * Filled on first use by getOrInitNuggetDatabase; used for payloads and for nuggets of any
     * type other than "courses".
     */
    lateinit var firebaseNuggetDataBase: FirebaseDatabase

    private fun getOrInitCourseDatabase(context: Context): FirebaseDatabase {
        // isInitialized checks the lateinit field, so the instance is looked up only once per
        // repository.
        if (!this::firebaseCourseDataBase.isInitialized)
            firebaseCourseDataBase =
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
        return firebaseCourseDataBase
    }

    private fun getOrInitNuggetDatabase(context: Context): FirebaseDatabase {
        if (!this::firebaseNuggetDataBase.isInitialized)
            firebaseNuggetDataBase =
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
        return firebaseNuggetDataBase
    }


    /**
     * Only the exact string "courses" picks the course database; for example, "lesson" or an empty
     * string goes to the nugget database.
     */
    private fun selectDatabase(context: Context, type: String): FirebaseDatabase {
        return if (type == "courses") getOrInitCourseDatabase(context) else getOrInitNuggetDatabase(
            context
        )
    }

    fun fetchProgress(
        nuggetID: String,
        context: Context,
        onBoardingListener: OnboardingManager.OnboardingListener
    ) {

        // Same path as updateLanguage, saveProgress and updateStatus, so this read sees the fields
        // that all three write.
        val progressReference = getOrInitCourseDatabase(context).reference
            .child("clientOrganizations")
            .child(DataUtils.getOrganization(context))
            .child("progressOB").child(nuggetID)
            .child(Helper.getUserUid(context))

        valueListenerHelper.attachDebouncedListener(
            progressReference,
            ProgressFetchListener(onBoardingListener, this)
        )
    }

    fun updateLanguage(nuggetID: String, context: Context, language: String?) {

        val progressReference = getOrInitCourseDatabase(context).reference
            .child("clientOrganizations").child(DataUtils.getOrganization(context))
            .child("progressOB").child(nuggetID)
            .child(Helper.getUserUid(context))

        val progressUpdate =
            hashMapOf<String, String>(
                languageKey to (language ?: "")
            )

        // Only lang is merged, so pattern, dates and status stay as they were; a null language is
        // stored as an empty string, and no callback reports the outcome.
        progressReference.updateChildren(progressUpdate as Map<String, Any>)
            .addOnSuccessListener {
            }


    }

    fun fetchNugget(
        nuggetID: NuggetId,
        context: Context,
        onBoardingListener: OnboardingManager.OnboardingListener
    ) {

        // type and nuggetID must both be non-null or !! throws before any listener is attached;
        // type picks both the database and a path segment.
        val nuggetReference = selectDatabase(context, nuggetID.type!!).reference
            .child("clientOrganizations")
            .child(DataUtils.getOrganization(context)).child("nuggets")
            .child(nuggetID.type!!)
            .child(nuggetID.nuggetID!!).child(detailsKey)


        valueListenerHelper.attachDebouncedListener(
            nuggetReference,
            NuggetFetchListener(onBoardingListener, nuggetID)
        )
    }

    /**
     * Only the listed fields are merged into the progress node, so a status written earlier by
     * updateStatus is kept on each save.
     */
    fun saveProgress(
        nuggetID: NuggetId,
        context: Context,
        pattern: String,
        language: String?,
        onBoardingListener: OnboardingManager.OnboardingListener
    ) {
        // Throws if nuggetID.nuggetID is null, before anything is written.
        val progressReference = getOrInitCourseDatabase(context).reference
            .child("clientOrganizations")
            .child(DataUtils.getOrganization(context))
            .child("progressOB").child(nuggetID.nuggetID!!)
            .child(Helper.getUserUid(context))

        val progressUpdate =
            hashMapOf<String, Any?>(
                patternKey to pattern,
                typeKey to nuggetID.type,
                statusCodeKey to ServerValue.TIMESTAMP,
                dateKey to System.currentTimeMillis().toString(),
                languageKey to (language ?: "")
            )

        progressReference.updateChildren(progressUpdate as Map<String, Any>)
            .addOnSuccessListener {
                // Reads back the same dt string that was written, so the caller gets the device
                // time of this save.
                onBoardingListener.onProgressUpdated(date = progressUpdate[dateKey] as String)
            }
            .addOnFailureListener {
                // A failed write is reported through the fetch-failure callback, the same one used
                // for failed reads.
                onBoardingListener.onNuggetFetchFailure()
            }

    }

    fun fetchNuggetPayload(
        nuggetID: NuggetId,
        language: String,
        context: Context,
        onBoardingListener: OnboardingManager.OnboardingPayloadListener
    ) {

        // Unlike fetchNugget, this always uses the nugget database whatever the type, and reads
        // one language under payload/<language>.
        val nuggetReference = getOrInitNuggetDatabase(context).reference
            .child("clientOrganizations")
            .child(DataUtils.getOrganization(context)).child("nuggets")
            .child(nuggetID.type!!)
            .child(nuggetID.nuggetID!!).child(payloadKey)
            .child(language)

        // Single-value read: the listener fires once with the current data and is not kept
        // attached.
        nuggetReference.addListenerForSingleValueEvent(
            NuggetPayloadFetchListener(onBoardingListener)
        )

    }

    fun fetchNuggetIdByAlias(
        aliasId: String,
        context: Context,
        onBoardingListener: OnboardingManager.OnboardingListener
    ) {

        // The alias node is mapped straight to NuggetId, so it must hold NuggetId's fields.
        val nuggetIdReference = getOrInitCourseDatabase(context).reference
            .child("clientOrganizations")
            .child(DataUtils.getOrganization(context))
            .child("onboardingAlias").child(aliasId)

        valueListenerHelper.attachDebouncedListener(
            nuggetIdReference,
            NuggetIdFetchListener(onBoardingListener)
        )

    }

    fun updateStatus(
        nuggetID: String,
        context: Context,
        status: String
    ) {

        val progressReference = getOrInitCourseDatabase(context).reference
            .child("clientOrganizations").child(DataUtils.getOrganization(context))
            .child("progressOB").child(nuggetID)
            .child(Helper.getUserUid(context))

        val statusMap =
            hashMapOf<String, String>(
                statusKey to status
            )

        // Merges only status, leaving pattern, dates and language in place; no callback reports
        // success or failure.
        progressReference.updateChildren(statusMap as Map<String, Any>)
            .addOnSuccessListener {
            }

    }

    /**
     * Maps the details node to a Nugget. A missing node and a snapshot that does not map to Nugget
     * both report onNuggetFetchFailure.
     */
    class NuggetFetchListener(
        private val listener: OnboardingManager.OnboardingListener,
        private val nuggetId: NuggetId
    ) : Debouncer.DebouncedValueListener {
        override fun onCancelled(error: DatabaseError) {
            listener.onNuggetFetchFailure()
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.value != null) {
                val data = snapshot.getValue(Nugget::class.java)
                if (data != null) {
                    // The id is a path segment above details, not a value read from it, so it is
                    // copied from the requested NuggetId.
                    data.key = nuggetId.nuggetID
                    listener.onNuggetFetched(data)
                } else {
                    listener.onNuggetFetchFailure()
                }
            } else {
                listener.onNuggetFetchFailure()
            }
        }
    }


    class NuggetIdFetchListener(
        private val listener: OnboardingManager.OnboardingListener
    ) : Debouncer.DebouncedValueListener {
        override fun onCancelled(error: DatabaseError) {
            listener.onNuggetFetchFailure()
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.value != null) {
                val nuggetId = snapshot.getValue(NuggetId::class.java)
                if (nuggetId != null) {
                    listener.onNuggetIdFetched(nuggetId)
                } else {
                    listener.onNuggetFetchFailure()
                }
            } else {
                listener.onNuggetFetchFailure()
            }
        }
    }

    /**
     * A cancelled read and a missing node both yield four nulls instead of a failure callback, so
     * the caller cannot tell the two cases apart.
     */
    class ProgressFetchListener(
        private val listener: OnboardingManager.OnboardingListener,
        private val repository: OnboardingRepository
    ) : Debouncer.DebouncedValueListener {
        override fun onCancelled(error: DatabaseError) {
            listener.onProgressFetched(null, null, null, null)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            // The node is read as a flat map in which missing keys give null; for example, a node
            // that was saved but never given a status yields a null fourth argument. The type and
            // st fields are not passed on.
            if (snapshot.value != null) {
                (snapshot.value as HashMap<String, String?>).let { map ->
                    listener.onProgressFetched(
                        map[repository.patternKey],
                        map[repository.dateKey],
                        map[repository.languageKey],
                        map[repository.statusKey]
                    )
                }
            } else {
                listener.onProgressFetched(null, null, null, null)
            }
        }
    }

    /**
     * A plain ValueEventListener rather than a debounced one, matching the single-value read in
     * fetchNuggetPayload.
     */
    class NuggetPayloadFetchListener(
        private val listener: OnboardingManager.OnboardingPayloadListener
    ) : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            listener.onNuggetFetchFailure()
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            // Hands the raw map to the caller without mapping it to a model class.
            if (snapshot.value != null) {
                (snapshot.value as HashMap<*, *>).let { map ->
                    listener.onNuggetPayloadSuccess(map)
                }
            } else {
                listener.onNuggetFetchFailure()
            }
        }
    }


}
