/*
 * Keeps the user's enrolled-course list for a view by turning each Course node the model reports
 * into a CourseDetail and pushing the updated list to the view. attachView creates the model and
 * links it back to this presenter. addListenerForMyCourses then starts the model callbacks, which
 * arrive in the onMyCourses and onNoCourses methods. The shared courses list is kept sorted with
 * the newest createdAt first, and entries are matched by course id. The view receives the whole
 * list, with the affected index for removals and changes. When the listener key is "myCourses", a
 * bubble and a red dot badge are shown or hidden over EventBus depending on whether the list has
 * entries.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.presenter;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.renrirel.knownuggetssdk.bus.events.RedDotBadgeEvent;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.MyCoursesModel;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.MyCoursesModelContract;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;
import com.renrirel.knownuggetssdk.views.course.mycourses.view.MyCoursesView;
import com.renrirel.knownuggetssdk.views.course.mycourses.view.MyCoursesViewContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Presenter for the my courses view
 */
public class MyCoursesPresenter implements MyCoursesPresenterContract {
    /**
     * Set by attachView and cleared by detachView; every callback checks it through getView, so
     * callbacks that arrive after detaching do nothing.
     */
    private MyCoursesViewContract view;
    /**
     * Raw list of CourseDetail entries shared by all callbacks and handed to the view itself, not
     * a copy. Adds and createdAt changes re-sort it newest first.
     */
    ArrayList courses = new ArrayList();
    /**
     * Stays empty until addListenerForMyCourses runs; only the value "myCourses", in any letter
     * case, turns on the bubble and badge updates.
     */
    private String listenerKey = "";

    @Override
    public void addListenerForMyCourses(int listenerIndex, String listenerKey) {
        // Does nothing before attachView or after detachView, because the model is null then.
        if (getModel() != null) {
            // The key is stored only when a model exists, so a call that is ignored leaves the
            // bubble behaviour unchanged.
            this.listenerKey = listenerKey;
            getModel().addListenerForMyCourses(context, listenerIndex, listenerKey);
        }
    }

    /**
     * Created fresh on each attachView and dropped on detachView.
     */
    private MyCoursesModelContract model;
    private Context context;

    @Override
    public void attachView(MyCoursesView view, Context context) {
        this.view = view;
        this.context = context;
        // Each attach builds a new model and registers this presenter with it, so model callbacks
        // reach this object.
        model = new MyCoursesModel();
        model.attachPresenter(this);
    }

    @Override
    public void detachView() {
        // Must follow attachView, because the model is used here without a null check. The courses
        // list is not cleared, so a later attach keeps the earlier entries.
        model.detachPresenter();
        view = null;
        model = null;
    }

