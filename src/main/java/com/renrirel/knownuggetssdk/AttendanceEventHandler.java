package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import com.google.firebase.auth.FirebaseAuth;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

/**
 * Acts on the latest attendance event: a check-in binds the app lifecycle and shows a notification
 * for that project, while a check-out or no event leads to a sign-out.
 */
class AttendanceEventHandler implements Continuation {
    final AssignedProjectsHandler assignedProjectsHandler;

    AttendanceEventHandler(AssignedProjectsHandler assignedProjectsHandler2) {
        this.assignedProjectsHandler = assignedProjectsHandler2;
    }

    @Override
    public Object then(Task eventTask) {
        if (eventTask.getResult() == null) {
            FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.assignedProjectsHandler.context)).signOut();
        } else if (((AttendanceEvent) eventTask.getResult()).getEvent().equals("checkIn")) {
            KnowNuggetsSDK knowNuggetsSDK = this.assignedProjectsHandler.sdk;
            AssignedProjectsHandler assignedProjectsHandler2 = this.assignedProjectsHandler;
            KnowNuggetsSDK.bindAppLifecycleFor(knowNuggetsSDK, assignedProjectsHandler2.context, ((AttendanceEvent) eventTask.getResult()).getProject(), ((AttendanceEvent) eventTask.getResult()).getKey());
            KnowNuggetsSDK knowNuggetsSDK2 = this.assignedProjectsHandler.sdk;
            AssignedProjectsHandler assignedProjectsHandler3 = this.assignedProjectsHandler;
            KnowNuggetsSDK.showNotificationFor(knowNuggetsSDK2, assignedProjectsHandler3.context, ((AttendanceEvent) eventTask.getResult()).getProject());
        } else if (((AttendanceEvent) eventTask.getResult()).getEvent().equals("checkOut")) {
            FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.assignedProjectsHandler.context)).signOut();
        }
        return null;
    }
}
