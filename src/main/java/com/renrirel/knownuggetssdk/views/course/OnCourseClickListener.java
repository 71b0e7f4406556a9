/*
 * Callback that receives the course whose card was tapped.
 */
package com.renrirel.knownuggetssdk.views.course;

import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;

public interface OnCourseClickListener {
    void onCourseClicked(CourseDetail courseDetail);
}
