/*
 * Callbacks through which the course presenter reports a loaded, removed or modified course list,
 * a failure, or no courses to the view.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.view;

import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;

import java.util.ArrayList;

public interface MyCoursesViewContract {
    void onMyCoursesSuccess(ArrayList<CourseDetail> courseDetails);

    void onMyCoursesFailed();

    void onMyCoursesRemoved(ArrayList<CourseDetail> courseDetails, int position);

    void onMyCoursesModified(ArrayList<CourseDetail> courseDetails, int position);

    void onNoCourses();
}
