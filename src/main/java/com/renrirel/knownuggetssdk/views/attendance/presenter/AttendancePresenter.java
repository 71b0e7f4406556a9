/*
 * Connects an attendance screen to its model and to AttendanceRecorder. Check-in and check-out
 * requests go to the recorder, and the string its task returns decides whether the caller's multi
 * callbacks get a success call with that string and a toast is shown, or they get onError.
 * Special-field changes become view updates that show or hide the add-another control. The
 * constructor creates the model and hands it this presenter. Methods that use the view or model
 * check them for null, so calls after destroy do nothing.
 */
package com.renrirel.knownuggetssdk.views.attendance.presenter;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;

import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.attendance.model.AttendanceModel;
import com.renrirel.knownuggetssdk.views.attendance.model.AttendanceModelContract;
import com.renrirel.knownuggetssdk.views.attendance.view.AttendanceView;
import com.renrirel.knownuggetssdk.views.attendance.view.AttendanceViewContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;
import java.util.HashMap;

import app.attendance.AttendanceRecorder;

public class AttendancePresenter implements AttendancePresenterContract{

    /**
     * Cleared to null by destroy, so every use goes through getView with a null check.
     */
    private AttendanceViewContract view;
    /**
     * Created by the constructor and released in destroy; may be null afterwards.
     */
    private AttendanceModelContract model;

    /**
     * The model receives this presenter so it can report back to it.
     */
    public AttendancePresenter(AttendanceViewContract view) {
        this.view = view;
        model = new AttendanceModel(this);
    }

    private AttendanceModelContract getModel() {
        return model;
    }

    private AttendanceViewContract getView() {
        return view;
    }


    /**
     * Caching needs the stored user from DataUtils; with no user, or after destroy, the data is
     * silently dropped.
     */
    @Override
    public void cacheCheckInData(Context context, String data) {
        User user = DataUtils.getUser(context);
        if (user != null) {
            if (getModel() != null) {
                getModel().cacheCheckInData(context, user, data);
            }
        }
    }

    /**
     * Arguments go to the recorder in its own order: null fills the slot between cacheKey and
     * additionalText, and isAuto comes before project. The view is not used, so this still works
     * after destroy.
     */
    @Override
    public void checkIn(final Context context, double lat, double lng, String formattedAddress, byte[] imageByte, String specialFieldText, ArrayList<KBeacon> beaconApprovedList,
                        KBeacon approvedBeacon, boolean isAddAnother, String nuggetIdToOpen, Boolean showReward, String jobsiteId, String cacheKey,
                        String additionalText, Object jobsite, Project project, boolean isAuto, HashMap<String, Object> extra, final AttendanceView.AttendanceMultiCallbacks multiCheckinCallbacks) {

        AttendanceRecorder.recordCheckIn(context, lat, lng, formattedAddress, imageByte, specialFieldText, beaconApprovedList,
                approvedBeacon, isAddAnother, nuggetIdToOpen, showReward, jobsiteId, cacheKey, null, additionalText, jobsite,
                isAuto, project, extra).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                // Success needs a non-null, non-empty result on a task that is neither cancelled
                // nor faulted; a task yielding "" counts as a failure and reaches onError.
                if (task.getResult() != null && !task.getResult().isEmpty() && !task.isCancelled() && !task.isFaulted()) {

                    if (task.getResult() != null && !task.getResult().isEmpty()) {

                        if (multiCheckinCallbacks != null) {
                            multiCheckinCallbacks.multiCheckedIn(task.getResult());
                        }
                        // The toast is shown whether or not callbacks were supplied.
                        AttendanceRecorder.showNuggetToast(context, task.getResult(), ResourceIds3.checkInResId, "checkIn");


                    }
                } else {
                  if (multiCheckinCallbacks != null){
                      multiCheckinCallbacks.onError();
                  }


                }
                return null;
            }
        });

    }

    /**
     * Mirrors checkIn, passing "" in the recorder slot after currentCheckinId.
     */
    @Override
    public void checkOut(final Context context, String jobsiteId, double lat, double lng, String formattedAddress, byte[] imageByte, String specialField,
                         ArrayList<KBeacon> beaconApprovedList, KBeacon approvedBeacon, boolean isAddAnother, String nuggetIdToOpen, Boolean showReward,
                         String specialField2, String currentCheckinId, Project project, boolean isAuto, HashMap<String, Object> extra,
                         final AttendanceView.AttendanceMultiCallbacks multiCheckoutCallbacks) {
        AttendanceRecorder.recordCheckOut(context, jobsiteId, lat, lng, formattedAddress, imageByte, specialField, beaconApprovedList,
                approvedBeacon, isAddAnother, nuggetIdToOpen, showReward, specialField2, currentCheckinId, "",
                isAuto, project, extra).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                // Only the result string is checked here, not the cancelled or faulted flags; a
                // null or empty result goes to onError.
                if (task.getResult() != null && !task.getResult().isEmpty()) {

                    if (multiCheckoutCallbacks != null) {
                        multiCheckoutCallbacks.multiCheckedOut(task.getResult());
                    }
                    AttendanceRecorder.showNuggetToast(context, task.getResult(), ResourceIds3.checkOutResId, "checkOut");

                } else {

                    if (multiCheckoutCallbacks != null){
                        multiCheckoutCallbacks.onError();
                    }


                }
                return null;
            }
        });

    }

    @Override
    public void getSpecialField(Context context) {
        User user = DataUtils.getUser(context);

        if (user != null) {

            if (getModel() != null) {
                // The model is not asked for the special field here.
            }
        }
    }

    /**
     * A null value hides add-another and shows empty text. Any non-null value, even "", shows
     * add-another and that text.
     */
    @Override
    public void onSpecialFieldChange(String specialField) {

        if (specialField == null) {
            if (getView() != null) {
                getView().hideAddAnother();
                getView().showSpecialField("");
            }
        }else {
            if (getView() != null) {
                getView().showAddAnother();
                getView().showSpecialField(specialField);
            }
        }
    }

    /**
     * The view is dropped first, then the model is told to release its resources and the reference
     * is cleared, so later calls find both null.
     */
    @Override
    public void destroy() {

        view = null;

        if (model != null) {
            model.destroy();
        }
        model = null;
    }
}
