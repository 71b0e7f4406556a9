/*
 * Callback fired by CourseDetailAdapter on a row tap, with the whole list, the adapter position
 * and the course status.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail;

import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;

import java.util.ArrayList;

public interface CourseNuggetClickListener {
    void onCourseNuggetClicked(ArrayList<CourseDetailNugget> items, int position, String status);
}
