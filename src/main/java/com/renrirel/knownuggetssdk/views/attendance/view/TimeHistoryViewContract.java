/*
 * Callbacks through which a view receives cached attendance events, or notice that retrieving them
 * failed.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

import java.util.ArrayList;

public interface TimeHistoryViewContract {
    void onCacheDataReceived(ArrayList<AttendanceEvent> cacheEvents);

    void onCacheDataRetrievingFailed();
}
