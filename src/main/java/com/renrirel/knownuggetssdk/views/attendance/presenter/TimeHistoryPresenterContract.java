/*
 * Presenter contract for time history: a view request for cached events, plus the two model
 * callbacks for success and failure.
 */
package com.renrirel.knownuggetssdk.views.attendance.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.IBase;

import java.util.ArrayList;

public interface TimeHistoryPresenterContract extends IBase {
    void getCacheData(Context context, User currentUser);
    void onCacheDataReceived(ArrayList<AttendanceEvent> events);
    void onCacheDataRetrievingFailed();
}
