/*
 * Moves one of the current user's courses from the in-progress feed to the completed feed in the
 * Firebase Realtime Database. getCourses reads the course once from userFeed/<uid>/course/<id>
 * under the organization. If the course has a classification type, getCourses marks it completed
 * and passes it to setCoursesInCompleted. That method writes it under completedFeed, deletes the
 * userFeed entry, records a consumption event and removes matching blocking nuggets.
 */
package com.renrirel.knownuggetssdk.views.course;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public class CourseFbHelper {
    public static void getCourses(Context context, String id) {
        LogInstrumentation.d("courseComplete", "getCourse " + id);

        String organization = DataUtils.getOrganization(context);

        DatabaseReference databaseReference = Helper.clientOrgRef(context)
                .child(organization)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child("course")
                .child(id);

        // keepSynced keeps this location in the local cache, so the single read can be answered
        // from synced data.
        databaseReference.keepSynced(true);

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node gives a null value and nothing happens; the same is true of an
                // entry without a classification type.
                if (snapshot.getValue() != null) {
                    MyCourses feedResponse = snapshot.getValue(MyCourses.class);
                    if (feedResponse.getClassificationType() != null && !feedResponse.getClassificationType().isEmpty()) {
                        feedResponse.setIsCompleted(true);
                        // The key is cleared before the copy is written to the completed location.
                        feedResponse.setKey(null);

                        setCoursesInCompleted(context, id, feedResponse);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Can be called directly with an already-built course record; it does not check that the
     * userFeed entry exists.
     */
    public static void setCoursesInCompleted(Context context, String id, MyCourses feedresponse) {
        LogInstrumentation.d("courseComplete", "" + id);

        String organization = DataUtils.getOrganization(context);

        // The completed copy is written before the in-progress entry is removed, and neither write
        // is awaited.
        Helper.clientOrgRef(context)
                .child(organization)
                .child("completedFeed")
                .child(Helper.getUserUid(context))
                .child("course")
                .child(id).setValue(feedresponse);

        Helper.clientOrgRef(context)
                .child(organization)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child("course")
                .child(id).removeValue();

        // Describes the course as a Nugget so the shared event and blocking-nugget helpers can
        // accept it.
        Nugget nugget = new Nugget();
        nugget.setClassificationType("course");
        nugget.setKey(id);
        nugget.setType("course");

        Helper.recordConsumptionEvent(context, nugget);

        BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(context, nugget.getKey());
    }
}
