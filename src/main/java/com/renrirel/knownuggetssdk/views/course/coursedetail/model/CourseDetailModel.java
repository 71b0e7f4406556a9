/*
 * Loads the nugget content behind course entries from Firebase Realtime Database, watches the
 * user's course progress, and reports the results to an attached presenter. getNuggets fetches
 * every entry in one batch through Helper.getNuggets. getNugget reads a single nugget node, copies
 * its payload map and applies per-course progress overrides before handing the entry back.
 * addShouldAgreeStatus writes a flag, and addCourseProgressListener keeps a listener that resends
 * every progress record on each change. Each callback checks for a presenter at delivery time, so
 * results that arrive after detachPresenter are dropped.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.model;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Hit;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.coursedetail.presenter.CourseDetailPresenter;
import com.renrirel.knownuggetssdk.views.course.coursedetail.presenter.CourseDetailPresenterContract;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CourseDetailModel implements CourseDetailModelContract {

    /**
     * Set by attachPresenter and cleared by detachPresenter; asynchronous callbacks read it
     * through getPresenter only when they fire.
     */
    CourseDetailPresenterContract presenter;

    private CourseDetailPresenterContract getPresenter() {
        return presenter;
    }

    /**
     * The attempted count is copied inside its own try block, so a missing progress record only
     * prints an exception, and the override block below still runs its own null checks.
     */
    private void applyProgressOverrides(Nugget nugget, CourseDetailNugget courseDetailNugget){

        try {
            nugget.setAttempted(courseDetailNugget.getProgress().getAttempted());
        } catch (Exception e){
            e.printStackTrace();
        }

        // Each key is applied only when it is present with the expected boxed type. For example,
        // "passMark" stored as Long 70 sets a pass mark of 70, while an Integer or Double under
        // that key is ignored.
        if (courseDetailNugget.getProgress() != null && courseDetailNugget.getProgress().getOverrides() != null) {
            HashMap<String, Object> progressOverrides = courseDetailNugget.getProgress().getOverrides();
            //override nugget settings with the course progress values
            if (progressOverrides.containsKey("attempts") &&
                    progressOverrides.get("attempts") instanceof Long) {
                nugget.setAttempts((Long) progressOverrides.get("attempts"));
            }
            if (progressOverrides.containsKey("isTimer") &&
                    progressOverrides.get("isTimer") instanceof Boolean) {
                nugget.setIsTimer((Boolean) progressOverrides.get("isTimer"));
            }
            if (progressOverrides.containsKey("passMark") &&
                    progressOverrides.get("passMark") instanceof Long) {
                nugget.setPassMark((Long) progressOverrides.get("passMark"));
            }
            if (progressOverrides.containsKey("showAnswer") &&
                    progressOverrides.get("showAnswer") instanceof Boolean) {
                nugget.setShowAnswer((Boolean) progressOverrides.get("showAnswer"));
            }
            if (progressOverrides.containsKey("deadline") &&
                    progressOverrides.get("deadline") instanceof Long) {
                nugget.setDeadline((Long) progressOverrides.get("deadline"));
            }
            if (progressOverrides.containsKey("instruction") &&
                    progressOverrides.get("instruction") instanceof String) {
                nugget.setInstruction((String) progressOverrides.get("instruction"));
            }
        }
    }

    /**
     * Replaces the nugget payload's map with the raw "payload" child when that child is a map;
     * nugget.getPayload() must be non-null for this to succeed.
     */
    private void applyPayloadMap(HashMap hashMap, Nugget nugget){

        if (hashMap != null && nugget != null){
            if (hashMap.containsKey("payload")){
                if (hashMap.get("payload")instanceof HashMap){
                    nugget.getPayload().setPayloadMap((HashMap) hashMap.get("payload"));
                }
            }
        }
    }

    @Override
    public void attachPresenter(CourseDetailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void detachPresenter() {
        this.presenter = null;
    }

    /**
     * Each entry becomes a Hit carrying its key as the id and its classification type; a null list
     * makes no request and triggers no callback.
     */
    @Override
    public void getNuggets(final ArrayList<CourseDetailNugget> courseDetailNuggets, Context context) {

        if (courseDetailNuggets != null) {
            ArrayList<Hit> nuggetHits = new ArrayList<>();
            for (CourseDetailNugget item : courseDetailNuggets) {
                Hit hit = new Hit();
                hit.set_id(item.getKey());
                hit.setClassificationType(item.getClassificationType());
                nuggetHits.add(hit);
            }
            // continueWith runs whatever the outcome: a null result reports onNuggetFailed, and a
            // result is passed on together with the original entries so the presenter can pair
            // them.
            Helper.getNuggets(context,nuggetHits).continueWith(new Continuation<List<Nugget>, Object>() {
                @Override
                public Object then(Task<List<Nugget>> task) {
                    if (task.getResult() != null) {
                        if (getPresenter() != null) {
                            getPresenter().onNuggetFetchSuccess(task.getResult(), courseDetailNuggets);
                        }
                    } else {
                        if (getPresenter() != null) {
                            getPresenter().onNuggetFailed();
                        }
                    }
                    return null;
                }
            });
        }
    }


    @Override
    public void getNugget(final CourseDetailNugget courseDetailNugget, Context context) {

        String org = DataUtils.getOrganization(context);
        // The node lives at clientOrgRef/org/nuggets/classificationType/key; keepSynced keeps a
        // local copy current, and the single-value listener fires once.
        DatabaseReference nuggetsRef = Helper.clientOrgRef(context).child(org)
                .child("nuggets")
                .child(courseDetailNugget.getClassificationType())
                .child(courseDetailNugget.getKey());
        nuggetsRef.keepSynced(true);
        nuggetsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the node is absent, which reports onNuggetFailed; a present
                // value that fails to map only prints the exception, and no callback is made.
                if (dataSnapshot.getValue() != null ) {
                    try {
                        Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        if (nugget != null) {
                            nugget.setKey(dataSnapshot.getKey());

                            //applying course nugget payload
                            applyPayloadMap((HashMap)dataSnapshot.getValue(),nugget);

                            //applying course nugget overrides
                            applyProgressOverrides(nugget,courseDetailNugget);

                            // The nugget is attached to the entry only while a presenter is
                            // attached to receive it.
                            if (getPresenter() != null) {
                                courseDetailNugget.setNugget(nugget);
                                getPresenter().onNuggetSuccess(courseDetailNugget);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    if (getPresenter() != null) {
                        getPresenter().onNuggetFailed();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    @Override
    public void addShouldAgreeStatus(Context context, String organizationId, String nuggetId) {
        String org = DataUtils.getOrganization(context);
        DatabaseReference userFeedRef = Helper.clientOrgRef(context)
                .child(org)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child("course")
                .child(organizationId)
                .child("progress")
                .child(nuggetId)
                .child("shouldAgree");
        userFeedRef.setValue(true);
    }

    @Override
    public void addCourseProgressListener(Context context, String organizationId) {
        String org = DataUtils.getOrganization(context);
        DatabaseReference userFeedRef = Helper.clientOrgRef(context)
                .child(org)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child("course")
                .child(organizationId)
                .child("progress");
        userFeedRef.keepSynced(true);
        userFeedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Updates are skipped when the node is empty or no presenter is attached.
                if (dataSnapshot.getValue() != null && getPresenter() != null) {
                    ArrayList<Progress> progresses = new ArrayList<>();
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        Progress progress = d.getValue(Progress.class);
                        // The child key, the nugget id, is stored on each Progress because it is
                        // not part of the child's value.
                        progress.setKey(d.getKey());
                        progresses.add(progress);
                    }
                    getPresenter().onProgressChanged(progresses);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
