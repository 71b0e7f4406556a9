package com.renrirel.knownuggetssdk.views.shiftSchedule.createShift;

import android.text.format.DateFormat;

import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;

import java.util.HashMap;

/**
 * Callback for existing shift data before an edit. The error and conflict fields are read here, so
 * they must be set before onShiftData runs.
 */
class CreateShiftView$26 implements CreateShiftView.CreateShiftDataListener {
    boolean error;
    String errorMessage;
    boolean showConflict;
    String conflictMessage;
    CreateShiftView createShiftView;

@Override
public void onShiftData(HashMap<String, Object> data) {
        // The progress indicator is hidden first, so it goes away on every path, including when
        // data is null.
        CreateShiftView.hideProgress(this.createShiftView);
        if (data != null) {
            // A clock-in value that is missing or not a Long resets the stored time to 0, which
            // later means "no time to show".
            if (data.containsKey("clockin") && (data.get("clockin") instanceof Long)) {
                CreateShiftView.setClockInTime(this.createShiftView, (Long) data.get("clockin"));
            } else {
                CreateShiftView.setClockInTime(this.createShiftView, 0L);
            }

            // A key that is missing or not a String clears any reference left from an earlier
            // call.
            if (data.containsKey("attInRefKey") && (data.get("attInRefKey") instanceof String)) {
                CreateShiftView.setAttendanceInRefKey(this.createShiftView, (String) data.get("attInRefKey"));
            } else {
                CreateShiftView.setAttendanceInRefKey(this.createShiftView, null);
            }
            String refKey = CreateShiftView.getAttendanceInRefKey(this.createShiftView);
            // A non-empty attendance reference means the user has already clocked in. This blocks
            // the edit and takes precedence over the error and conflict dialogs.
            if (refKey != null && !refKey.isEmpty()) {
                String clockinTime = "";
                // If no shift user is set, the message falls back to "User".
                String userName = CreateShiftView.getShiftUser(this.createShiftView) != null
                        ? CreateShiftView.getShiftUser(this.createShiftView).getFirstName() + " " + CreateShiftView.getShiftUser(this.createShiftView).getLastName() : "User";
                if (CreateShiftView.getClockInTime(this.createShiftView) != 0) {
                    try {
                        // Lower-case "am"/"pm" markers become "AM"/"PM". If formatting fails, the
                        // message simply has no time.
                        clockinTime = " at " + DateFormat.format("hh:mm aaa, dd MMM yyy", CreateShiftView.getClockInTime(this.createShiftView)).toString().replace("am", "AM").replace("pm", "PM") ;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                AlertDialogHelper.showTitleMessageDialog(this.createShiftView.getContext(), this.createShiftView.getContext().getString(ResourceIds3.neew__error_heading), userName + " has already clocked in" + clockinTime + this.createShiftView.getContext().getString(ResourceIds3.error_edit_agenda), false, false, null);

            }
            else if(error){
                CreateShiftView.showErrorDialog(this.createShiftView, errorMessage, ResourceIds3.neew__error_heading);
            }
            else if (showConflict) {
                CreateShiftView.showConflictDialog(this.createShiftView, conflictMessage);
            } else {
                if (!CreateShiftView.isLeaveMode(this.createShiftView)) {
                    CreateShiftView.editShift(this.createShiftView, false);
                } else {
                    CreateShiftView.editShiftWithLeave(this.createShiftView, false);
                }
            }
        } else {
            if(error){
                CreateShiftView.showErrorDialog(this.createShiftView, errorMessage, ResourceIds3.neew__error_heading);
            }
            else if (showConflict) {
                CreateShiftView.showConflictDialog(this.createShiftView, conflictMessage);
            } else {
                if (!CreateShiftView.isLeaveMode(this.createShiftView)) {
                    CreateShiftView.editShift(this.createShiftView, false);
                } else {
                    CreateShiftView.editShiftWithLeave(this.createShiftView, false);
                }
            }
        }
    }
}
