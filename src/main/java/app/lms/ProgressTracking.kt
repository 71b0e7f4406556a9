/*
 * Writes and clears a user's course progress in Firebase Realtime Database under
 * clientOrganizations and the organization key. Each function returns silently before any write
 * when Helper.getUser gives null, then resolves the organization key and builds the path from the
 * user's uid. Card and module consumption store the current time in milliseconds, and a failed
 * quiz stores the string "failed". A reset removes the course's progressLMS subtree and can also
 * clear the quiz subtree and zero the feed's finishedCount. Writes are started without waiting on
 * their result.
 */
package app.lms

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

abstract class ProgressTracking {

    companion object Tracker {

        /*
        Marks a card of the course module as consumed in firebase
         */
        fun markCardConsumed(_context: Context?, courseKey: String?, moduleKey: String?, cardId: String?) {
            Helper.getUser(_context) ?: return
            val clientKey = DataUtils.getOrganization(_context)
            // If any key is null or empty, the write is skipped entirely and nothing is logged.
            if(moduleKey != null && courseKey != null && cardId != null && moduleKey.isNotEmpty() && courseKey.isNotEmpty() && cardId.isNotEmpty()) {
                // Stores System.currentTimeMillis(); marking the same card again overwrites the
                // earlier time.
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(_context)).reference.child("clientOrganizations").child(clientKey).child("progressLMS").child(Helper.getUserUid(_context)).child(courseKey).child(moduleKey).child("cardProgress").child(cardId).child("consumedAt").setValue(System.currentTimeMillis())
                LogInstrumentation.d("progressLMS","consumedAt updated $cardId")
            }


        }

        /*
       Marks the course module consumption completion in firebase
        */
        fun markConsumed(_context: Context?, courseKey: String?, moduleKey: String?, force: Boolean = false) {
            Helper.getUser(_context) ?: return
            val clientKey = DataUtils.getOrganization(_context)
            if(moduleKey != null && courseKey != null && moduleKey.isNotEmpty() && courseKey.isNotEmpty()) {
                // Writes the module-level consumedAt next to cardProgress, separate from the
                // per-card entries.
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(_context)).reference.child("clientOrganizations").child(clientKey).child("progressLMS").child(Helper.getUserUid(_context)).child(courseKey).child(moduleKey).child("consumedAt").setValue(System.currentTimeMillis())
            }
        }

        /*
       Removes the course completion progress in firebase
        */
        fun resetProgress(_context: Context?, detailId: String, courseKey: String?, clearFeed: Boolean = true, resetQuiz: Boolean = false) {
            LogInstrumentation.d("resetProgress","detailId $detailId courseId $courseKey")
            Helper.getUser(_context) ?: return
            val clientKey = DataUtils.getOrganization(_context)
            // Both detailId and a non-empty courseKey are required; detailId keys the feed entry,
            // while courseKey keys the progress trees.
            if(detailId.isEmpty()) return
            if(courseKey == null || courseKey.isEmpty()) return
            if(courseKey.isNotEmpty()) {
                if(clearFeed) {
                    // updateChildren sets only finishedCount to 0 and leaves the other fields of
                    // the feed entry as they are.
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(_context)).reference.child("clientOrganizations").child(clientKey).child("userFeed").child(Helper.getUserUid(_context)).child("courses").child(detailId).updateChildren(mapOf("finishedCount" to 0))
                }
                // Removes the whole course subtree, so every module's consumedAt and every card's
                // progress and quizStatus are cleared together.
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(_context)).reference.child("clientOrganizations").child(clientKey).child("progressLMS").child(Helper.getUserUid(_context)).child(courseKey).removeValue()
                // Quiz progress is cleared only when resetQuiz is true.
                if(resetQuiz) {
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(_context)).reference.child("clientOrganizations").child(clientKey).child("progressQuizLMS").child(Helper.getUserUid(_context)).child(courseKey).removeValue()
                }
            }
        }

        /*
        Marks the quiz of a card of the course module as failed in firebase
         */
        fun markQuizFailed(_context: Context?, courseKey: String?, moduleKey: String?, cardId: String?) {
            Helper.getUser(_context) ?: return
            val clientKey = DataUtils.getOrganization(_context)
            if(moduleKey != null && courseKey != null && cardId != null && moduleKey.isNotEmpty() && courseKey.isNotEmpty() && cardId.isNotEmpty()) {
                // quizStatus sits beside consumedAt in the same card node, so one card can hold
                // both entries.
                FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(_context)).reference.child("clientOrganizations").child(clientKey).child("progressLMS").child(Helper.getUserUid(_context)).child(courseKey).child(moduleKey).child("cardProgress").child(cardId).child("quizStatus").setValue("failed")
                LogInstrumentation.d("progressLMS","quizStatus updated $cardId")
            }


        }
    }

}
