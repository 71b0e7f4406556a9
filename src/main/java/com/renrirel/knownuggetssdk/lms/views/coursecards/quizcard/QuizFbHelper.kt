/*
 * Reads and writes a user's quiz progress in Firebase Realtime Database, turning listener
 * callbacks into Tasks through TaskCompletionSource. A card's progress sits under
 * clientOrganizations/organization/progressQuizLMS/uid/courseId/lessonId/cardProgress/cardId.
 * Responses go under res/index, the attempt count under attempted, the score text under s and the
 * shuffle order under map. Calls are skipped for an unauthenticated user, and progress calls also
 * need non-empty course, lesson and card IDs.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards.quizcard

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

abstract class QuizFbHelper {

    companion object {

        /**
         * Reads config/webview_quiz_url_v2 once. The task gets the string, null when the node is
         * empty, or the database error. keepSynced keeps that node cached on the device.
         */
        fun fetchQuizUrl(context: Context?): Task<String?> {
            val taskCompletionSource = TaskCompletionSource<String?>()

            val ref = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(context)
            ).reference
                .child("config")
                .child("webview_quiz_url_v2")

            ref.keepSynced(true)
            val configUrlListener = ConfigUrlListener(taskCompletionSource)
            ref.addListenerForSingleValueEvent(configUrlListener)

            return taskCompletionSource.task
        }

        /**
         * The returned task stays pending when the user is not authenticated or an ID is null or
         * empty, so continuations on it never run. courseId may be a slash-separated path, as
         * QuizCard passes, which child() expands into nested nodes.
         */
        fun fetchProgress(
            context: Context?,
            courseId: String?,
            lessonId: String?,
            cardId: String?
        ): Task<HashMap<*, *>?> {
            val organization = DataUtils.getOrganization(context)

            val taskCompletionSource = TaskCompletionSource<HashMap<*, *>?>()
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) {
                return taskCompletionSource.task
            }

            if (lessonId != null && courseId != null && cardId != null
                && (lessonId.isNotEmpty()) && (courseId.isNotEmpty())
                && (cardId.isNotEmpty())
            ) {
                val dbRef = FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance().getAppInstance(context)
                )
                    .reference
                    .child("clientOrganizations")
                    .child(organization)
                    .child("progressQuizLMS")
                    .child(Helper.getUserUid(context))
                    .child(courseId)
                    .child(lessonId)
                    .child("cardProgress")
                    .child(cardId)

                dbRef.keepSynced(true)
                val valueEventListener =
                    ProgressDataListener(dbRef, taskCompletionSource)
                // A persistent listener removed on its first callback acts as a one-time read. No
                // data at the node fails the task.
                dbRef.addValueEventListener(valueEventListener)
            }

            return taskCompletionSource.task
        }

        /**
         * Writes {c: server timestamp, r: res} to res/index, replacing any earlier response for
         * that index. Nothing is written when the user is not authenticated or an ID is missing.
         */
        fun saveResponse(
            context: Context?, courseId: String?,
            lessonId: String?, cardId: String?, index: Int, res: Any?
        ) {
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) {
                return
            }

            val organization = DataUtils.getOrganization(context)

            val resMap = HashMap<String?, Any?>()
            resMap["c"] = ServerValue.TIMESTAMP
            resMap["r"] = res

            if (lessonId != null && courseId != null && cardId != null
                && (lessonId.isNotEmpty()) && (courseId.isNotEmpty())
                && (cardId.isNotEmpty())
            ) {
                FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance().getAppInstance(context)
                )
                    .reference
                    .child("clientOrganizations")
                    .child(organization)
                    .child("progressQuizLMS")
                    .child(Helper.getUserUid(context))
                    .child(courseId)
                    .child(lessonId)
                    .child("cardProgress")
                    .child(cardId)
                    .child("res")
                    .child(index.toString()).setValue(resMap)
            }
        }

        /**
         * Writes the shuffle order, when given, and then attempted and s as two separate updates
         * under the card node. It has the same preconditions as saveResponse.
         */
        fun saveAttempt(
            context: Context?, courseId: String?,
            lessonId: String?, cardId: String?,
            attemptedScore: Long, randomMap: QuizRandomOrder?, attemptStatus: String?
        ) {

            LogInstrumentation.d("QuizFbHelper", "setAttemptedCalled")
            if (!Helper.isAuthenticated(context) || Helper.getUser(context) == null) {
                return
            }

            val organization = DataUtils.getOrganization(context)

            if (lessonId != null && courseId != null && cardId != null
                && (lessonId.isNotEmpty()) && (courseId.isNotEmpty())
                && (cardId.isNotEmpty())
            ) {
                val dbref = FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance().getAppInstance(context)
                )
                    .reference
                    .child("clientOrganizations")
                    .child(organization)
                    .child("progressQuizLMS")
                    .child(Helper.getUserUid(context))
                    .child(courseId)
                    .child(lessonId)
                    .child("cardProgress")
                    .child(cardId)

                // attemptStatus is the score text, e.g. "3/5", which QuizCard later splits on "/".
                val attemptedMap = mapOf("attempted" to attemptedScore, "s" to attemptStatus)

                randomMap?.let {
                    dbref.updateChildren(it.toFirebaseMap())
                }
                LogInstrumentation.d(
                    "QuizFbHelper",
                    "attemptedMap $attemptedMap"
                )
                dbref.updateChildren(attemptedMap)
            }
        }

        private class ConfigUrlListener(private val tcs: TaskCompletionSource<String?>) :
            ValueEventListener {
            /**
             * A non-null value is converted to a String by getValue.
             */
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    val url: String? =
                        dataSnapshot.getValue(String::class.java)
                    tcs.setResult(url)
                } else {
                    tcs.setResult(null)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                tcs.setException(databaseError.toException())
            }
        }

        private class ProgressDataListener(
            private val ref: DatabaseReference,
            private val tcs: TaskCompletionSource<HashMap<*, *>?>
        ) : ValueEventListener {
            /**
             * Removes itself first so later changes at the node do not call back.
             */
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ref.removeEventListener(this)
                if (dataSnapshot.value != null) {
                    // The isComplete guards are needed because a TaskCompletionSource throws when
                    // it is completed twice.
                    if (!tcs.task.isComplete) {
                        val map = dataSnapshot.value as HashMap<*, *>
                        tcs.setResult(map)
                    }
                } else {
                    if (!tcs.task.isComplete) {
                        tcs.setException(Exception())
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                if (!tcs.task.isComplete) {
                    tcs.setException(databaseError.toException())
                }
            }
        }
    }
}
