/*
 * Hosts the SDK's course list view in a fragment and sends two kinds of analytics through
 * KnowSDKHelper: a JSON summary each time a course finishes, and the course count reported by the
 * SDK singleton. onCreateView inflates the binding, registers the course-finished callback, then
 * registers the count listener. onDestroy removes that count listener again, so the two calls are
 * paired across the fragment's life. The progress bar is kept in a field so hideProgressBar can be
 * called from outside once the view exists.
 */
package com.telvenor.feature.knowSDK.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper
import databinding.FragmentKnowMyCoursesBinding

class KnowMyCourses : Fragment() {

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentKnowMyCoursesBinding
    /**
     * Nullable, so hideProgressBar does nothing until onCreateView has set it.
     */
    var progressBar: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentKnowMyCoursesBinding.inflate(inflater, container, false)
        val courseListView = binding.myCoursesView
        progressBar = binding.progressBar
        // Captured once here; if the fragment has no context at this point, neither analytics
        // event is ever sent.
        val context: Context? = this.context

        // Only onCourseFinished of the course callback interface is handled here.
        courseListView.setLmsCallbackListener(object : LMSCourseListView.LMSCallbackListener {
            override fun onCourseFinished(lmsCourseAnalytics: LMSCourseAnalytics?) {
                // A null analytics object is dropped without sending anything.
                lmsCourseAnalytics ?: return
                context?.let { context ->

                    val analyticsMap = mapOf<String, Any?>(
                        "courseId" to lmsCourseAnalytics.courseId,
                        "courseTitle" to lmsCourseAnalytics.courseTitle,
                        "courseDescription" to lmsCourseAnalytics.courseDescription,
                        "courseBannerUrl" to lmsCourseAnalytics.courseBannerUrl,
                        "courseStatus" to lmsCourseAnalytics.courseStatus,
                        "totalCardsConsumed" to lmsCourseAnalytics.totalCardsConsumed,
                        "totalCards" to lmsCourseAnalytics.totalCards,
                        "cardsList" to lmsCourseAnalytics.cardsList,
                        "quizCards" to lmsCourseAnalytics.quizCards,
                        "sessionTime" to "${lmsCourseAnalytics.sessionStartTime}, ${lmsCourseAnalytics.sessionEndTime}",
                        "totalLessonCompletionPercentage" to lmsCourseAnalytics.totalLessonCompletionPercentage
                    )
                    // Gson turns the map into one JSON string. Session start and end are joined
                    // into a single text value rather than two fields, so a start of 10 and an end
                    // of 25 become "10, 25".
                    val analyticsJson = Gson().toJson(analyticsMap)
                    KnowSDKHelper.sendKnowSDKAnalyticsEvent(context, "on_course_finished", analyticsJson)
                }
            }
        })
        noOfCoursesInListView(context)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the setListenerForCourseCount registration made from onCreateView through
        // noOfCoursesInListView.
        KnowNuggetsSDK.getInstance().removeListenerForCourseCount()
    }

    private fun noOfCoursesInListView(context: Context?) {
        // The count is sent as plain text rather than JSON, so a size of 3 is sent as "Count: 3"
        // under the event name course_count.
        context?.let { context ->
            KnowNuggetsSDK.getInstance().setListenerForCourseCount(context) { size ->
                KnowSDKHelper.sendKnowSDKAnalyticsEvent(context, "course_count", "Count: $size")
            }
        }
    }

    fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }
}
