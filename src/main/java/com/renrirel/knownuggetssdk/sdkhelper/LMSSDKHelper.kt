/*
 * Launches an LMS course screen through a chained builder. Callers create a concrete LMSBuilder
 * subclass with a context and course alias, set display options through setters that each return
 * getThis(), and then call launchCourse. launchCourse asks CourseFeedManager for the course. Only
 * when the course loads are the stored options passed to LMSCourseListView.launchCourseDetailView,
 * and the optional callback hears of success or failure.
 */
package com.renrirel.knownuggetssdk.sdkhelper

import android.content.Context
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedManager
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView

/**
 * The private constructor means instances come only from LMSBuilder.build().
 */
class LMSSDKHelper private constructor() {

    /**
     * Self-typed builder: T is the concrete subclass, so chained setters keep the subclass type.
     * Both constructor arguments may be null here, but they must be non-null by the time
     * launchCourse runs.
     */
    abstract class LMSBuilder<T : LMSBuilder<T>>(context: Context?, courseAliasId: String?) {
        private var context: Context?
        private var lang = ""
        private var coc = false
        private var lbb = false
        private var hsbb = false
        private var rocc = false
        /**
         * The lesson list is shown by default; every other flag defaults to false and lang to an
         * empty string.
         */
        private var sll = true
        private var courseAliasId: String?
        private var callback: KnowNuggetsSDK.LMSCourseViewCallBack? = null

        private fun startLmsCourseDetailsView(
            context: Context,
            lmsData: HashMap<String, Any>,
            isCourseCompleted: Boolean,
            courseAliasId: String,
            lockBackButton: Boolean,
            lmsCourseViewCallBack: KnowNuggetsSDK.LMSCourseViewCallBack?,
            lang: String,
            courseOnCompletion: Boolean,
            hideSoftBackButton: Boolean,
            showLessonList: Boolean
        ) {
            // Passes the stored options on unchanged, with a fixed true in the position after
            // courseOnCompletion.
            LMSCourseListView.launchCourseDetailView(
                context,
                lmsData,
                isCourseCompleted,
                courseAliasId,
                lockBackButton,
                lmsCourseViewCallBack,
                lang,
                courseOnCompletion,
                true,
                hideSoftBackButton,
                showLessonList
            )
        }

        fun showLessonList(showLessonList: Boolean): T? {
            sll = showLessonList
            return getThis()
        }

        fun lockBackButton(lockBackButton: Boolean): T? {
            lbb = lockBackButton
            return getThis()
        }

        /**
         * Subclasses return themselves here, and every setter returns what this yields, which is
         * why the setters return a nullable T.
         */
        protected abstract fun getThis(): T?
        fun setLanguage(lang: String): T? {
            this.lang = lang
            return getThis()
        }

        fun setCourseOnCompletion(courseOnCompletion: Boolean): T? {
            coc = courseOnCompletion
            return getThis()
        }

        fun setRestartCompletedCourse(restartOnCourseCompletion: Boolean): T? {
            rocc = restartOnCourseCompletion
            return getThis()
        }

        fun setLmsCallBack(lmsCourseViewCallBack: KnowNuggetsSDK.LMSCourseViewCallBack): T? {
            callback = lmsCourseViewCallBack
            return getThis()
        }

        fun hideSoftBackButton(hideSoftBackButton: Boolean): T? {
            hsbb = hideSoftBackButton
            return getThis()
        }

        fun build(): LMSSDKHelper {
            return LMSSDKHelper()
        }

        init {
            this.context = context
            this.courseAliasId = courseAliasId
        }

        /**
         * context and courseAliasId are unwrapped with !!, so a null constructor argument throws
         * here before any fetch starts. rocc is read now, but the other options are read only when
         * the course loads, so setters called after launchCourse and before the load still take
         * effect.
         */
        fun launchCourse() {
            CourseFeedManager.fetchCourseForUser(context!!,
                courseAliasId!!,
                rocc,
                object : CourseFeedManager.CourseFeedCallback {
                    override fun onCourseLoaded(
                        lmsData: HashMap<String, Any>,
                        isCourseCompleted: Boolean
                    ) {
                        // Success is reported before the details view is started.
                        if (callback != null) {
                            callback!!.onLMSCourseSuccess()
                        }
                        // Without setLmsCallBack the details view still opens, with no callback.
                        startLmsCourseDetailsView(
                            context!!,
                            lmsData,
                            isCourseCompleted,
                            courseAliasId!!,
                            lbb,
                            callback,
                            lang,
                            coc,
                            hsbb,
                            sll
                        )
                    }

                    // The error message is not passed on, and without a callback a failure is
                    // silent.
                    override fun onError(msg: String) {
                        if (callback != null) {
                            callback!!.onLMSCourseFailed()
                        }
                    }
                })
        }
    }
}