    /**
     * Called when a course addition takes place and builds the CourseDetail object
     * which will go as an item in the my courses list
     *
     * @param course - The newly added Course data node
     */
    @Override
    public void onMyCoursesAdded(Course course) {
        if (getView() != null) {
            if (course != null) {
                CourseDetail courseDetail = new CourseDetail();
                // The mini thumbnail wins; the full thumbnail is copied only when there is no
                // usable mini one, so at most one of the two is set.
                if (course.getMiniThumbnail() != null && !course.getMiniThumbnail().isEmpty()) {
                    courseDetail.setMiniThumbnail(course.getMiniThumbnail());
                } else {
                    if (course.getThumbnail() != null && !course.getThumbnail().isEmpty()) {
                        courseDetail.setThumbnail(course.getThumbnail());
                    }
                }
                courseDetail.setTitle(course.getName());
                courseDetail.setDescription(course.getDescription());
                // The total counts every nugget key in the course, while the completed count comes
                // from the per-user progress map; for example, 5 nuggets with 3 qualifying
                // progress entries gives 3 of 5.
                courseDetail.setTotalSubCourse(countNuggets(course));
                courseDetail.setCompletedSubCourse(countCompletedCourses(course.getMyCourses()));
                courseDetail.setProgressList(buildProgressList(course.getMyCourses()));
                courseDetail.setNuggets(buildNuggets(course));
                courseDetail.setCourseId(course.getKey());
                // Assumes getMyCourses is non-null here, as the two lines above also do.
                courseDetail.setCreatedAt(course.getMyCourses().getCreatedAt());
                courseDetail.setIsScorm(course.isIsScorm());
                courseDetail.setLanguageEnabled(course.isLanguageEnabled());
                courseDetail.setLanguages(course.getLanguages());
                courseDetail.setShouldConsumeInSequence(course.getShouldConsumeInSequence());

                // Duplicates are detected with CourseDetail's equals, not by course id, so this
                // check depends on how that class defines equality.
                if (!courses.contains(courseDetail)) {
                    courses.add(courseDetail);
                    Collections.sort(courses, new Comparator<CourseDetail>() {
                        @Override
                        public int compare(CourseDetail o1, CourseDetail o2) {
                            // Comparing o2 to o1 sorts in descending order; createdAt values of
                            // 100 and 200 end up ordered as 200, then 100.
                            return new Date(o2.getCreatedAt()).compareTo(new Date(o1.getCreatedAt()));
                        }
                    });
                    getView().onMyCoursesSuccess(courses);

                    // The bubble is turned on after every new add while the list has entries, not
                    // only on the first one.
                    if (listenerKey.equalsIgnoreCase("myCourses")) {
                        try {
                            if (courses.size() > 0) {
                                showOrHideBubble("course", true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {

                // A null course is reported to the view as a failure; the bubble is hidden only if
                // nothing has been loaded yet.
                if (listenerKey.equalsIgnoreCase("myCourses")) {
                    try {
                        if (courses.size() == 0) {
                            showOrHideBubble("course", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getView().onMyCoursesFailed();
            }
        }
    }

    /**
     * Removes the course which was removed from the courses list
     *
     * @param course - The Course data node which was removed
     */
    @Override
    public void onMyCourseRemoved(Course course) {
        if (getView() != null) {
            // Assumes course is non-null. The full CourseDetail is built, but only its courseId is
            // used for the lookup below.
            CourseDetail courseDetail = new CourseDetail();
            if (course.getMiniThumbnail() != null && !course.getMiniThumbnail().isEmpty()) {
                courseDetail.setMiniThumbnail(course.getMiniThumbnail());
            } else {
                if (course.getThumbnail() != null && !course.getThumbnail().isEmpty()) {
                    courseDetail.setThumbnail(course.getThumbnail());
                }
            }
            courseDetail.setTitle(course.getName());
            courseDetail.setDescription(course.getDescription());
            courseDetail.setTotalSubCourse(countNuggets(course));
            courseDetail.setCompletedSubCourse(countCompletedCourses(course.getMyCourses()));
            courseDetail.setProgressList(buildProgressList(course.getMyCourses()));
            courseDetail.setNuggets(buildNuggets(course));
            courseDetail.setCourseId(course.getKey());
            courseDetail.setIsScorm(course.isIsScorm());
            courseDetail.setLanguageEnabled(course.isLanguageEnabled());
            courseDetail.setLanguages(course.getLanguages());
            courseDetail.setCreatedAt(course.getMyCourses().getCreatedAt());
            courseDetail.setShouldConsumeInSequence(course.getShouldConsumeInSequence());

            int index = indexOfCourse(courseDetail);
            // A course that is not in the list is ignored, and the view is not called.
            if (index != -1) {
                courses.remove(index);
                getView().onMyCoursesRemoved(courses, index);

                if (listenerKey.equalsIgnoreCase("myCourses")) {
                    try {
                        // The bubble is hidden only when the removal leaves the list empty.
                        if (courses.size() == 0) {
                            showOrHideBubble("course", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Updates the course which is modified in the courses list
     *
     * @param course - The Course data node which was modified
     */
    @Override
    public void onMyCourseModified(Course course) {
        if (getView() != null) {
            CourseDetail courseDetail = new CourseDetail();
            if (course.getMiniThumbnail() != null && !course.getMiniThumbnail().isEmpty()) {
                courseDetail.setMiniThumbnail(course.getMiniThumbnail());
            } else {
                if (course.getThumbnail() != null && !course.getThumbnail().isEmpty()) {
                    courseDetail.setThumbnail(course.getThumbnail());
                }
            }
            courseDetail.setTitle(course.getName());
            courseDetail.setDescription(course.getDescription());
            courseDetail.setTotalSubCourse(countNuggets(course));
            courseDetail.setCompletedSubCourse(countCompletedCourses(course.getMyCourses()));
            courseDetail.setProgressList(buildProgressList(course.getMyCourses()));
            courseDetail.setNuggets(buildNuggets(course));
            courseDetail.setCourseId(course.getKey());
            courseDetail.setIsScorm(course.isIsScorm());
            courseDetail.setLanguageEnabled(course.isLanguageEnabled());
            courseDetail.setLanguages(course.getLanguages());
            courseDetail.setCreatedAt(course.getMyCourses().getCreatedAt());
            courseDetail.setShouldConsumeInSequence(course.getShouldConsumeInSequence());

            // Matched by course id, so an entry with changed content still replaces its earlier
            // version.
            int index = indexOfCourse(courseDetail);
            if (index != -1) {
                // If createdAt changed, the course is moved to its sorted position in the list;
                // otherwise it is only replaced at its position.
                long previousCreatedAt = ((CourseDetail) courses.get(index)).getCreatedAt();
                long newCreatedAt = courseDetail.getCreatedAt();

                if (previousCreatedAt != newCreatedAt) {
                    courses.remove(index);
                    courses.add(courseDetail);
                    Collections.sort(courses, new Comparator<CourseDetail>() {
                        @Override
                        public int compare(CourseDetail o1, CourseDetail o2) {
                            return new Date(o2.getCreatedAt()).compareTo(new Date(o1.getCreatedAt()));
                        }
                    });
                } else {
                    courses.set(index, courseDetail);
                }
                // The index passed is the position found before any re-sort.
                getView().onMyCoursesModified(courses, index);
            }
        }
    }

    @Override
    public void onNoCourses() {
        if (getView() != null) {

            // The view is told there are no courses even if the list still holds entries; the
            // bubble is hidden only when the list really is empty.
            getView().onNoCourses();

            if (listenerKey.equalsIgnoreCase("myCourses")) {
                try {
                    if (courses.size() == 0) {
                        showOrHideBubble("course", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onMyCoursesFailed() {
        if (getView() != null) {
            // Failures are reported only while no course is held, so a list already shown stays on
            // screen.
            if (courses != null && courses.isEmpty()) {
                getView().onMyCoursesFailed();
                if (listenerKey.equalsIgnoreCase("myCourses")) {
                    try {
                        if (courses.size() == 0) {
                            showOrHideBubble("course", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the index of a given course in the courses list
     *
     * @param courseDetail - courseDetail whose index is to be found out
     * @return - index of courseDetail in the courses list, or -1 if absent
     */
    private int indexOfCourse(CourseDetail courseDetail) {
        for (int i = 0; i < courses.size(); i++) {
            // Compares ids with equals on the incoming detail, so its courseId must be non-null;
            // the first match wins.
            if (courseDetail.getCourseId().equals(((CourseDetail) courses.get(i)).getCourseId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * May return null before attachView or after detachView; callers check for that.
     */
    private MyCoursesViewContract getView() {
        return view;
    }

    private int countCompletedCourses(MyCourses myCourses) {
        int completedCourses = 0;
        // The key set is read before any null check, so getProgress must be non-null.
        Set<String> nuggetsKeys = myCourses.getProgress().keySet();
        Iterator<String> itr = nuggetsKeys.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            if (myCourses.getProgress() != null && myCourses.getProgress().get(key) != null) {
                if (((HashMap) myCourses.getProgress().get(key)).get("status") != null &&
                        ((HashMap) myCourses.getProgress().get(key)).get("status").equals("completed")) {
                    // Because && binds tighter than ||, an entry counts when shouldAgree is
                    // missing or false, or when agreedAt is above zero. For example, status
                    // "completed" with shouldAgree true and agreedAt 0 is not counted.
                    if (((HashMap) myCourses.getProgress().get(key)).get("shouldAgree") == null ||
                            !(boolean) ((HashMap) myCourses.getProgress().get(key)).get("shouldAgree")
                            || ((HashMap) myCourses.getProgress().get(key)).get("agreedAt") != null && (long) ((HashMap) myCourses.getProgress().get(key)).get("agreedAt") > 0) {
                        completedCourses++;
                    }
                }
            }
        }
        return completedCourses;
    }

    private int countNuggets(Course course) {
        // The result is just the number of keys in the nuggets map; an empty map gives 0.
        List<String> nuggetsKeys = new ArrayList();
        for (String key : course.getNuggets().keySet()) {
            nuggetsKeys.add(key);
        }
        return nuggetsKeys.size();
    }


    private MyCoursesModelContract getModel() {
        return model;
    }

    /**
     * Builds one Progress per progress key, in the map's iteration order, which may not be the
     * nugget order.
     */
    private ArrayList buildProgressList(MyCourses myCourses) {
        ArrayList progressList = new ArrayList();

        for (String key : myCourses.getProgress().keySet()) {

            Progress progress = new Progress();
            progress.setKey(key);

            // Each field has its own try, so a failed cast or setter call is printed and only that
            // field is left unset; the Progress is still added to the list.
            try {
                progress.setStatus((String) ((HashMap) myCourses.getProgress().get(key)).get("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setAgreedAt((Long) ((HashMap) myCourses.getProgress().get(key)).get("agreedAt"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setAttempted((Long) ((HashMap) myCourses.getProgress().get(key)).get("attempted"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setOverrides((HashMap) ((HashMap) myCourses.getProgress().get(key)).get("overrides"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setResult((String) ((HashMap) myCourses.getProgress().get(key)).get("result"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setScore((String) ((HashMap) myCourses.getProgress().get(key)).get("score"));
            } catch (Exception e) {
                e.printStackTrace();
            }


            progressList.add(progress);
        }
        return progressList;
    }

    /**
     * Builds one CourseDetailNugget per nugget key. The order field is copied, but the list itself
     * is not sorted here.
     */
    private ArrayList<CourseDetailNugget> buildNuggets(Course course) {

        ArrayList<CourseDetailNugget> list = new ArrayList();

        Map<String, HashMap<String, Object>> nuggetsMap = course.getNuggets();

        for (String key : nuggetsMap.keySet()) {

            CourseDetailNugget courseDetailNugget = new CourseDetailNugget();
            courseDetailNugget.setKey(key);

            // As in buildProgressList, a bad field is skipped one at a time without dropping the
            // nugget.
            try {
                courseDetailNugget
                        .setClassificationType((String) ((HashMap) nuggetsMap.get(key)).get("classificationType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                courseDetailNugget
                        .setCreatedAt((Long) ((HashMap) nuggetsMap.get(key)).get("createdAt"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                courseDetailNugget
                        .setMandatory((Boolean) ((HashMap) nuggetsMap.get(key)).get("mandatory"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                courseDetailNugget
                        .setOrder((Long) ((HashMap) nuggetsMap.get(key)).get("order"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            list.add(courseDetailNugget);

        }

        return list;
    }

    @Override
    public void showOrHideBubble(final String key, boolean shouldShow) {
        // Any key other than "course", in any letter case, and a null key are ignored.
        if (key != null) {
            if (key.equalsIgnoreCase("course")) {
                // Posts to the default EventBus, so every subscriber registered there receives
                // both the bubble event and the badge event.
                BubbleEvent event = new BubbleEvent("LEARN", shouldShow, "course");
                EventBus.getDefault().post(event);

                RedDotBadgeEvent dotBadgeEvent = new RedDotBadgeEvent("MY COURSES", shouldShow);
                EventBus.getDefault().post(dotBadgeEvent);
            }
        }
    }

    @Override
    public void removeMyCoursesListener() {
        // Does nothing once the model is gone, so it is safe to call after detachView.
        if (getModel() != null) {
            getModel().removeMyCoursesListener();
        }
    }
}
