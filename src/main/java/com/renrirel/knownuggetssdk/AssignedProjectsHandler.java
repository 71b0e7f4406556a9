/*
 * Bolts continuation that runs after the user's assigned projects are loaded and decides whether
 * the signed-in session goes on. A failed or cancelled load is only logged. An empty list, or one
 * holding only nulls, signs the user out of the SDK's Firebase app. Otherwise the latest
 * attendance event is fetched and passed to AttendanceEventHandler, which reads this handler's sdk
 * and context.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.renrirel.knownuggetssdk.modelClasses.geofence.GeofencedProject;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import attendance.AttendanceHelper;

class AssignedProjectsHandler implements Continuation {
    final KnowNuggetsSDK sdk;
    final Context context;

    AssignedProjectsHandler(KnowNuggetsSDK sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    @Override
    public Object then(Task projectsTask) {
        // Cancellation and failure are checked before completion because a faulted or cancelled
        // Bolts task also counts as completed.
        if (projectsTask.isCancelled() || projectsTask.isFaulted()) {
            LogHelper.logDebug("KnowNuggetsSDK", "Error while retrieving assigned projects");
        } else if (projectsTask.isCompleted()) {
            if (((List) projectsTask.getResult()).isEmpty()) {
                FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.context)).signOut();
            } else {
                // Null entries are dropped. For example, a result of [null, p1] keeps one project,
                // while [null] leaves the list empty and leads to the sign-out below.
                List<GeofencedProject> geofencedProjects = new ArrayList<>();
                for (int i = 0; i < ((List) projectsTask.getResult()).size(); i++) {
                    if (((List) projectsTask.getResult()).get(i) != null) {
                        geofencedProjects.add((GeofencedProject) ((List) projectsTask.getResult()).get(i));
                    }
                }
                if (geofencedProjects.isEmpty()) {
                    FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.context)).signOut();
                } else {
                    AttendanceHelper.getLatestAttendanceEvent(this.context).continueWith(new AttendanceEventHandler(this));
                }
            }
        }
        return null;
    }
}
