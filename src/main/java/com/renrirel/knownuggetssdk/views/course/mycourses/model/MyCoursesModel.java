/*
 * Streams a user's course feed from Firebase Realtime Database to an attached presenter.
 * addListenerForMyCourses picks a per-user feed path and listens to its newest entries by
 * createdAt. For each entry that is added, changed or removed, it calls observeCourse, which reads
 * the matching course node once and reports it with the entry attached. attachPresenter must come
 * before addListenerForMyCourses, which does nothing without a presenter. Every callback checks
 * the shared presenter field before calling it, and removeMyCoursesListener detaches only the
 * listeners stored by the most recent calls.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.model;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.renrirel.knownuggetssdk.views.course.mycourses.presenter.MyCoursesPresenterContract;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCoursesModel implements MyCoursesModelContract {

    /**
     * Feed entries accepted by onChildAdded; checked with contains before a newly added entry is
     * looked up and reported.
     */
    private ArrayList courses;
    /**
     * changedType, addedType and removedType are the three event kinds passed to observeCourse,
     * compared ignoring case to pick the presenter callback.
     */
    private String changedType;
    private String addedType;
    private String removedType;
    /**
     * Starts at -1; the emptiness probe sets it to 0 when the feed has no entries.
     */
    private int courseCount;
    /**
     * createdAt of the entry returned by the emptiness probe; stays 0 until the probe sees a valid
     * map-valued entry.
     */
    private long latestCreatedAt;

    /**
     * Listener and reference fields are kept so removeMyCoursesListener can detach them; each
     * later call to addListenerForMyCourses or observeCourse overwrites them.
     */
    private ValueEventListener latestListener;
    private ChildEventListener childListener;
    /**
     * coursesQuery is the current user's feed node; courseRef is the course node looked up most
     * recently.
     */
    private DatabaseReference coursesQuery, courseRef;
    private ValueEventListener courseListener;

    private MyCoursesPresenterContract presenter;

    public MyCoursesModel() {
        this.courses = new ArrayList();
        this.changedType = "changed";
        this.addedType = "added";
        this.removedType = "removed";
        this.courseCount = -1;
        this.latestCreatedAt = 0;
    }

    private MyCoursesPresenterContract getPresenter() {
        return presenter;
    }

    @Override
    public void attachPresenter(MyCoursesPresenterContract presenter) {
        this.presenter = presenter;
    }

    /**
     * After this, callbacks that are still registered find no presenter and drop their results,
     * but the Firebase listeners stay attached until removeMyCoursesListener runs.
     */
    @Override
    public void detachPresenter() {
        this.presenter = null;
    }

    /**
     * Reads the course node named by the feed entry's key once and forwards it under the callback
     * chosen by TYPE. A null or empty key returns without any callback. The course gets the entry
     * attached, so the presenter sees both the course data and the user's entry, such as its
     * progress.
     */
    private void observeCourse(final Context context, final MyCourses myCourses, final String TYPE) {
        if (myCourses.getKey() != null && !myCourses.getKey().isEmpty()) {
            String organization = DataUtils.getOrganization(context);

            courseRef = Helper.clientOrgRef(context)
                    .child(organization)
                    .child("nuggets")
                    .child("course")
                    .child(myCourses.getKey());

            // keepSynced keeps a local copy of this node current, so later reads of the same
            // course can be served from the cache.
            courseRef.keepSynced(true);

            courseListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Detaches itself before handling the data, so the result is processed a
                    // single time.
                    courseRef.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        try {
                            // Mapping into Course can throw on mismatched data; the catch only
                            // prints the trace and sends no callback.
                            Course course = dataSnapshot.getValue(Course.class);
                            course.setKey(dataSnapshot.getKey());
                            course.setMyCourses(myCourses);
                            if (getPresenter() != null) {
                                // A TYPE that matches none of the three kinds fires no callback.
                                if (TYPE.equalsIgnoreCase(addedType)) {
                                    getPresenter().onMyCoursesAdded(course);
                                } else if (TYPE.equalsIgnoreCase(changedType)) {
                                    getPresenter().onMyCourseModified(course);
                                } else if (TYPE.equalsIgnoreCase(removedType)) {
                                    getPresenter().onMyCourseRemoved(course);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A missing course node is reported as a failure, even when the entry was
                        // being reported as removed.
                        if (getPresenter() != null) {
                            getPresenter().onMyCoursesFailed();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (getPresenter() != null) {
                        getPresenter().onMyCoursesFailed();
                    }
                }
            };
            courseRef.addListenerForSingleValueEvent(courseListener);
        }
    }

    @Override
    public void addListenerForMyCourses(final Context context, int limit, String feedType) {
        if (getPresenter() != null) {
            final String organization = DataUtils.getOrganization(context);

            if (feedType.equalsIgnoreCase("myCourses")) {
                coursesQuery = Helper.clientOrgRef(context)
                        .child(organization)
                        .child("userFeed")
                        .child(Helper.getUserUid(context))
                        .child("course");
            } else if (feedType.equalsIgnoreCase("completed")) {
                coursesQuery = Helper.clientOrgRef(context)
                        .child(organization)
                        .child("completedFeed")
                        .child(Helper.getUserUid(context))
                        .child("course");
            }

            // Orders by createdAt and keeps the last limit children, which are the newest. With
            // limit 10 and ten entries present, an entry with a later createdAt enters the window
            // and the oldest leaves it. Firebase reports this through onChildAdded and
            // onChildRemoved.
            final Query limitQuery = coursesQuery
                    .orderByChild("createdAt")
                    .limitToLast(limit);
            limitQuery.keepSynced(true);
            childListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.getValue() != null) {
                        try {
                            MyCourses myCourse = dataSnapshot.getValue(MyCourses.class);
                            // Invalid entries are not stored and are reported as a failure; the
                            // rules live in EntityValidators.
                            if (EntityValidators.isValidCourse(myCourse)) {
                                myCourse.setKey(dataSnapshot.getKey());

                                // Only entries not already held are looked up and reported as
                                // added.
                                if (!courses.contains(myCourse)) {
                                    courses.add(myCourse);
                                    observeCourse(context, myCourse, addedType);
                                }
                            } else {
                                if (getPresenter() != null) {
                                    getPresenter().onMyCoursesFailed();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.getValue() != null) {
                        try {
                            MyCourses myCourse = dataSnapshot.getValue(MyCourses.class);
                            if (myCourse != null) {
                                myCourse.setKey(dataSnapshot.getKey());
                                observeCourse(context, myCourse, changedType);
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    LogInstrumentation.d("MYCOURSES", "removedCallled" + dataSnapshot.getValue());
                    if (dataSnapshot.getValue() != null) {
                        try {
                            MyCourses myCourse = dataSnapshot.getValue(MyCourses.class);
                            if (myCourse != null) {
                                myCourse.setKey(dataSnapshot.getKey());
                                observeCourse(context, myCourse, removedType);
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (getPresenter() != null) {
                        getPresenter().onMyCoursesFailed();
                    }
                }
            };


            // Only a call with limit 10 runs the probe; any other limit attaches the child
            // listener alone.
            if (limit == 10) {
                // One-shot read of a single entry to detect an empty feed
                final Query query = coursesQuery
                                .limitToLast(1)
                        .orderByChild("createdAt");

                // Added with addValueEventListener but removed on its first result, so it acts
                // once.
                latestListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        query.removeEventListener(latestListener);
                        if (dataSnapshot.getValue() != null) {
                            try {
                                Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                                for (DataSnapshot ds : children) {
                                    if (ds != null) {
                                        try {
                                            // Only map-valued children are read as feed entries;
                                            // any other value is skipped.
                                            if (ds.getValue() != null && ds.getValue().getClass() == HashMap.class) {
                                                MyCourses myCourse = ds.getValue(MyCourses.class);
                                                if (EntityValidators.isValidCourse(myCourse)) {
                                                    myCourse.setKey(ds.getKey());

                                                    // With limitToLast(1), at most one child is seen
                                                    // here, so this records that entry's createdAt.
                                                    latestCreatedAt = myCourse.getCreatedAt();
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            // An empty feed sets courseCount to 0 and calls onNoCourses; the child
                            // listener attached below then delivers no additions.
                            courseCount = 0;
                            if (getPresenter() != null) {
                                getPresenter().onNoCourses();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (getPresenter() != null) {
                            getPresenter().onMyCoursesFailed();
                        }
                    }
                };

                query.addValueEventListener(latestListener);
            }
            // Attached after the probe for both feed types; each of the limit newest entries
            // arrives first through onChildAdded.
            limitQuery.addChildEventListener(childListener);
        }
    }

    @Override
    public void removeMyCoursesListener() {
        // The probe listener is always present when limit was 10. When it is null, the child
        // listener is still removed. Both are removed from coursesQuery, not from the limited
        // query they were added to.
        if (coursesQuery != null && childListener != null) {
            coursesQuery.removeEventListener(childListener);
        }
        if (coursesQuery != null && latestListener != null) {
            coursesQuery.removeEventListener(latestListener);
        }

        // Only the most recent lookup's listener is removed; single-value listeners also end after
        // their first result.
        if (courseRef!=null && courseListener!=null)
            courseRef.removeEventListener(courseListener);
    }
}
