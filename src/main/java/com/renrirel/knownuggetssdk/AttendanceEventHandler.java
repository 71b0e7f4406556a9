/*
 * Acts on the latest attendance event found for the user. No event, or a check-out, signs the user
 * out of the SDK's Firebase app. A check-in rebinds app lifecycle tracking to that event's project
 * and key and shows the project notification. It takes sdk and context from the
 * AssignedProjectsHandler that created it.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import com.google.firebase.auth.FirebaseAuth;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

class AttendanceEventHandler implements Continuation {
    final AssignedProjectsHandler assignedProjectsHandler;

    AttendanceEventHandler(AssignedProjectsHandler assignedProjectsHandler) {
        this.assignedProjectsHandler = assignedProjectsHandler;
    }

    @Override
    public Object then(Task eventTask) {
        if (eventTask.getResult() == null) {
            FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.assignedProjectsHandler.context)).signOut();
        } else if (((AttendanceEvent) eventTask.getResult()).getEvent().equals("checkIn")) {
            KnowNuggetsSDK lifecycleSdk = this.assignedProjectsHandler.sdk;
            AssignedProjectsHandler lifecycleHandler = this.assignedProjectsHandler;
            // Lifecycle binding runs before the notification, and both use the same project read
            // from the event.
            KnowNuggetsSDK.bindAppLifecycleFor(lifecycleSdk, lifecycleHandler.context, ((AttendanceEvent) eventTask.getResult()).getProject(), ((AttendanceEvent) eventTask.getResult()).getKey());
            KnowNuggetsSDK notificationSdk = this.assignedProjectsHandler.sdk;
            AssignedProjectsHandler notificationHandler = this.assignedProjectsHandler;
            KnowNuggetsSDK.showNotificationFor(notificationSdk, notificationHandler.context, ((AttendanceEvent) eventTask.getResult()).getProject());
        } else if (((AttendanceEvent) eventTask.getResult()).getEvent().equals("checkOut")) {
            FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.assignedProjectsHandler.context)).signOut();
        }
        return null;
    }
}
