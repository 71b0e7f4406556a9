package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.attendance.AttendanceWriter;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.attendance.AttendanceGeoMapActivity;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.FileLogger2;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.views.attendance.AttendanceGeoDistanceHelper;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import app.config.OrgConfigCache;
import location.LocationProvider;
import java.util.ArrayList;
import java.util.HashMap;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {


    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    private ShiftListItem shiftListItem;
    private User returnedUser;
    private TextView shiftTitleText;
    private TextView shiftTimeText;
    private TextView messageText;
    private AttendancePresenterContract input;
    private TextView locationText;
    private DatabaseReference myRef;
    private TextView detailText;
    private LinearLayout detailsLayout;
    private LinearLayout locationLayout;
    private String checkInProject;
    private LinearLayout beaconLayout;
    private LinearLayout photoLayout;
    private EditText editNote;
    private ListenerEditText etSpecialField;
    private ImageView cameraIcon;
    private ImageView beaconIcon;
    private Button buttonCheckIn;
    private LinearLayout checkInOptionalLayout;
    private Project project;
    private Button buttonCheckOut;
    private LinearLayout checkOutOptionalLayout;
    private AttendanceViewPermCallbacks permCallbacks;
    private Button actionButton;
    private LinearLayout firstOptionLayout;
    private TextView dateText;
    private LinearLayout secondOptionLayout;
    private String selectedLocationId;
    private TextView checkedInLabel;
    private LinearLayout thirdOptionLayout;
    private TextView timerText;
    private TextView stateTitleText;
    private TextView stateSubtitleText;
    private LinearLayout contentLayout;
    private String locationAddress;
    private LinearLayout selectProjectLayout;
    private String departmentName;
    private LinearLayout checkedInInfoLayout;
    private AttendanceViewListener attendanceViewListener;
    private LinearLayout extraLayout;
    private ProjectsTimeOutHandler projectsTimeOutHandler;
    private LinearLayout checkInInfoLayout;
    private KBeacon beacon;
    private LinearLayout notesLayout;
    private TextView firstOptionText;
    private TextView secondOptionText;
    private TextView thirdOptionText;
    private TextView firstLabelText;
    private Query query;
    private TextView secondLabelText;
    private RelativeLayout headerContainer;
    private TextView thirdLabelText;
    private RelativeLayout checkedInContainer;
    private RelativeLayout checkedInLayout;
    private RelativeLayout footerContainer;
    private RelativeLayout overlayContainer;
    private long startTime = 0L;
    private boolean autoCheck = true;
    private ArrayList beacons = new ArrayList<>();
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;
    private boolean locationChecked = false;
    private boolean beaconChecked = false;
    private boolean projectChecked = false;
    private boolean cameraEnabled = false;
    private boolean shiftLoaded = false;
    private boolean allowOffline = false;
    private long checkInTime = 0L;
    private long checkOutTime = 0L;
    private boolean dialogShown = false;
    private String lastError = "none";
    private String error = "none";
    private String lastMessage = "";
    private boolean timedOut = false;
    private boolean listenerAttached = false;

    /**
     * Fetches the current location and checks out, or opens the map when the user is outside the geofence.
     */
    private void requestLocationForAttendance() {
        showProgress(ResourceIds3.text_fetching_location);

        // This shows the permission message but does not return. The location listener below is
        // still registered and requested.
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            showPermissionMessage(getContext().getString(ResourceIds3.text_location_permission_required), true, false);
            dismissCheckInDialog();
        }


        // The listener is set before init and requestLastLocation so that the callback is in place
        // when the result arrives.
        LocationProvider.getInstance().setLastLocationListener(new LocationProvider.LastLocationListener() {
            @Override
            public void onLastLocation(Location aLocation, boolean success) {
                refreshStatus2(ShiftAttendanceView.this);
                FileLogger2.writeLogFile("AttendanceView onLocation callback", "know camera log.txt");

                // With no location fix, only a dialog is shown, and the check-out is not
                // attempted.
                if (aLocation == null) {

                    AlertDialogHelper.showDiscardDialog(getContext(), ResourceIds3.location_unavailable_title,
                            ResourceIds3.location_unavailable_message, ResourceIds3.location_unavailable_action,
                            ResourceIds3.title_location_error, false,
                            true, null);

                } else {

                    // The config is fetched twice, once for the null test and once for the
                    // continuation. When it is null, nothing further happens after the location
                    // arrives.
                    if (OrgConfigCache.getConfigLocations(getContext()) != null) {
                        OrgConfigCache.getConfigLocations(getContext()).i(new Continuation() {
                            @Override
                            public Object then(Task task2) {

                                HashMap<String, HashMap<String, Object>> configLocations = (HashMap<String, HashMap<String, Object>>) task2.s();
                                String locationId = getShiftListItem(ShiftAttendanceView.this).getLocationId();

                                // check autoCheckout enabled
                                if (isAutoCheckOutEnabled(ShiftAttendanceView.this)) {

                                    HashMap<String, Object> gpsDetailOfUserCheckIn = AttendanceGeoDistanceHelper.gpsDetailOfShiftLocation(configLocations, locationId, aLocation.getLatitude(), aLocation.getLongitude());

                                    if (gpsDetailOfUserCheckIn != null) {

                                        applyLocationDetails(ShiftAttendanceView.this, gpsDetailOfUserCheckIn, locationId);
                                        // The defaults of 0 are kept when the location detail has
                                        // no usable "gps" map, so the geofence test is still
                                        // called with zero values.
                                        double lat = 0, lng = 0;
                                        long radius = 0;

                                        if (gpsDetailOfUserCheckIn.get("gps") != null && gpsDetailOfUserCheckIn.get("gps") instanceof HashMap) {

                                            final HashMap<String, Object> gpsDetail = (HashMap<String, Object>) gpsDetailOfUserCheckIn.get("gps");

                                            if (gpsDetail.get("lat") != null && gpsDetail.get("lng") != null && gpsDetail.get("radius") != null) {
                                                // A missing or non-Double coordinate becomes 0. The
                                                // geofence test then runs against 0,0 with whatever
                                                // radius was read.
                                                lat = gpsDetail.get("lat") instanceof Double ? (double) gpsDetail.get("lat") : 0;
                                                lng = gpsDetail.get("lng") instanceof Double ? (double) gpsDetail.get("lng") : 0;
                                                // Radius may arrive as a Double or a Long depending
                                                // on how the config value was stored. A Double is
                                                // truncated, so 150.9 becomes 150. Any other type
                                                // leaves the radius at 0.
                                                radius = gpsDetail.get("radius") instanceof Double ? ((Double) gpsDetail.get("radius")).longValue() : (gpsDetail.get("radius") instanceof Long ? (long) gpsDetail.get("radius") : 0);
                                            }

                                        }

                                        if (AttendanceGeoDistanceHelper.isUserWithinGeofenceLocation(aLocation.getLatitude(), aLocation.getLongitude(), lat, lng, radius)) {
                                            checkOut();

                                        } else {

                                            HashMap<String, HashMap<String, Object>> configLocationsForSelectedShiftLocation = new HashMap<>();
                                            // Only the shift's own location is passed on, so the
                                            // map screen offers projects for that location alone.
                                            // In the non-auto branch below, every configured
                                            // location is passed.
                                            configLocationsForSelectedShiftLocation.put(locationId, configLocations.get(locationId));

                                            ArrayList<Project> projectsFromGpsConfig = AttendanceGeoDistanceHelper.getSortedProjects(configLocationsForSelectedShiftLocation, aLocation.getLatitude(), aLocation.getLongitude());

                                            Intent gpsCheckInOutIntent = new Intent(getContext(), AttendanceGeoMapActivity.class);

                                            gpsCheckInOutIntent.putExtra("isCheckIn", false);

                                            gpsCheckInOutIntent.putExtra("projects", projectsFromGpsConfig);

                                            gpsCheckInOutIntent.putExtra("showCheckInOutAnyway", shouldShowCheckInOutAnyway(ShiftAttendanceView.this));

                                            gpsCheckInOutIntent.putExtra("hideClockInAnyway", shouldHideClockInAnyway(ShiftAttendanceView.this));

                                            getContext().startActivity(gpsCheckInOutIntent);
                                        }

                                    } else {

                                        // When no detail exists for the shift location, the
                                        // selected project is cleared and the check-out proceeds
                                        // after a one-second delay instead of opening the map.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                setSelectedProject(ShiftAttendanceView.this, null);

                                                setCheckInInProgress(ShiftAttendanceView.this, true);

                                                checkOut();
                                            }
                                        }, 1000);
                                    }
                                } else {

                                    HashMap<String, Object> currentLocationDetails = AttendanceGeoDistanceHelper.getLocationWithinGeofence(configLocations,
                                            aLocation.getLatitude(), aLocation.getLongitude());

                                    if (currentLocationDetails != null) {

                                        // A location within some geofence was found. Its details
                                        // are applied and the check-out runs after 500 ms.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                applyLocationDetails(ShiftAttendanceView.this, currentLocationDetails, locationId);
                                                checkOut();
                                            }
                                        }, 500);

                                    } else {

                                        ArrayList<Project> projects = AttendanceGeoDistanceHelper.getSortedProjects(configLocations,
                                                aLocation.getLatitude(), aLocation.getLongitude());

                                        // The map screen is opened only when at least one sorted
                                        // project exists. Otherwise the check-out falls through to
                                        // the no-project path below.
                                        if (projects != null && projects.size() > 0) {

                                            Intent gpsCheckInOutIntent = new Intent(getContext(), AttendanceGeoMapActivity.class);
                                            gpsCheckInOutIntent.putExtra("isCheckIn", false);
                                            gpsCheckInOutIntent.putExtra("projects", projects);
                                            gpsCheckInOutIntent.putExtra("showCheckInOutAnyway", shouldShowCheckInOutAnyway(ShiftAttendanceView.this));
                                            gpsCheckInOutIntent.putExtra("hideClockInAnyway", shouldHideClockInAnyway(ShiftAttendanceView.this));
                                            getContext().startActivity(gpsCheckInOutIntent);

                                        } else {

                                            // No nearby project was found, so the check-out goes
                                            // ahead with no selected project after one second.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setSelectedProject(ShiftAttendanceView.this, null);

                                                    setCheckInInProgress(ShiftAttendanceView.this, true);

                                                    checkOut();
                                                }
                                            }, 1000);

                                        }
                                    }
                                }


                                return null;
                            }
                        });
                    }


                }
            }
        });
        LocationProvider.getInstance().init(getContext());
        LocationProvider.getInstance().requestLastLocation();
    }

    static TextView getDateText(ShiftAttendanceView view) {
        return view.dateText;
    }

    static void resetView(ShiftAttendanceView view) {
        view.resetTimer();
    }

    static void refreshDetails(ShiftAttendanceView view) {
        view.refreshShiftDetails();
    }

    /**
     * Shows location error dialog.
     */
    private void showLocationErrorDialog(Context context, byte[] bytes) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(ResourceIds3.title_location_error).setMessage(ResourceIds3.location_error_check_in_out_message)
                        .setPositiveButton(ResourceIds3.in_btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                retryLocationRequest(ShiftAttendanceView.this);

                            }
                        }).setNegativeButton(ResourceIds3.in_btn_choose_from_projects, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Placeholder coordinates that mark a location picked without a GPS fix
                                Location location = new Location("CustomLocation");
                                // These literals must stay identical to the ones compared in
                                // handleCheckInLocation and handleCheckOutLocation. The comparison
                                // is exact double equality, so changing either side silently
                                // breaks the sentinel.
                                location.setLatitude(66.5295485);
                                location.setLongitude(25.8390469);

                                submitLocationAttendance(ShiftAttendanceView.this, location, true, bytes);
                                // The message about the automatic project choice is shown after
                                // the submission call is made, not after it completes.
                                showMessage(ShiftAttendanceView.this, getContext().getString(ResourceIds3.in_text_auto_project));
                            }
                        }).show();
            }
        } catch (Exception e) {

        }

    }

    private void showCheckedInLayout() {
        checkedInContainer.setVisibility(VISIBLE);
        checkInInfoLayout.setVisibility(GONE);
        checkedInInfoLayout.setVisibility(VISIBLE);
        buttonCheckIn.setVisibility(VISIBLE);
        buttonCheckOut.setVisibility(GONE);
        contentLayout.setVisibility(VISIBLE);
        stateTitleText.setText(ResourceIds3.text_checked_in_state);
        checkedInLabel.setVisibility(INVISIBLE);
        // Entering the checked-in layout turns off autoCheck, and the timer is reset to zero in
        // its display.
        autoCheck = false;
        timerText.setVisibility(VISIBLE);
        timerText.setText("0:00:00");
    }

    private void refreshOptionalFields() {
        // Intentionally left empty.
    }

    static Query getQuery(ShiftAttendanceView view) {
        return view.query;
    }

    static void updateViews(ShiftAttendanceView view) {
        view.updateAttendanceViews();
    }

    static void showMessage(ShiftAttendanceView view, String message) {
        view.showInfoMessage(message);
    }

    /**
     * Handles check in location.
     *
     * @param lastLocation the last location
     */
    private void handleCheckInLocation(Location lastLocation, byte[] bytes, boolean execute) {

        FileLogger2.writeLogFile("AttendanceView before final checkin ", "know camera log.txt");

        showProgress(ResourceIds3.title_checking_in);
        // Check-in is disabled before the write starts. Nothing in this method enables it again.
        checkInEnabled = false;

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("checkInProject", Context.MODE_PRIVATE);
        String checkInProject = sharedPreferences.getString("project", getContext().getString(ResourceIds3.text_default_project));
        // The saved project is read once and then removed, so a later check-in falls back to the
        // default project string unless a new one is saved.
        sharedPreferences.edit().remove("project").apply();

        // In camera mode the photo write runs directly. The placeholder and offline address
        // handling below applies only without the camera.
        if (cameraEnabled) {
             {
                removeLastEventListener();

                contentLayout.setVisibility(VISIBLE);
                checkedInLabel.setVisibility(INVISIBLE);

              AttendanceWriter.checkInWithPhoto(getContext(), lastLocation.getLatitude(), lastLocation.getLongitude(), locationAddress, bytes, checkInProject, beacons, beacon, execute, returnedUser, this.checkInProject, null).x(new Continuation() {
                        @Override
                        public Object then(Task task) {

                            showMessageAfterLoad(ShiftAttendanceView.this, checkInProject, execute, (String) task.s());
                            return null;

                        }
                    }).i(new Continuation() {
                        @Override
                        public Object then(Task task) {

                            refreshStatus2(ShiftAttendanceView.this);

                            // Only KNSDKException errors with code 750 or 752 change the status
                            // text. Other failures leave the status as refreshStatus2 set it.
                            if ((task.w() || task.u()) && task.r() instanceof KNSDKException) {
                                if (((KNSDKException) task.r()).getErrorCode() == 750) {
                                    setStatusText(ShiftAttendanceView.this,
                                            getContext().getString(ResourceIds3.text_check_in_failed) + "\n"
                                                    + getContext().getString(ResourceIds3.text_checked_out_earlier));
                                } else if (((KNSDKException) task.r()).getErrorCode() == 752) {
                                    setStatusText(ShiftAttendanceView.this,
                                            getContext().getString(ResourceIds3.text_check_in_failed) + "\n"
                                                    + getContext().getString(ResourceIds3.text_check_out_for_check_in_time));
                                }

                            }

                            return null;

                        }
                    });
            }
        } else {


            // The same latitude and longitude pair that the "choose from projects" option in
            // showLocationErrorDialog builds is matched exactly here. A match marks the check-in
            // as having no real GPS fix, so the address is cleared before writing rather than sent
            // with the placeholder point.
            if (lastLocation.getLatitude() == 66.5295485 && lastLocation.getLongitude() == 25.8390469){
                locationAddress = null;
                checkInWithLocation(lastLocation, bytes, execute, checkInProject);

            }else if (allowOffline && !NetworkUtils.isOnWifiOrMobile(getContext())) {
                locationAddress = "Couldn't resolve address due to weak internet connection";
                checkInWithLocation(lastLocation, bytes, execute, checkInProject);

            } else {
                checkInWithLocation(lastLocation, bytes, execute, checkInProject);

            }
        }

        FileLogger2.writeLogFile("AttendanceView after final checkin ", "know camera log.txt");
    }

    private void handleCheckOutLocation(Location lastLocation, boolean execute, byte[] bytes) {
        // Check-out is disabled even when the location is null and nothing is written.
        checkOutEnabled = false;

        if (lastLocation != null) {
            showLoadingDialog(ResourceIds3.title_checking_out);
            if (cameraEnabled) {

                checkedInLayout.setVisibility(View.GONE);
                dateText.setText("");
                contentLayout.setVisibility(VISIBLE);
                checkedInLabel.setVisibility(INVISIBLE);
                onCleared();
                buttonCheckOut.setEnabled(true);
                removeLastEventListener();

                // The photo check-out passes departmentName where check-in passes the saved
                // project. The last project argument is the field checkInProject, not a local
                // copy.
                AttendanceWriter.checkOutWithPhoto(getContext(), lastLocation.getLatitude(), lastLocation.getLongitude(), locationAddress, bytes, departmentName, beacons, beacon, execute, returnedUser, checkInProject, null).x(new Continuation() {
                    @Override
                    public Object then(Task task) {

                        // On success, the timer, display and user are cleared before the success
                        // dialog is shown. The result string from the task is then handed to
                        // onCheckedOut.
                        resetView(ShiftAttendanceView.this);
                        resetDisplay(ShiftAttendanceView.this);
                        setUser(ShiftAttendanceView.this, null);

                        getCheckedInLayout(ShiftAttendanceView.this).setVisibility(GONE);
                        getCheckOutContainer(ShiftAttendanceView.this).setVisibility(GONE);
                        getShiftText(ShiftAttendanceView.this).setText(ResourceIds3.text_checked_out_state);

                        getCheckInButton(ShiftAttendanceView.this).setVisibility(GONE);
                        getCheckOutButton(ShiftAttendanceView.this).setVisibility(GONE);

                        showAttendanceSuccessDialogFor(ShiftAttendanceView.this,
                                getContext().getString(ResourceIds3.title_checked_out),
                                getProjectId(ShiftAttendanceView.this), getSavedNote(ShiftAttendanceView.this), "");


                        getOptionalLayout(ShiftAttendanceView.this).setVisibility(VISIBLE);
                        getTimeText(ShiftAttendanceView.this).setVisibility(GONE);

                        refreshAttendanceLayouts(ShiftAttendanceView.this);

                        onCheckedOut(ShiftAttendanceView.this, execute, (String) task.s());

                        return null;

                    }
                }).i(new Continuation() {
                    @Override
                    public Object then(Task task) {

                        resetDisplay(ShiftAttendanceView.this);
                        // Failure handling matches check-in. Only KNSDKException codes 750 and 752
                        // set a status text.
                        if ((task.w() || task.u()) && task.r() instanceof KNSDKException) {
                            if (((KNSDKException) task.r()).getErrorCode() == 750) {
                                setStatusText(ShiftAttendanceView.this,
                                        getContext().getString(ResourceIds3.text_check_out_failed) + "\n"
                                                + getContext().getString(ResourceIds3.text_checked_out_earlier));
                            } else if (((KNSDKException) task.r()).getErrorCode() == 752) {
                                setStatusText(ShiftAttendanceView.this,
                                        getContext().getString(ResourceIds3.text_check_out_failed) + "\n"
                                                + getContext().getString(ResourceIds3.text_check_out_for_check_in_time));
                            }
                        }
                        return null;

                    }
                });

            } else {
                showNormalAttendanceLayout();
                dateText.setText("");
                detailText.setText("");
                buttonCheckOut.setEnabled(true);

                // The exact-equality test mirrors the check-in path. A location built by
                // showLocationErrorDialog is recognised by its literal coordinates, and the stored
                // address is cleared so the placeholder point is not paired with a stale address.
                if (lastLocation.getLatitude() == 66.5295485 && lastLocation.getLongitude() == 25.8390469){
                    locationAddress = null;
                    checkOutWithLocation(lastLocation, execute, bytes);

                }else if (allowOffline) {
                    if (NetworkUtils.isOnWifiOrMobile(getContext()))
                        checkOutWithLocation(lastLocation, execute, bytes);
                    else {
                        locationAddress = "Couldn't resolve address due to weak internet connection";
                        checkOutWithLocation(lastLocation, execute, bytes);
                    }
                } else {
                    checkOutWithLocation(lastLocation, execute, bytes);
                }

            }
        } else {
            this.buttonCheckIn.setVisibility(View.VISIBLE);
            buttonCheckOut.setVisibility(View.GONE);
            onCleared();
            resetTimer();
        }
    }

    private void clearBeacons() {
        // The list is cleared in place, so any other holder of the same list also sees it emptied.
        ArrayList beacons = this.beacons;
        if (beacons != null) {
            beacons.clear();
        }
        beacon = null;
    }

    private void initViews() {
        headerContainer = (RelativeLayout) findViewById(ResourceIds.header_container);
        checkedInContainer = (RelativeLayout) findViewById(ResourceIds.checked_in_container);
        checkedInLayout = (RelativeLayout) findViewById(ResourceIds.checked_in_layout);
        footerContainer = (RelativeLayout) findViewById(ResourceIds.footer_container);
        detailsLayout = (LinearLayout) findViewById(ResourceIds.details_layout);
        checkedInInfoLayout = (LinearLayout) findViewById(ResourceIds.checked_in_info_layout);
        selectProjectLayout = (LinearLayout) findViewById(ResourceIds.select_project_layout);
        extraLayout = (LinearLayout) findViewById(ResourceIds.extra_layout);
        locationLayout = (LinearLayout) findViewById(ResourceIds.location_layout);
        beaconLayout = (LinearLayout) findViewById(ResourceIds.beacon_layout);
        photoLayout = (LinearLayout) findViewById(ResourceIds.photo_layout);
        checkInInfoLayout = (LinearLayout) findViewById(ResourceIds.check_in_info_layout);
        View headerIcon = (ImageView) findViewById(ResourceIds.header_icon);
        View headerText = (TextView) findViewById(ResourceIds.header_text);
        buttonCheckIn = (Button) findViewById(ResourceIds.button_check_in);
        buttonCheckOut = (Button) findViewById(ResourceIds.button_check_out);
        timerText = (TextView) findViewById(ResourceIds.timer_text);
        dateText = (TextView) findViewById(ResourceIds.date_text);
        checkedInLabel = (TextView) findViewById(ResourceIds.checked_in_label);
        View summaryLayout = (LinearLayout) findViewById(ResourceIds.summary_layout);
        contentLayout = (LinearLayout) findViewById(ResourceIds.content_layout);
        stateTitleText = (TextView) findViewById(ResourceIds.state_title_text);
        stateSubtitleText = (TextView) findViewById(ResourceIds.state_subtitle_text);
        shiftTitleText = (TextView) findViewById(ResourceIds.shift_title_text);
        shiftTimeText = (TextView) findViewById(ResourceIds.shift_time_text);
        locationText = (TextView) findViewById(ResourceIds.location_text);
        messageText = (TextView) findViewById(ResourceIds.message_text);
        actionButton = (Button) findViewById(ResourceIds.action_button);
        View submitButton = (CardButton) findViewById(ResourceIds.submit_button);
        editNote = (EditText) findViewById(ResourceIds.edit_note);
        etSpecialField = (ListenerEditText) findViewById(ResourceIds.et_special_field);
        notesLayout = (LinearLayout) findViewById(ResourceIds.notes_layout);
        cameraIcon = (ImageView) findViewById(ResourceIds.camera_icon);
        beaconIcon = (ImageView) findViewById(ResourceIds.beacon_icon);
        checkInOptionalLayout = (LinearLayout) findViewById(ResourceIds.check_in_optional_layout);
        checkOutOptionalLayout = (LinearLayout) findViewById(ResourceIds.check_out_optional_layout);
        firstOptionText = (TextView) findViewById(ResourceIds.first_option_text);
        secondOptionText = (TextView) findViewById(ResourceIds.second_option_text);
        thirdOptionText = (TextView) findViewById(ResourceIds.third_option_text);
        firstOptionLayout = (LinearLayout) findViewById(ResourceIds.first_option_layout);
        secondOptionLayout = (LinearLayout) findViewById(ResourceIds.second_option_layout);
        thirdOptionLayout = (LinearLayout) findViewById(ResourceIds.third_option_layout);
        firstLabelText = (TextView) findViewById(ResourceIds.first_label_text);
        secondLabelText = (TextView) findViewById(ResourceIds.second_label_text);
        thirdLabelText = (TextView) findViewById(ResourceIds.third_label_text);
        overlayContainer = (RelativeLayout) findViewById(ResourceIds.overlay_container);
        detailText = (TextView) findViewById(ResourceIds.detail_text);
        // The initial timer text matches the reset value used in showCheckedInLayout.
        timerText.setText("0:00:00");
        buttonCheckIn.setVisibility(VISIBLE);
        summaryLayout.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        buttonCheckIn.setOnClickListener(this);
        buttonCheckOut.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        selectProjectLayout.setOnClickListener(this);
        headerText.setOnClickListener(this);
        headerIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        beaconIcon.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        firstOptionLayout.setOnClickListener(this);
        secondOptionLayout.setOnClickListener(this);
        thirdOptionLayout.setOnClickListener(this);
        // Layout state is refreshed only after every view reference and click listener is in
        // place.
        refreshLayoutState();
    }

    static TextView getCheckedInLabel(ShiftAttendanceView view) {
        return view.checkedInLabel;
    }

    static void reloadShiftsFor(ShiftAttendanceView view) {
        view.reloadShifts();
    }

    static void toggleCheckInFor(ShiftAttendanceView view, boolean enabled) {
        view.toggleCheckIn(enabled);
    }
}
