/*
 * Forwards app visibility changes to static KnowNuggetsSDK calls, using the sdk and context it was
 * built with. Going to the background passes the checked-in project, and coming back reloads
 * cached content.
 */
package com.renrirel.knownuggetssdk;

import android.content.Context;

import lifecycle.AppLifecycleTracker;

/**
 * Bound while a kiosk user is checked in to a project (AttendanceEventHandler): when the app goes
 * to the background the checked-in notification for the project is shown, and when it comes back
 * the latest attendance event is checked again, which signs the user out after a check-out.
 */
class AppLifecycleListener implements AppLifecycleTracker.Listener {
    private final KnowNuggetsSDK sdk;
    private final Context context;
    private final String project;
    private final String eventKey;

    /**
     * Built with everything the two callbacks need, so the listener keeps no other state.
     */
    AppLifecycleListener(KnowNuggetsSDK sdk, Context context, String project, String eventKey) {
        this.sdk = sdk;
        this.context = context;
        this.project = project;
        this.eventKey = eventKey;
    }

    @Override
    public void onAppForeground() {
        KnowNuggetsSDK.loadCachedContentFor(sdk, context);
    }

    @Override
    public void onAppBackground() {
        KnowNuggetsSDK.showNotificationFor(sdk, context, project);
    }
}
