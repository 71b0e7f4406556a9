/*
 * Persists a language choice into the Firebase Realtime Database instance bound to the SDK's app,
 * and both writers run the same guards before writing. The writes are fire-and-forget: no
 * completion listener is attached, so callers get no success or failure signal.
 */
package com.renrirel.knownuggetssdk.lms.views.CourseLanguageSelection

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils

/**
 * Stores the language picked by the user:
 *  - [LanguageSelectionWriter.saveNuggetLanguage]: `lang` key under feed/{uid}/{nuggetId}.
 *  - [LanguageSelectionWriter.saveCourseLanguage]: `lang` key under
 *    clientOrganizations/{org}/{userFeed|completedFeed}/{uid}/courses/{lmsId}.
 * Both do nothing when the user is not authenticated, has no organization or the id is empty.
 */
abstract class LanguageSelectionStore {
    companion object LanguageSelectionWriter {

        fun saveNuggetLanguage(context: Context, langId: String?, nuggetId: String) {
            // The guards run before any database access because the user uid, taken from Helper,
            // is a segment of the write path.
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) return
            val orgKey = DataUtils.getOrganization(context)
            if (orgKey.isNullOrEmpty()) return
            if (nuggetId.isEmpty()) return

            // updateChildren merges only the lang key into the existing nugget node, so sibling
            // fields stay untouched, and a null langId removes the key.
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .reference
                .child("feed")
                .child(Helper.getUserUid(context))
                .child(nuggetId)
                .updateChildren(mapOf("lang" to langId))
        }

        fun saveCourseLanguage(
            context: Context,
            langId: String,
            lmsId: String,
            isCompleted: Boolean
        ) {
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) return
            val orgKey = DataUtils.getOrganization(context)
            if (orgKey.isNullOrEmpty()) return
            if (lmsId.isEmpty()) return

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .reference
                .child("clientOrganizations")
                .child(orgKey)
                .child(if (isCompleted) "completedFeed" else "userFeed")
                .child(Helper.getUserUid(context))
                .child("courses")
                .child(lmsId)
                .updateChildren(mapOf("lang" to langId))
        }
    }
}
