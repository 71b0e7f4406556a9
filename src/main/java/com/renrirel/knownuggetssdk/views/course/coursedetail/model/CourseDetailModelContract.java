/*
 * Operations CourseDetailModel offers the presenter: batch and single nugget fetches, writing the
 * agreement flag, watching course progress, and attaching or detaching the presenter that receives
 * results.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.model;

import android.content.Context;

import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.coursedetail.presenter.CourseDetailPresenter;

import java.util.ArrayList;

public interface CourseDetailModelContract {
    void getNuggets(ArrayList<CourseDetailNugget> courseNuggets, Context context);

    void getNugget(CourseDetailNugget courseDetailNugget, Context context);

    void addShouldAgreeStatus(Context context, String organizationId, String nuggetId);

    void addCourseProgressListener(Context context, String organizationId);

    void attachPresenter(CourseDetailPresenter presenter);

    void detachPresenter();
}
