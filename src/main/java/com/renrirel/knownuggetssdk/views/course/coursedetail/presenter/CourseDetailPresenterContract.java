/*
 * Declares the presenter for the course detail screen: methods to attach and detach a view,
 * request nuggets with the course's progress, status, id, cache and SCORM flags and overrides, and
 * listen for progress. It also declares result methods for a fetched nugget list, a failed fetch,
 * a single nugget and changed progress.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.coursedetail.view.CourseDetailView;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface CourseDetailPresenterContract {
    void getNuggets(ArrayList<Progress> progressList, ArrayList<CourseDetailNugget> courseDetailNuggets, String status, String courseId, boolean cacheEnabled, boolean scormEnabled, HashMap<String, HashMap<String, Object>> overrides, Context context);

    void onNuggetFailed();

    void attachView(CourseDetailView courseDetailView, Context context);

    void detachView();

    void addProgressListener(Context context, String courseId);

    void onNuggetSuccess(CourseDetailNugget nugget);

    void onProgressChanged(ArrayList<Progress> progressList);

    void onNuggetFetchSuccess(List<Nugget> presenterNuggets, ArrayList<CourseDetailNugget> courseDetailNuggets);
}
