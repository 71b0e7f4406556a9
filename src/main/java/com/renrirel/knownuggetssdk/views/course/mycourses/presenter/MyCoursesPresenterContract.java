/*
 * Defines the calls between the my-courses view, the model and the presenter: attaching and
 * detaching, the model's add, remove and change callbacks, failure and empty results, listener
 * control and the bubble toggle.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course;
import com.renrirel.knownuggetssdk.views.course.mycourses.view.MyCoursesView;

/**
 * Contract Interface between MyCourses View and Presenter
 */

public interface MyCoursesPresenterContract {
    void attachView(MyCoursesView view, Context context);

    void detachView();

    void onMyCoursesAdded(Course course);

    void onMyCourseRemoved(Course course);

    void onMyCourseModified(Course course);

    void onMyCoursesFailed();

    void onNoCourses();

    /**
     * The key passed here decides whether bubble updates follow later callbacks.
     */
    void addListenerForMyCourses(int position, String keyMyCourses);

    void showOrHideBubble(String key, boolean show);

    void removeMyCoursesListener();
}
