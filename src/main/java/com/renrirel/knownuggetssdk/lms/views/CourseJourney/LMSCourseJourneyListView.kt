package com.renrirel.knownuggetssdk.lms.views.CourseJourney

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import carddata.CardDataAccessor
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.activities.LMSCourseModulesActivity
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView.LMSSessionHolder
import com.renrirel.knownuggetssdk.lms.views.CourseModules.SeqComparator
import courselist.CourseListAdapter
import java.util.HashMap

/**
 * The courses of a learning journey (a level-4 feed entry): each course of the journey's "courses"
 * map with its details, in SeqComparator's order, and the user's journey progress; a tap opens the
 * course's lessons.
 */
class LMSCourseJourneyListView : RelativeLayout {

    private var rvCourses: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var tvTitle: TextView? = null
    private val adapter = CourseListAdapter()
    private var journeyId: String? = null
    private var shareId: String? = null
    val courses = ArrayList<HashMap<String, Any>>()

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.vw_lms_course_modules_list, this, true)
        rvCourses = view.findViewById(R.id.rv_lms_course_modules)
        progressBar = view.findViewById(R.id.pb_lms_course_modules)
        tvTitle = view.findViewById(R.id.tv_lms_course_title)
        rvCourses?.layoutManager = LinearLayoutManager(context)
        rvCourses?.adapter = adapter
        adapter.setOnCourseClickListener(object : LMSCourseListView.OnCourseClickListener2 {
            override fun onCourseClicked(lmsData: HashMap<String, Any>) {
                openCourse(lmsData)
            }
        })

        val journey = LMSSessionHolder.takeLmsDataMap()
        journeyId = LMSSessionHolder.takeJourneyId() ?: journey?.get("key") as? String
        shareId = LMSSessionHolder.takeShareId()
        tvTitle?.text = CardDataAccessor.getString(journey, "title") ?: ""
        loadCourses(journey)
    }

    private fun loadCourses(journey: HashMap<String, Any>?) {
        val courseMap = CardDataAccessor.getMap(journey, "courses") ?: return
        CourseJourneyRepository.fetchProgress(context, "$journeyId/$shareId", object : LmsDataCallback {
            override fun onSuccess(progress: HashMap<String, Any?>?) {
                for ((courseId, meta) in courseMap) {
                    val course = HashMap<String, Any?>()
                    (meta as? Map<*, *>)?.forEach { (k, v) -> course[k.toString()] = v }
                    course["key"] = courseId
                    course["subType"] = "level-3"
                    course["shareId"] = shareId
                    (progress?.get(courseId) as? Map<*, *>)?.let { p ->
                        course["finishedCount"] = p.values.count { it is Map<*, *> && it.containsKey("consumedAt") }.toLong()
                    }
                    CourseJourneyRepository.fetchCourseDetails(context, course, object : JourneyDataCallback {
                        override fun onSuccess(courseData: HashMap<String, Any?>) {
                            showCourse(courseData)
                        }

                        override fun onFailure() {}
                    })
                }
                progressBar?.visibility = GONE
            }

            override fun onFailure() {
                progressBar?.visibility = GONE
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun showCourse(courseData: HashMap<String, Any?>) {
        courses.removeAll { it["key"] == courseData["key"] }
        courses.add(courseData as HashMap<String, Any>)
        courses.sortWith(SeqComparator())
        adapter.updateCourses(courses, false)
    }

    private fun openCourse(course: HashMap<String, Any>) {
        val courseId = course["key"] as? String ?: return
        LMSSessionHolder.setLmsDataMap(course)
        LMSSessionHolder.setLmsKey(courseId)
        LMSSessionHolder.setShareId(shareId)
        context.startActivity(Intent(context, LMSCourseModulesActivity::class.java))
    }

    interface LmsDataCallback {
        fun onSuccess(progress: HashMap<String, Any?>?)
        fun onFailure()
    }

    interface JourneyDataCallback {
        fun onSuccess(courseData: HashMap<String, Any?>)
        fun onFailure()
    }
}
