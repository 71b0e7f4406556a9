/*
 * Defines the operations an attendance view can ask of its presenter: recording check-ins and
 * check-outs with location, image, beacon and jobsite details, caching check-in data, and reacting
 * to special-field edits. Teardown comes from IBase.
 */
package com.renrirel.knownuggetssdk.views.attendance.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.views.IBase;
import com.renrirel.knownuggetssdk.views.attendance.view.AttendanceView;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;
import java.util.HashMap;

public interface AttendancePresenterContract extends IBase {
    /**
     * The result is reported through multiCheckinCallbacks, which may be null.
     */
    void checkIn(Context context, double lat, double lng, String formattedAddress, byte[] imageByte, String specialFieldText, ArrayList<KBeacon> beaconApprovedList,
                 KBeacon approvedBeacon, boolean isAddAnother, String nuggetIdToOpen, Boolean showReward, String jobsiteId, String cacheKey,
                 String additionalText, Object jobsite, Project project, boolean isAuto,
                 HashMap<String, Object> extra, AttendanceView.AttendanceMultiCallbacks multiCheckinCallbacks);

    /**
     * The result is reported through multiCheckoutCallbacks, which may be null.
     */
    void checkOut(Context context, String jobsiteId, double lat, double lng, String formattedAddress, byte[] imageByte, String specialField,
                  ArrayList<KBeacon> beaconApprovedList, KBeacon approvedBeacon, boolean isAddAnother, String nuggetIdToOpen, Boolean showReward,
                  String specialField2, String currentCheckinId, Project project, boolean isAuto,
                  HashMap<String, Object> extra, AttendanceView.AttendanceMultiCallbacks multiCheckoutCallbacks);

    void getSpecialField(Context context);

    /**
     * A null value hides the add-another control.
     */
    void onSpecialFieldChange(String specialField);

    /**
     * The data is stored against the current stored user.
     */
    void cacheCheckInData(Context context, String data);
}
