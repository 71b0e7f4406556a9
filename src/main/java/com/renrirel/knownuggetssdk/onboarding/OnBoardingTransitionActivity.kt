/*
 * onCreate checks the entity-name extra and asks OnboardingManager for the nugget id of that
 * alias. onNuggetIdFetched accepts only a non-empty course id, then has CourseFeedManager load the
 * course. When the course loads, it sets both progress flags, reports success to the shared
 * callBack, opens the course detail and finishes. Every failure path goes through
 * onNuggetFetchFailure, which clears enabled, reports failure and finishes. The companion's flags
 * are process-wide statics, so they outlive this activity and other screens read them.
 */
package com.renrirel.knownuggetssdk.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import base.BaseActivity
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedManager
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetId

/**
 * The step between the host's onboarding request (KnowNuggetsSDK.launchOnBoardingView) and the
 * onboarding course: it resolves the entity's alias to its course and opens that course. While the
 * course runs the onboarding flow is "in progress", so the course's completion and language changes
 * are written to the onboarding progress too (DalveVex, LanguageSelectionView).
 */
class OnBoardingTransitionActivity : BaseActivity(), OnboardingManager.OnboardingListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_transition)
        val entityName = intent.getStringExtra(EXTRA_ENTITY_NAME)
        // A missing or empty extra is a failure at once. Because the failure path clears enabled,
        // isEnabled() reads false afterwards.
        if (entityName.isNullOrEmpty()) {
            onNuggetFetchFailure()
            return
        }
        // Set before the lookup starts, so isEnabled() is already true while the alias is being
        // resolved.
        enabled = true
        OnboardingManager().fetchNuggetIdByAlias(entityName, this, this)
    }

    override fun onNuggetIdFetched(nuggetId: NuggetId) {
        // Only course nuggets can be opened here. Any other type, or an empty id, ends as a
        // failure.
        if (nuggetId.type != "courses" || nuggetId.nuggetID.isEmpty()) {
            onNuggetFetchFailure()
            return
        }
        CourseFeedManager.fetchCourseDetails(this, nuggetId.nuggetID, object : CourseFeedManager.CourseFeedCallback {
            override fun onCourseLoaded(courseData: HashMap<String, Any>, isCompleted: Boolean) {
                // Both flags are set only once the course data is in hand, because
                // isOnboardingInProgress needs both of them. The course screen later clears
                // transitionActive through setTransitionActive.
                onboardingInProgress = true
                transitionActive = true
                callBack?.onLMSCourseSuccess()
                // The same callBack is passed on, so the course screen can report to the host as
                // well.
                LMSCourseListView.launchCourseDetailView(this@OnBoardingTransitionActivity, courseData, false, callback = callBack)
                // Finishing removes this step from the back stack, so pressing back from the
                // course does not return here.
                finish()
            }

            override fun onError(message: String) {
                onNuggetFetchFailure()
            }
        })
    }

    /**
     * Only the id lookup is used by this screen; the listener's other callbacks are left empty on
     * purpose.
     */
    override fun onNuggetFetched(nugget: Nugget) {}

    override fun onProgressUpdated(date: String) {}

    override fun onProgressFetched(pattern: String?, date: String?, language: String?, status: String?) {}

    override fun onNuggetFetchFailure() {
        enabled = false
        callBack?.onLMSCourseFailed()
        finish()
    }

    companion object {
        private const val EXTRA_ENTITY_NAME = "entityName"
        /**
         * These flags live in the companion, so they survive this activity. They change only
         * through the assignments shown here, or when the process ends.
         */
        private var enabled = false
        private var transitionActive = false
        private var onboardingInProgress = false
        var callBack: KnowNuggetsSDK.LMSCourseViewCallBack? = null
        var showBadgeAsHeader = false

        fun newIntent(context: Context, entityName: String?): Intent =
            Intent(context, OnBoardingTransitionActivity::class.java).putExtra(EXTRA_ENTITY_NAME, entityName)

        /** An onboarding flow was started in this process. */
        @JvmStatic
        fun isEnabled(): Boolean = enabled

        /** The onboarding course is open; its screen clears this when the user leaves it. */
        @JvmStatic
        fun setTransitionActive(active: Boolean) {
            transitionActive = active
        }

        /**
         * True only while both flags hold. onboardingInProgress stays set once a course has
         * loaded, so clearing transitionActive is what ends the in-progress state.
         */
        @JvmStatic
        fun isOnboardingInProgress(): Boolean = onboardingInProgress && transitionActive
    }
}
