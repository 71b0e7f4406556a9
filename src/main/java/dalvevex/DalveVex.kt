/*
 * Builds content analytics events (created, received, open, card start and end, consumed, survey,
 * quiz answer) and pushes each one as a new child under LMSAnalyticRequests or, for survey and
 * quiz answers, LMSQuizResponseRequests. Every event carries the organization, a server timestamp
 * in "st" and the device clock in "dt", and most also read a language preference keyed by
 * "shareId||contentKey". Course completion does more: it writes a completedFeed entry, removes
 * blocking nuggets and stored progress, attaches a one-shot listener on the userFeed shareId, and
 * schedules a reward toast on the shared timer. All state sits in the companion object, so every
 * caller in the process shares it.
 */
package dalvevex

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.lms.ProgressTracking
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseInternalAnalytics
import com.renrirel.knownuggetssdk.onboarding.OnBoardingTransitionActivity
import com.renrirel.knownuggetssdk.onboarding.OnboardingRepository
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.GamificationNotifier
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Has no instance members; every entry point lives in the companion, so callers reach it as
 * DalveVex.raiseXxx(...) without creating an instance.
 */
abstract class DalveVex {

    /**
     * Companion state such as timer is process-wide and not synchronized, so overlapping course
     * completions on different threads share one timer slot.
     */
    companion object AnalyticsReporter {
        /**
         * Shared by every course completion. Each call to raiseCourseConsumedAnalytics cancels the
         * previous timer first, so when two completions land within one second only the second
         * toast is shown.
         */
        var timer: Timer? = null
        /**
         * Compared with the uid from Helper in raiseCallbackAnalytics; a match is handled like a
         * missing uid, and the event is dropped.
         */
        private var placeholderUid : String = "foo"

        /**
         * Mutates the caller's object in place. orgId, st and dt are stamped before the uid check,
         * so an event that is dropped still comes back stamped.
         */
        fun raiseCallbackAnalytics(context: Context, lmsCourseInternalAnalytics: LMSCourseInternalAnalytics) {
            lmsCourseInternalAnalytics.orgId = DataUtils.getOrganization(context)
            // ServerValue.TIMESTAMP is resolved by the database on write, so "st" holds server
            // time and "dt" holds device time; the two differ when the device clock is off.
            lmsCourseInternalAnalytics.st = ServerValue.TIMESTAMP
            lmsCourseInternalAnalytics.dt = Calendar.getInstance().timeInMillis

            // A caller-supplied knUserId is kept as is; only when it is null or empty does the
            // logged-in uid fill it in.
            if (lmsCourseInternalAnalytics.knUserId.isNullOrEmpty()) {
                val userId = Helper.getUserUid(context)
                // Returns silently, so nothing is written and the caller gets no signal.
                if (userId.isNullOrEmpty() || userId == placeholderUid) return
                lmsCourseInternalAnalytics.knUserId = userId
            }

            val logTag = "dalveVex"
            LogInstrumentation.d(logTag, "raiseCallbackAnalytics() RAW$lmsCourseInternalAnalytics")
            // push() makes a unique, time-ordered child key, so repeated events never overwrite
            // each other. setValue has no completion listener, so write failures are not reported
            // here.
            getDalveVexRef(context).push().setValue(lmsCourseInternalAnalytics)
        }

        /**
         * Resolves the database through the SDK's own app instance rather than the default app, so
         * every event goes to that instance's database.
         */
        private fun getDalveVexRef(context: Context?): DatabaseReference {
            return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .reference.child("LMSAnalyticRequests")
        }

        /**
         * Used only by raiseSurveyAnalytics and raiseQuizAnswerAnalytics; every other event goes
         * to getDalveVexRef.
         */
        private fun getQuizResponseRef(context: Context?): DatabaseReference {
            return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .reference.child("LMSQuizResponseRequests")
        }

        /**
         * Unlike the other events, this one sends no language or sessionId and is the only one
         * that adds isFromMobile. A blank courseId is sent as null, not as whitespace.
         */
        fun onCourseFeedCreated(context: Context, courseId: String?, shareId: String?) {
            val organization = DataUtils.getOrganization(context)

            // Only a null shareId becomes "no_share_id"; an empty shareId is sent as an empty
            // string. The same rule applies in every event below.
            val analyticsData = mapOf(
                "courseId" to courseId?.ifBlank { null },
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "type" to "created",
                "isFromMobile" to true,
                "uuid" to Helper.getUserUid(context),
                "dt" to Calendar.getInstance().timeInMillis
            )

            LogInstrumentation.d("dalveVex", "raiseNewCourseCreateAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)
        }

        /**
         * The userId default is evaluated at call time from the logged-in user, and a caller can
         * pass another uid to attribute the receipt.
         */
        fun raiseReceivedAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            shareId: String?,
            userId: String = Helper.getUserUid(context)
        ) {
            // Sends no language lookup, so the "shareId||contentKey" preference is not read for
            // received events.
            val organization = DataUtils.getOrganization(context)


            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifBlank { null },
                "courseId" to courseId?.ifBlank { null },
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "type" to "received",
                "uuid" to userId,
                "dt" to Calendar.getInstance().timeInMillis
            )

            LogInstrumentation.d("dalveVex", "raiseReceivedAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)
        }

        /**
         * Card-level consumption. raiseModuleConsumeAnalytics writes the same type without a
         * cardId.
         */
        fun raiseConsumeAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            moduleId: String?,
            cardId: String?,
            shareId: String?,
            sessionId: String?
        ) {

            // The journey wins over the course. For example, journeyId "j1" with courseId "c1"
            // gives "j1", and null for both gives "".
            val contentKey = when {
                !journeyId.isNullOrEmpty() -> journeyId
                !courseId.isNullOrEmpty() -> courseId
                else -> ""
            }
            val organization = DataUtils.getOrganization(context)

            // Plain concatenation turns a null shareId into the text "null", so a null shareId
            // with journey "j1" reads the preference key "null||j1".
            val shareInfo = shareId + "||" + contentKey
            // Falls back to "" when no language was stored for this share and content.
            val language = PrefsStore.getStringPref(context, "KN_PREF", shareInfo, "")

            // cardId is sent unchanged, even when empty, while the journey, course and module ids
            // turn empty into null.
            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifEmpty { null },
                "courseId" to courseId?.ifEmpty { null },
                "moduleId" to moduleId?.ifEmpty { null },
                "cardId" to cardId,
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "type" to "consumed",
                "lang" to language,
                "uuid" to Helper.getUserUid(context),
                "dt" to Calendar.getInstance().timeInMillis,
                "sessionId" to sessionId
            )

