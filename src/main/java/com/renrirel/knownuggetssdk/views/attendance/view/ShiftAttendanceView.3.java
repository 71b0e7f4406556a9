package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.attendance.AttendanceRecorder;
import app.attendance.AttendanceWriter;
import app.config.OrgConfigCache;
import location.LocationHelper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.attendance.AttendanceGeoMapActivity;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger2;
import com.renrirel.knownuggetssdk.utils.LocationCodeHelper;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.renrirel.knownuggetssdk.utils.TimeFormatUtils;
import com.renrirel.knownuggetssdk.views.attendance.AttendanceGeoDistanceHelper;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class ShiftAttendanceView extends LinearLayout
        implements View.OnClickListener,
        BeaconApiHelper.BeaconApiListener,
        AttendanceViewContract,
        ShiftCameraCallback {

    private ProgressDialog loadingDialog;
    private ShiftListItem shiftListItem;
    private AlertDialog alertDialog;
    private User currentUser;
    private User checkedInUser;
    private AttendancePresenterContract presenter;
    private TextView detailText;
    private String checkInProject;
    private LinearLayout actionLayout;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private boolean timerRunning;
    private boolean pendingCheckOut;
    private Button checkInButton;
    private Button checkOutButton;
    private LinearLayout listLayout;
    private AttendanceViewPermCallbacks permCallbacks;
    private Button actionButton;
    private LinearLayout contentLayout;
    private TextView dateLabel;
    private String deviceId;
    private TextView checkedInLabel;
    private String eventKey;
    private TextView timerText;
    private TextView dateLabelText;
    private TextView hintLabel;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private String departmentName;
    private LinearLayout breakLayout;
    private AttendanceViewListener attendanceListener;
    private ProjectsTimeOutHandler timeOutHandler;
    private LinearLayout activeLayout;
    private KBeacon beacon;
    private LinearLayout footerLayout;
    private String checkInDateText;
    private TextView addressText;
    private TextView checkOutTimeText;
    private TextView projectNameText;
    private RelativeLayout emptyStateLayout;
    private RelativeLayout checkedInLayout;
    private RelativeLayout centerLayout;
    private RelativeLayout clockOutPanel;
    private ProgressDialog progressDialog;
    private long checkInTime2 = 0L;
    private ArrayList beacons = new ArrayList<>();
    /**
     * getDefaultAdapter returns null on devices without Bluetooth, so every use checks for null.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean beaconEnabled = false;
    private boolean beaconClockOutEnabled = false;
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;
    private List pendingList = new ArrayList<>();
    private boolean attendanceStarted = false;
    private boolean cancelled = false;
    private boolean cameraEnabled = false;
    private boolean showDepartment = false;
    private boolean checkInInProgress = false;
    private boolean retryPending = false;
    private boolean bluetoothWasOff = false;
    private boolean disableGps = false;
    /**
     * "none" means no QR scan is configured for that direction; an empty string is treated the
     * same way when choosing the location name.
     */
    private String attendanceInQrConfig = "none";
    private String attendanceOutQrConfig = "none";
    private String gpsLocationName = "";
    private boolean successDialogPending = false;
    private String scannedLocationCode = "";
    private boolean suppressSuccessDialog = false;
    private byte[] photoBytes = null;

    public interface ShiftSuccessMessageListener {
        void onCloseClicked();
    }

    public interface AttendanceViewListener {
        String getApiKey();

        void onCheckInClicked(Context context, boolean isCheckIn, final ShiftCameraCallback shiftCameraCallback);

        void onCheckOutClicked(Context context, boolean isCheckIn, final ShiftCameraCallback shiftCameraCallback);

        void onViewHistoryClicked(User user, boolean showCalendar, boolean allowCheckInOut, String departmentName);
    }

    private void showEventDetails(AttendanceEvent ev) {
        departmentName = ev.getProject();
        checkedInLabel.setText(departmentName);

        // The creation time is turned into text and parsed back, so it must be a whole number of
        // epoch milliseconds; a fractional or non-numeric value throws NumberFormatException here.
        long milliSeconds = Long.parseLong(String.valueOf(ev.getCreatedAt()));
        String dateText = DateFormat.format("MMM dd hh:mm aaa", new Date(milliSeconds)).toString();

        // The format yields lower-case "am"/"pm", so both are swapped for upper case; e.g. "Mar 04
        // 09:15 am" is shown as "Mar 04 09:15 AM".
        dateText = dateText.replace("am", "AM");
        dateText = dateText.replace("pm", "PM");
        dateLabel.setText(dateText);
        detailText.setText(dateText);

        setNotesInNotesInputField(ev);
        setSpecialFieldInputField(ev);
        setNormalAttendanceCheckInTime(ev);
        setTurboAttendanceCheckIn(ev);
        scheduleRefresh();
    }

    /**
     * Dismissal errors are ignored, for example when the window has already gone.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception exp) {
        }
    }

    static TextView getAddressText(ShiftAttendanceView view) {
        return view.addressText;
    }

    static void runCancelLastEventTimeout(ShiftAttendanceView view) {
        view.cancelLastEventTimeout();
    }

    static String readSpecialFieldValue(ShiftAttendanceView view) {
        return view.getSpecialFieldValue();
    }

    /**
     * The host context must implement AttendanceViewListener; any other context fails at
     * construction.
     */
    private void init(Context context, AttributeSet attrs) {
        if (getContext() instanceof AttendanceViewListener)
            attendanceListener = (AttendanceViewListener) getContext();
        else
            throw new RuntimeException(getContext().toString() + " must implement ShiftAttendanceViewListener");
        onAttachedToWindow();
    }

    /**
     * Returns the view to its ready state after an event: shows the success dialog, clears the
     * current user and check-in date, and hides the check-in, timer and map views.
     */
    private void resetToReady(String eventType) {
        clearNotes();
        showAttendanceSuccessDialog(getContext().getString(ResourceIds3.attendance_success_title), eventType, checkInProject,
                getContext().getString(ResourceIds3.attendance_success_close));

        currentUser = null;
        checkInDateText = null;
        checkInButton.setEnabled(true);

        hintLabel.setText(ResourceIds3.attendance_hint);
        dateLabelText.setText(ResourceIds3.attendance_date_label);

        checkedInLayout.setVisibility(GONE);
        checkInButton.setVisibility(GONE);
        checkOutButton.setVisibility(GONE);
        clockOutPanel.setVisibility(GONE);
        dateLabelText.setText(ResourceIds3.attendance_date_label);

        cancelled = false;
        activeLayout.setVisibility(VISIBLE);
        timerText.setVisibility(View.GONE);
        actionLayout.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
        hideMapView();
        clearBeacons();
        dismissCheckInDialog();
    }

    /**
     * Location check-in path. Permission is checked again here because this is also reached
     * directly when the timer is running.
     */
    private void checkLocationAndAttend() {
        showProgress(ResourceIds3.fetching_location);
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            showErrorDialog(getContext().getString(ResourceIds3.location_permission_check_in), true, false);
            dismissCheckInDialog();
            return;
        }

        LocationHelper.getInstance().requestLastLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLastLocation(final Location location, boolean success) {
                // Status is refreshed as soon as any location result arrives, before the null
                // check, so it also runs when the fix failed.
                ShiftAttendanceView.refreshStatus2(ShiftAttendanceView.this);
                FileLogger2.writeLogFile("AttendanceView onLocation callback", "know camera log.txt");
                if (location == null) {
                    AlertDialogHelper.showDiscardDialog(
                            getContext(), ResourceIds3.location_error_title, ResourceIds3.location_error_message,
                            ResourceIds3.location_error_positive, ResourceIds3.location_error_negative, false, true, null);
                    return;
                }
                // Without cached config locations, nothing happens after the fix and no check-in
                // takes place.
                if (OrgConfigCache.getConfigLocations(getContext()) != null)
                    OrgConfigCache.getConfigLocations(getContext()).i(new Continuation() {
                        @Override
                        public Object then(Task task) {

                            final HashMap adminLocations = (HashMap) task.s();
                            final HashMap filteredLocations = new HashMap<>();
                            final String locationId = ShiftAttendanceView.getShiftListItem(ShiftAttendanceView.this).getLocationId();
                            // When a GPS fix is required for the shift, only the shift's own
                            // location is tested; otherwise any admin location that contains the
                            // user can satisfy check-in.
                            if (ShiftAttendanceView.isGpsRequired(ShiftAttendanceView.this)) {
                                final HashMap gpsMap = AttendanceGeoDistanceHelper.gpsDetailOfShiftLocation(adminLocations,
                                        locationId, location.getLatitude(), location.getLongitude());

                                if (gpsMap != null) {
                                    ShiftAttendanceView.applyGeofence(ShiftAttendanceView.this, gpsMap, locationId);
                                    double lat = 0;
                                    double lng = 0;
                                    long radius = 0;
                                    // The radius is used only if lat, lng and radius are all
                                    // present; a missing entry leaves all three at zero, and a
                                    // non-Double lat or lng stays zero.
                                    if (gpsMap.get("gps") != null && gpsMap.get("gps") instanceof HashMap && ((HashMap) gpsMap.get("gps")).get("lat") != null &&
                                            ((HashMap) gpsMap.get("gps")).get("lng") != null && ((HashMap) gpsMap.get("gps")).get("radius") != null) {
                                        if (((HashMap) gpsMap.get("gps")).get("lat") instanceof Double) {
                                            lat = (Double) ((HashMap) gpsMap.get("gps")).get("lat");
                                        }
                                        if (((HashMap) gpsMap.get("gps")).get("lng") instanceof Double) {
                                            lng = (Double) ((HashMap) gpsMap.get("gps")).get("lng");
                                        }
                                        // Radius may come back as a Double or a Long, so both are
                                        // narrowed to whole units; e.g. 150.7 becomes 150.
                                        if (((HashMap) gpsMap.get("gps")).get("radius") instanceof Double) {
                                            radius = ((Double) ((HashMap) gpsMap.get("gps")).get("radius")).longValue();
                                        } else if (((HashMap) gpsMap.get("gps")).get("radius") instanceof Long) {
                                            radius = (Long) ((HashMap) gpsMap.get("gps")).get("radius");
                                        }
                                    }
                                    // Inside the shift's geofence, check-in runs at once; outside
                                    // it, the map screen opens showing only the shift location.
                                    if (AttendanceGeoDistanceHelper.isUserWithinGeofenceLocation(location.getLatitude(), location.getLongitude(),
                                            lat, lng, radius)) {
                                        checkIn();
                                    } else {
                                        // Only the shift's own location is passed to the map, so
                                        // the user is not offered other sites.
                                        filteredLocations.put(locationId, adminLocations.get(locationId));
                                        final ArrayList<Project> sortedProjects = AttendanceGeoDistanceHelper.getSortedProjects(filteredLocations,
                                                location.getLatitude(), location.getLongitude());

                                        Intent intent = new Intent(getContext(), AttendanceGeoMapActivity.class);
                                        intent.putExtra("isCheckIn", true);
                                        intent.putExtra("projects", sortedProjects);
                                        intent.putExtra("showCheckInOutAnyway", ShiftAttendanceView.isShowCheckInOutAnyway(ShiftAttendanceView.this));
                                        intent.putExtra("hideClockInAnyway", ShiftAttendanceView.isHideClockInAnyway(ShiftAttendanceView.this));
                                        getContext().startActivity(intent);
                                    }
                                } else {
                                    // No GPS details for the shift location means check-in goes
                                    // ahead after one second with no project selected.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShiftAttendanceView view = ShiftAttendanceView.this;
                                            ShiftAttendanceView.setCheckInInProgress(view, true);
                                            ShiftAttendanceView.setSelectedProject(view, null);
                                            view.checkIn();
                                        }
                                    }, 1000);
                                }
                            } else {
                                // Any admin location whose geofence contains the current fix is
                                // accepted here.
                                final HashMap locationWithinRange = AttendanceGeoDistanceHelper.getLocationWithinGeofence(adminLocations,
                                        location.getLatitude(), location.getLongitude());
                                if (locationWithinRange != null) {
                                    // The half-second delay comes before the geofence is applied
                                    // and check-in starts.
                                    new android.os.Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShiftAttendanceView.applyGeofence(ShiftAttendanceView.this, locationWithinRange, locationId);
                                            checkIn();
                                        }
                                    }, 500);

                                } else {
                                    final ArrayList<Project> sortedProjects = AttendanceGeoDistanceHelper.getSortedProjects(adminLocations,
                                            location.getLatitude(), location.getLongitude());
                                    // With no locations to sort, check-in still proceeds after one
                                    // second with no project, instead of opening an empty map.
                                    if (sortedProjects != null && sortedProjects.size() > 0) {
                                        Intent intent = new Intent(getContext(), AttendanceGeoMapActivity.class);
                                        intent.putExtra("isCheckIn", true);
                                        intent.putExtra("projects", sortedProjects);
                                        intent.putExtra("showCheckInOutAnyway", ShiftAttendanceView.isShowCheckInOutAnyway(ShiftAttendanceView.this));
                                        intent.putExtra("hideClockInAnyway", ShiftAttendanceView.isHideClockInAnyway(ShiftAttendanceView.this));
                                        getContext().startActivity(intent);
                                    } else {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShiftAttendanceView view = ShiftAttendanceView.this;
                                                ShiftAttendanceView.setSelectedProject(view, null);
                                                ShiftAttendanceView.setCheckInInProgress(view, true);
                                                view.checkIn();
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                            return null;
                        }
                    });
            }
        });
        // The callback is registered before the helper is attached and started, so a result
        // delivered right after start is not missed.
        LocationHelper.getInstance().attach(getContext());
        LocationHelper.getInstance().start();
    }

    static Button getCheckOutButton(ShiftAttendanceView view) {
        return view.checkOutButton;
    }

    static void runClearCheckInProject(ShiftAttendanceView view) {
        view.clearCheckInProject();
    }

    static void runStopTimer(ShiftAttendanceView view) {
        view.stopTimer();
    }

    /**
     * With no launcher class set in the SDK, the notification is skipped and only logged.
     */
    private void showSystemNotification(final Context context, final String eventType) {

        if (KnowNuggetsSDK.getInstance().getLauncherClass() == null) {
            LogInstrumentation.e("AttendanceView", "No launcher activity class provided");
            return;
        }

        NotificationHelper.getInstance().showNotification(
                context,
                KnowNuggetsSDK.getInstance().getLauncherClass(),
                getContext().getString(ResourceIds3.notification_title),
                getContext().getString(ResourceIds3.notification_message_prefix) + " " + eventType
        );
    }

    /**
     * Entry point for both buttons. With the camera off, location services, high-accuracy mode
     * and, unless GPS is disabled, location permission must all pass first; each failure shows its
     * own dialog and stops.
     */
    private void attemptAttendance(final boolean isCheckIn) {
        if (!cameraEnabled) {
            if (!checkLocationEnabled(getContext(), isCheckIn)) {
                return;
            }

            if (!isHighAccuracyLocationModeEnabled()) {
                showLocationSettingsDialog();
                return;
            }

            if (!PermissionDialogHelper.checkLocationPermission(getContext()) && !disableGps) {
                showErrorDialog(getContext().getString(isCheckIn ? ResourceIds3.location_permission_check_in
                        : ResourceIds3.location_permission_check_out), true, false);
                return;
            }
        }

        // Beacon values are read before any branch below looks at the beacon list.
        getBeaconValue();

        // A running timer on check-in and a pending check-out on check-out both take the location
        // path and skip the beacon checks.
        if (timerRunning && isCheckIn) {
            checkLocationAndAttend();
            return;
        }

        if (pendingCheckOut && !isCheckIn) {
            requestLocationForAttendance();
            return;
        }

        // With Bluetooth on and at least one beacon seen, attendance goes ahead whether or not a
        // specific beacon was matched.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (beacons != null && !beacons.isEmpty()) {
                if (beacon != null) {
                    if (isCheckIn) {
                        checkIn();
                    } else {
                        checkOut();
                    }
                    return;
                }

                if (isCheckIn) {
                    checkIn();
                } else {
                    checkOut();
                }
                return;
            }
        }

        // With no beacon in range, a beacon-enforced check-in or check-out is blocked with a
        // message naming the shift location; if not enforced, it proceeds.
        if (isCheckIn && beaconEnabled) {
            showInfoDialog(getContext().getString(ResourceIds3.beacon_check_in_title),
                    "Please start the shift from " + shiftListItem.getLocation() +
                            "\n\n If you are already there, move closer to the designated checkin spot");
        } else if (!isCheckIn && beaconClockOutEnabled) {
            showInfoDialog(getContext().getString(ResourceIds3.beacon_check_out_title),
                    "Please end the shift from " + shiftListItem.getLocation() +
                            "\n\n If you are already there, move closer to the designated spot");
        } else {
            if (isCheckIn) {
                checkIn();
            } else {
                checkOut();
            }
        }
    }

    private void hideFooterButtons() {
        footerLayout.setVisibility(GONE);
        actionButton.setVisibility(GONE);
    }

    static TextView getCheckOutTimeText(ShiftAttendanceView view) {
        return view.checkOutTimeText;
    }

    static void runCancelKioskTimeout(ShiftAttendanceView view) {
        view.cancelKioskTimeout();
    }

    static void runApplyProjectName(ShiftAttendanceView view, String name) {
        view.applyProjectName(name);
    }

    /**
     * Builds the success dialog. The location named is the scanned code's name when QR is
     * configured for this direction, else the GPS location name on the location path, else the
     * shift location.
     */
    private void showShiftSuccessDialog(Context context, final boolean isCheckIn) {
        try {
            // Nothing is shown once the host activity is finishing; any exception while building
            // the dialog is dropped.
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View dialogView = LayoutInflater.from(getContext()).inflate(ResourceIds2.dialog_shift_success, null);
                TextView messageText = dialogView.findViewById(ResourceIds.shift_success_message);
                View departmentLayout = dialogView.findViewById(ResourceIds.department_layout);
                TextView departmentText = dialogView.findViewById(ResourceIds.department_text);
                TextView dateText = dialogView.findViewById(ResourceIds.date_text);
                TextView timeText = dialogView.findViewById(ResourceIds.time_text);
                View closeButton = dialogView.findViewById(ResourceIds.close_button);
                User user = DataUtils.getUser(getContext());
                // Prefer the name of the scanned location, else the GPS location name, else the shift location
                if (isCheckIn) {
                    String message = getContext().getString(ResourceIds3.shift_started_at) + " " + shiftListItem.getLocation();
                    if (attendanceInQrConfig != null && !attendanceInQrConfig.equalsIgnoreCase("none") && !attendanceInQrConfig.equalsIgnoreCase("")
                            && scannedLocationCode != null && !scannedLocationCode.isEmpty()) {
                        String locationName = LocationCodeHelper.getLocationName(getContext(), scannedLocationCode);
                        if (locationName != null) {
                            message = getContext().getString(ResourceIds3.shift_started_at) + " " + locationName;
                        }
                    } else if (timerRunning) {
                        if (gpsLocationName != null && !gpsLocationName.isEmpty()) {
                            message = getContext().getString(ResourceIds3.shift_started_at) + " " + gpsLocationName;
                        }
                    }
                    messageText.setText(message);
                } else {
                    String message = getContext().getString(ResourceIds3.shift_ended_at) + " " + shiftListItem.getLocation();
                    if (attendanceOutQrConfig != null && !attendanceOutQrConfig.equalsIgnoreCase("none") && !attendanceOutQrConfig.equalsIgnoreCase("")
                            && scannedLocationCode != null && !scannedLocationCode.isEmpty()) {
                        String locationName = LocationCodeHelper.getLocationName(getContext(), scannedLocationCode);
                        // The scanned code is cleared only after check-out, so a check-in code
                        // stays set until then.
                        scannedLocationCode = "";
                        if (locationName != null) {
                            message = getContext().getString(ResourceIds3.shift_ended_at) + " " + locationName;
                        }
                    } else if (pendingCheckOut) {
                        if (gpsLocationName != null && !gpsLocationName.isEmpty()) {
                            message = getContext().getString(ResourceIds3.shift_ended_at) + " " + gpsLocationName;
                        }
                    }
                    messageText.setText(message);
                }
                dateText.setText(TimeFormatUtils.formatDate(Calendar.getInstance().getTime()));
                timeText.setText(TimeFormatUtils.formatTime(Calendar.getInstance().getTime()));
                if (showDepartment && user != null && user.getDepartment() != null && !user.getDepartment().isEmpty()) {
                    departmentLayout.setVisibility(VISIBLE);
                    departmentText.setText(user.getDepartment());
                } else {
                    departmentLayout.setVisibility(GONE);
                }
                builder.setView(dialogView);
                AlertDialog dialog = builder.create();
                alertDialog = dialog;
                // The dialog is set up and shown only when it has a window.
                if (dialog != null && dialog.getWindow() != null) {
                    alertDialog.setCancelable(true);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Close notifies the listener and then dismisses; dismissing also runs the
                    // dismiss listener, so the listener can be told twice.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShiftSuccessMessageListener listener = ShiftAttendanceView.getSuccessListener(ShiftAttendanceView.this);
                            if (listener != null) {
                                listener.onCloseClicked();
                            }
                            ShiftAttendanceView.getAlertDialog(ShiftAttendanceView.this).dismiss();
                        }
                    });
                    // The pending flag is cleared even when the dialog is suppressed and not
                    // shown.
                    successDialogPending = false;
                    try {
                        if (!suppressSuccessDialog) {
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dismiss listener is attached after show(), so it fires only for later
                    // dismissals. After a check-out with a special field set, it also sets up the
                    // cache listener for the checked-in user.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ShiftSuccessMessageListener listener = ShiftAttendanceView.getSuccessListener(ShiftAttendanceView.this);
                            if (listener != null) {
                                listener.onCloseClicked();
                            }
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            if (ShiftAttendanceView.hasSpecialFieldSet(view) && !isCheckIn) {
                                User user = ShiftAttendanceView.getCheckedInUser(view);
                                if (user != null) {
                                    ShiftAttendanceView.setupCacheListener(view, user);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Check-out is disabled first so a second tap cannot start another check-out while this one
     * runs.
     */
    private void attemptCheckOutWithPhoto(byte[] photoBytes) {
        checkOutEnabled = false;
        checkOutButton.setEnabled(false);
        showLoadingDialog(ResourceIds3.checking_out);

        // Only the camera path writes anything here; otherwise this method just disables check-out
        // and shows the loading dialog.
        if (cameraEnabled) {
            // The last-event listener is removed before writing so this check-out's own update
            // does not come back through it.
            removeLastEventListener();
            AttendanceWriter.checkOutOptionalPhoto(getContext(), eventKey, photoBytes, departmentName, beacons, beacon, currentUser, checkInProject, notesInput.getText().toString().trim(), specialFieldInput.getText().toString().trim(), null).x(new Continuation() {
                @Override
                public Object then(Task task) {
                    String userIdValue = ShiftAttendanceView.getUserIdValue(ShiftAttendanceView.this);
                    // The cached attendance is removed only when a user id is present; it is keyed
                    // by the checked-in user, so that user must not be null here.
                    if (userIdValue != null && !userIdValue.isEmpty()) {
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        AttendanceRecorder.removeCachedAttendance(ShiftAttendanceView.getUserIdValue(view), view.getContext(),
                                ShiftAttendanceView.getCheckedInUser(ShiftAttendanceView.this).getKey());
                    }
                    ShiftAttendanceView.clearSelection(ShiftAttendanceView.this);

                    return null;
                }
            }).i(new Continuation() {
                @Override
                public Object then(Task task) {
                    // The location step runs in a second continuation after the write
                    // continuation.
                    ShiftAttendanceView.processLocation(ShiftAttendanceView.this, task);
                    return null;
                }
            });
        }
    }

}
