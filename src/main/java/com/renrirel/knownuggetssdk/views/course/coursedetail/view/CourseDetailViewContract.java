/*
 * Callbacks a course detail presenter makes to its view: the nugget list loaded or failed, and
 * progress updates paired with the current nugget list for completion checks.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.view;

import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;

import java.util.ArrayList;

public interface CourseDetailViewContract {
    void onNuggetListFailed();
    void onNuggetListSuccess(ArrayList<CourseDetailNugget> courseDetailNuggetArrayList);
    void onProgressChanged(ArrayList<Progress> list, ArrayList<CourseDetailNugget> courseDetailNuggets);
}
