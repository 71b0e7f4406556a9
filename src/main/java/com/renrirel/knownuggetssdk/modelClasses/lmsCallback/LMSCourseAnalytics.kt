/*
 * Collects course progress, session and card data as a lazily created, process-wide singleton.
 * Callers get the shared object through getInstance and fill in its mutable fields. clearInstance
 * drops it, so the next getInstance starts again from default values. Two flags record whether a
 * course callback was raised and whether the course failed. toString renders most fields as a
 * multi-line string.
 */
package com.renrirel.knownuggetssdk.modelClasses.lmsCallback

class LMSCourseAnalytics {

    var userId: String? = null
    var knUserId: String? = null
    var courseId: String? = null
    var aliasId: String? = null
    var internalShareID: String? = null
    var journeyId: String? = null
    var courseTitle: String? = null
    var courseDescription: String? = null
    /**
     * The count fields default to -1 until assigned, which keeps them apart from a real zero.
     */
    var totalCards: Int = -1
    var totalLesson: Int = -1
    var totalLessonConsumed: Int = -1
    var totalLessonCompletionPercentage: Float = 0.0f
    var sharedAt: Long? = -1
    var languageSelected: String? = null
    var courseStatus: String? = null
    var totalCardsConsumed: Int = -1
    var totalCardsCompletionPercentage: Float = 0.0f
    var courseBannerUrl: String? = null
    var isSequence: Boolean = true
    var cardsList = ArrayList<CardInfo>()

    var sessionId: String? = null
    var sessionStartTime: Long? = -1
    var sessionEndTime: Long? = -1
    var launchedFrom: String? = ""
    var courseETA: Int = 0
    var cardsCompletedInCurrentSession: Int = 0

    var furthestCardViewed: CardInfo? = null
    var quizCards = ArrayList<QuizCardInfo>()

    var courseCallbackRaised = false

    var courseFailed = false

    companion object {
        /**
         * Null until the first getInstance call, and null again after clearInstance.
         */
        private var lmsCourseAnalyticsInstance: LMSCourseAnalytics? = null

        fun getInstance(): LMSCourseAnalytics {
            if (lmsCourseAnalyticsInstance == null) {
                lmsCourseAnalyticsInstance = LMSCourseAnalytics()
            }
            return lmsCourseAnalyticsInstance!!
        }

        /**
         * Only the stored reference is dropped. Callers still holding the old object keep its
         * data, while later getInstance calls build a fresh instance.
         */
        fun clearInstance() {
            lmsCourseAnalyticsInstance = null
        }

    }

    /**
     * Prints one field per line and nests each card's own toString. knUserId, internalShareID,
     * courseETA, courseCallbackRaised and courseFailed are left out.
     */
    override fun toString(): String {
        return "userId: $userId \nCourseId: $courseId \naliasId: $aliasId \n" +
                "JID: $journeyId \nCourseTitle: $courseTitle \ncourseDescription $courseDescription \n" +
                " TotalCards: $totalCards \nTotalLessons: $totalLesson \nTotalLessonsConsumed: $totalLessonConsumed \n" +
                "TotalLessonsConsumedPercentage: $totalLessonCompletionPercentage \nSharedAt: $sharedAt \n" +
                "LangSelected: $languageSelected \nCourseStatus: $courseStatus \nTotalCardsConsumed $totalCardsConsumed" +
                " \n TotalCardsCompletionPercentage $totalCardsCompletionPercentage \n courseBannerUrl $courseBannerUrl \n" +
                " isSequence $isSequence \ncardsList $cardsList \nsessionId $sessionId \n" +
                "sessionStartTime $sessionStartTime \nsessionEndTime $sessionEndTime \n" +
                "launchedFrom $launchedFrom \ncardsCompletedInCurSess $cardsCompletedInCurrentSession \n" +
                "furthestCardViewed $furthestCardViewed \nquizCards $quizCards"
    }
}
