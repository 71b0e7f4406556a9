package com.renrirel.knownuggetssdk.activities.coursedetail

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrirel.knownuggetssdk.views.course.coursedetail.view.CourseDetailView

/**
 * Hosts the course detail screen (CourseDetailView) that My Courses, search, notifications, the
 * navigator and the blocking list open with a serializable "courseDetail" and a "courseType".
 */
class CourseDetailActivity : AppCompatActivity() {

    private lateinit var courseDetailView: CourseDetailView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        courseDetailView = CourseDetailView(this)
        setContentView(courseDetailView)
        courseDetailView.initializeWithData(intent)
    }

    override fun onResume() {
        super.onResume()
        courseDetailView.onResume()
    }

    override fun onPause() {
        super.onPause()
        courseDetailView.onPause()
    }
}