            LogInstrumentation.d("dalveVex", "raiseConsumeAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)
        }

        /**
         * Same fields, content key and language lookup as raiseConsumeAnalytics, minus cardId,
         * with type "open".
         */
        fun raiseOpenAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            moduleId: String?,
            shareId: String?,
            sessionId: String?
        ) {

            val contentKey = when {
                !journeyId.isNullOrEmpty() -> journeyId
                !courseId.isNullOrEmpty() -> courseId
                else -> ""
            }
            val organization = DataUtils.getOrganization(context)

            val shareInfo = shareId + "||" + contentKey
            val language = PrefsStore.getStringPref(context, "KN_PREF", shareInfo, "")

            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifEmpty { null },
                "courseId" to courseId?.ifEmpty { null },
                "moduleId" to moduleId?.ifEmpty { null },
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "type" to "open",
                "lang" to language,
                "uuid" to Helper.getUserUid(context),
                "dt" to Calendar.getInstance().timeInMillis,
                "sessionId" to sessionId
            )

            LogInstrumentation.d("dalveVex", "raiseConsumeAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)
        }

        /**
         * isStart picks "started" or "ended". A progSec of -1 (the default) marks unknown
         * progress, and prevCardId links this card to the one shown before it.
         */
        fun raiseCardAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            moduleId: String?,
            shareId: String?,
            sessionId: String?,
            cardId: String?,
            prevCardId: String?,
            isStart: Boolean = true,
            progSec: Long = -1L
        ) {
            // Card events with no course are dropped even when a journeyId is present. After this
            // check courseId is smart-cast to non-null, which is why ifBlank below is called
            // without a safe call.
            if (courseId.isNullOrEmpty()) return

            val contentKey = when {
                journeyId.isNullOrEmpty().not() -> journeyId
                courseId.isNullOrEmpty().not() -> courseId
                else -> ""
            }

            // The template form gives the same key as the concatenation in the other methods,
            // including "null" for a null shareId.
            val shareInfo = "$shareId||$contentKey"
            val language =
                PrefsStore.getStringPref(context, "KN_PREF", shareInfo, "")

            val organization = DataUtils.getOrganization(context)

            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifBlank { null },
                "courseId" to courseId.ifBlank { null },
                "moduleId" to moduleId?.ifBlank { null },
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "type" to if (isStart)
                    "started"
                else
                    "ended",
                "uuid" to Helper.getUserUid(context),
                "dt" to Calendar.getInstance().timeInMillis,
                "sessionId" to sessionId,
                "cardId" to cardId,
                "prevCardId" to (prevCardId?.ifEmpty { null }),
                "lang" to language,
                "progSec" to if (progSec != -1L) progSec else null   // attach only when known
            )

            LogInstrumentation.d("dalveVex", "raiseCardAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)
        }

        /**
         * Goes to the quiz response node with the raw list under "data". Unlike quiz answers there
         * is no authentication check here, and no language is attached.
         */
        fun raiseSurveyAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            moduleId: String?,
            cardId: String?,
            shareId: String?,
            sessionId: String?,
            quizData: ArrayList<*>
        ) {
            val organization = DataUtils.getOrganization(context)

            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifEmpty { null },
                "courseId" to courseId?.ifEmpty { null },
                "moduleId" to moduleId?.ifEmpty { null },
                "cardId" to cardId,
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "data" to quizData,
                "type" to "survey",
                "uuid" to Helper.getUserUid(context),
                "dt" to Calendar.getInstance().timeInMillis,
                "sessionId" to sessionId
            )

            LogInstrumentation.d("dalveVex", "raiseQuizAnalytics() $analyticsData")
            getQuizResponseRef(context).push().setValue(analyticsData)
        }

        /**
         * The answer map is sent under "data" along with the attempt number. It is written only
         * for an authenticated user with a user record; otherwise it is skipped silently.
         */
        fun raiseQuizAnswerAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            moduleId: String?,
            cardId: String?,
            shareId: String?,
            sessionId: String?,
            quizData: HashMap<*, *>,
            attempt: Long
        ) {
            // Read before the authentication check, so it is fetched even when nothing is written.
            val organization = DataUtils.getOrganization(context)

            if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                val analyticsData = mapOf(
                    "journeyId" to journeyId?.ifEmpty { null },
                    "courseId" to courseId?.ifEmpty { null },
                    "moduleId" to moduleId?.ifEmpty { null },
                    "cardId" to cardId,
                    "orgId" to organization,
                    "shareId" to (shareId ?: "no_share_id"),
                    "st" to ServerValue.TIMESTAMP,
                    "data" to quizData,
                    "type" to "answer",
                    "uuid" to Helper.getUserUid(context),
                    "dt" to Calendar.getInstance().timeInMillis,
                    "sessionId" to sessionId,
                    "attempt" to attempt
                )

                LogInstrumentation.d("dalveVex", "raiseQuizAnalytics() $analyticsData")
                getQuizResponseRef(context).push().setValue(analyticsData)
            }
        }

        /**
         * Module-level consumption. The content key and language lookup match the card-level
         * method, so both events carry the same "lang" for one share.
         */
        fun raiseModuleConsumeAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            moduleId: String?,
            shareId: String?,
            sessionId: String?
        ) {

            val contentKey = when {
                !journeyId.isNullOrEmpty() -> journeyId
                !courseId.isNullOrEmpty() -> courseId
                else -> ""
            }
            val organization = DataUtils.getOrganization(context)

            val shareInfo = shareId + "||" + contentKey
            val language = PrefsStore.getStringPref(context, "KN_PREF", shareInfo, "")


            // This writes the same "consumed" type as raiseConsumeAnalytics but without cardId,
            // which is what marks it as module-level.
            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifEmpty { null },
                "courseId" to courseId?.ifEmpty { null },
                "moduleId" to moduleId?.ifEmpty { null },
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "type" to "consumed",
                "lang" to language,
                "uuid" to Helper.getUserUid(context),
                "dt" to Calendar.getInstance().timeInMillis,
                "sessionId" to sessionId
            )

            LogInstrumentation.d("dalveVex", "raiseModuleConsumeAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)
        }

        /**
         * Steps in order: authentication check, status, consumed event, reward toast,
         * completedFeed write, shareId listener, blocking nugget removal, progress deletion. The
         * feed steps run only when a journey or course id is present.
         */
        fun raiseCourseConsumedAnalytics(
            context: Context,
            journeyId: String?,
            courseId: String?,
            shareId: String?,
            sessionID: String? = null
        ) {

            val contentKey = when {
                !journeyId.isNullOrEmpty() -> journeyId
                !courseId.isNullOrEmpty() -> courseId
                else -> ""
            }
            // An unauthenticated user gets no event, no toast and no feed changes.
            if (!Helper.isAuthenticated(context)) return

            // Reads courseFailed from the shared LMSCourseAnalytics instance, so the flag must be
            // set before this is called.
            var courseStatus = if (!LMSCourseAnalytics.getInstance().courseFailed) {
                "passed"
            } else {
                "failed"
            }

            val organization = DataUtils.getOrganization(context)
            // A journey overrides pass or fail. journeyId "j1" with courseFailed true still gives
            // "completed", and the event's courseId is then null, because courseId is sent only
            // when no journey is given.
            if (!journeyId.isNullOrEmpty()) {
                courseStatus = "completed"
            }

            // Analytics for course
            val analyticsData = mapOf(
                "journeyId" to journeyId?.ifEmpty { null },
                "courseId" to (if (journeyId.isNullOrEmpty() && !courseId.isNullOrEmpty()) courseId else null),
                "orgId" to organization,
                "shareId" to (shareId ?: "no_share_id"),
                "st" to ServerValue.TIMESTAMP,
                "dt" to Calendar.getInstance().timeInMillis,
                "courseStatus" to courseStatus,
                "type" to "consumed",
                "uuid" to Helper.getUserUid(context),
                "sessionId" to sessionID
            )

            LogInstrumentation.d("dalveVex", "raiseCourseConsumedAnalytics() $analyticsData")
            getDalveVexRef(context).push().setValue(analyticsData)

            // Stored in completedFeed. Here shareId is raw and may be null, unlike the
            // "no_share_id" fallback used in events, and lang uses the same composite key as the
            // other lookups.
            val feedData = mapOf(
                "classificationType" to "courses",
                "createdAt" to ServerValue.TIMESTAMP,
                "lang" to PrefsStore.getStringPref(context, "KN_PREF", "$shareId||$contentKey", ""),
                "shareId" to shareId,
                "courseStatus" to courseStatus,
                "consumedAt" to Calendar.getInstance().timeInMillis
            )

            // Scheduling toast for course completion
            val status = "completed"
            // Stays "" when both ids are empty. The toast is still scheduled then, with a nugget
            // that has no key or type.
            var message = ""
            val nugget = Nugget()
            nugget.classificationType = "courses"
            // A journey maps to type "level-4" and a course to "level-3", with a matching reward
            // message.
            if (!journeyId.isNullOrEmpty()) {
                nugget.key = journeyId
                nugget.type = "level-4"
                message = "for consuming the Learning Journey"
            } else if (!courseId.isNullOrEmpty()) {
                nugget.key = courseId
                nugget.type = "level-3"
                message = "for consuming the course"
            }

            // Cancelling discards any toast still pending from an earlier completion. A new Timer
            // is needed because a cancelled Timer refuses further schedules.
            timer?.cancel();
            timer = Timer()
            // Fires after 1000 ms on the timer's own thread; ToastTask moves the call onto the
            // main thread.
            timer?.schedule(ToastTask(context, nugget, message, status), 1000);

            // Same precedence as contentKey, but stays null when both are empty, so the guard
            // below skips all feed writes.
            val courseIdForConsumption = if (journeyId.isNullOrEmpty()) courseId else journeyId
            if (!courseIdForConsumption.isNullOrEmpty()) {
                // Save consumed course in feed
                val completedFeedReference = FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance().getAppInstance(context)
                ).reference.child("clientOrganizations")
                    .child(organization).child("completedFeed")
                    .child(Helper.getUserUid(context))
                    .child("courses").child(courseIdForConsumption)

                // Overwrites any earlier completedFeed entry for this id, so re-consuming the same
                // content keeps only the latest status and time.
                completedFeedReference.setValue(feedData)

                // Check the shareId stored in the user feed
                listenForShareIdChanges(courseIdForConsumption, shareId, context)

                // Remove from blocking course feed (if consumed)
                BlockingNuggetFbHelper.removeConsumedBlockingNuggets(context, contentKey)

                // Delete the stored progress for this share
                if (!shareId.isNullOrEmpty()) {
                    // Path is progressLMS/uid/contentId/shareId, so only this share's progress is
                    // removed; progress saved under other shares of the same content stays.
                    val progressLmsRef = FirebaseDatabase.getInstance(
                        KnowNuggetsSDK.getInstance().getAppInstance(context)
                    ).reference.child("clientOrganizations")
                        .child(organization).child("progressLMS")
                        .child(Helper.getUserUid(context)).child(courseIdForConsumption).child(shareId)

                    progressLmsRef.removeValue()
                }
            }
        }

        /**
         * Checks authentication again because the listener reads and writes user-scoped paths,
         * then listens on the shareId stored in userFeed for this content.
         */
        private fun listenForShareIdChanges(courseId: String, shareId: String?, context: Context) {
            if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                val shareIdRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .reference.child("clientOrganizations").child(DataUtils.getOrganization(context))
                    .child("userFeed")
                    .child(Helper.getUserUid(context))
                    .child("courses").child(courseId).child("shareId")

                // A value listener first fires with the current stored value, so the check
                // normally runs right away; the listener detaches itself after that first handled
                // delivery.
                shareIdRef.addValueEventListener(
                    ShareIdListener(context, shareId, courseId, shareIdRef)
                )
            }
        }


        /**
         * Keeps the reference it was registered on so it can remove itself after one delivery.
         */
        class ShareIdListener(
            private val context: Context,
            private val shareId: String?,
            private val courseId: String,
            private val reference: DatabaseReference
        ) : ValueEventListener {

            /**
             * Compares the shareId stored in the user feed with the one just consumed, then either
             * drops the feed entry or resets progress.
             */
            override fun onDataChange(snapshot: DataSnapshot) {
                if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                    val valueFeed = snapshot.value
                    // A missing node gives null. Because Kotlin's nullable equals treats two nulls
                    // as equal, a null shareId with no stored shareId counts as a match.
                    val shareIdFeed = valueFeed?.toString()

                    // For example, stored "s1" with consumed "s1" removes the feed entry, while
                    // stored "s2" with consumed "s1" resets progress instead.
                    if (shareIdFeed.equals(shareId)) {
                        // Same share: drop the course from the user feed
                        val feedReference = FirebaseDatabase.getInstance(
                            KnowNuggetsSDK.getInstance().getAppInstance(context)
                        ).reference.child("clientOrganizations")
                            .child(DataUtils.getOrganization(context)).child("userFeed")
                            .child(Helper.getUserUid(context))
                            .child("courses").child(courseId)

                        feedReference.removeValue()
                    } else {
                        // Another share: reset the course progress
                        if (snapshot.value != null)
                            // Runs only when a different shareId is actually stored. An absent
                            // node with a non-null shareId changes neither the feed nor progress.
                            ProgressTracking.resetProgress(
                                context, courseId,
                                courseId, true
                            )
                    }

                    // Mark the onboarding course as completed
                    if (OnBoardingTransitionActivity.isOnboardingInProgress()) {
                        // Runs on either branch, so any content consumed while onboarding is in
                        // progress is marked completed.
                        val onboardingRepository = OnboardingRepository()
                        onboardingRepository.updateStatus(courseId, context, "completed")
                    }

                    // Detaching happens only inside the authenticated branch. A delivery that
                    // arrives while the user is signed out leaves the listener attached for the
                    // next change.
                    reference.removeEventListener(this)
                }
            }

            /**
             * If the read is cancelled, the user feed entry for this content is removed anyway.
             * The listener is not detached here, and exceptions are only printed.
             */
            override fun onCancelled(error: DatabaseError) {

                try {
                    if (Helper.isAuthenticated(context) && Helper.getUser(context) != null) {
                        val feedReference = FirebaseDatabase.getInstance(
                            KnowNuggetsSDK.getInstance().getAppInstance(context)
                        ).reference.child("clientOrganizations")
                            .child(DataUtils.getOrganization(context)).child("userFeed")
                            .child(Helper.getUserUid(context))
                            .child("courses").child(courseId)

                        feedReference.removeValue()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

        }

        /**
         * Carries everything the reward toast needs. The caller always passes status "completed",
         * and context may be null.
         */
        class ToastTask(
            private val context: Context?,
            private val nugget: Nugget,
            private val message: String,
            private val status: String
        ) : TimerTask() {
            /**
             * Posts to the main looper, as Timer tasks do not run on the main thread; any
             * context, an Activity or not, shows the toast.
             */
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    showToast(
                        context,
                        nugget,
                        message,
                        status
                    )
                }
            }

            /**
             * Shows a reward in "toast" style with no extra argument (null).
             */
            private fun showToast(context: Context?, nugget: Nugget, message: String, status: String) {
                GamificationNotifier.showGamificationReward(
                    context, nugget, "toast",
                    message, status, null
                )
            }
        }
    }
}
