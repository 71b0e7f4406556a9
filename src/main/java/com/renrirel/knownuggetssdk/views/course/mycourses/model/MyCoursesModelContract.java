/*
 * Sets the order a presenter drives the my-courses model in: attach, start the feed listeners with
 * a limit and a feed type, remove them, then detach.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.model;

import android.content.Context;

import com.renrirel.knownuggetssdk.views.course.mycourses.presenter.MyCoursesPresenterContract;

public interface MyCoursesModelContract {
    void attachPresenter(MyCoursesPresenterContract presenter);

    void detachPresenter();

    void addListenerForMyCourses(Context context, int limit, String feedType);

    void removeMyCoursesListener();

}
