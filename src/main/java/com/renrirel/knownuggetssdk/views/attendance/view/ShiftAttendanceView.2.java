package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationTokenSource;
import bolts.Task;
import bolts.TaskCompletionSource;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger2;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import services.KNVolleyService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Attendance view for shift check-in and check-out.
 */
@Instrumented
public class ShiftAttendanceView extends LinearLayout implements
        View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    // ProgressDialog
    private ProgressDialog checkInDialog;
    // Models
    private ServiceOrders serviceOrders;
    private ProgressDialog checkOutDialog;
    private ServiceCode serviceCode;
    private ProgressDialog loadingDialog;

    // Listeners
    private ShiftAttendanceCallbacks attendanceCallbacks;
    private ShiftSuccessMessageListener successListener;

    private ShiftListItem shiftListItem;
    private AlertDialog alertDialog;

    // User context
    private User currentUser;

    // Views
    private TextView headerText;
    private TextView hintText;
    private TextView hoursText;
    private TextView dateText;
    private String checkInProject;
    private LinearLayout timerLayout;
    private String checkOutProject;
    private LinearLayout actionLayout;
    private Button checkInButton;
    private Button checkOutButton;
    private LinearLayout beaconLayout;
    private String beaconName;
    private TextView checkedInLabel;
    private TextView timerText;
    private LinearLayout contentLayout;
    private LinearLayout checkOutLayout2;

    // Timeout Handlers
    private CheckInTimeOutHandler checkInTimeout;
    private LinearLayout clockInLayout;
    private AttendanceViewListener attendanceListener;
    private CheckOutTimeOutHandler checkOutTimeout;
    private LinearLayout activeLayout;
    private CancellationTokenSource cacheHelper;
    private LinearLayout footerLayout;
    private boolean addAnotherEnabled;

    // Camera state
    private boolean cameraOpen;
    private boolean beaconVerified;
    private String currentProjectName;
    private TextView checkInStatusText;
    private TextView durationText;
    private TextView checkOutTimeText;
    private RelativeLayout emptyStateLayout;
    private RelativeLayout checkedInLayout;
    private RelativeLayout centerLayout;
    private RelativeLayout clockOutPanel;

    // Time tracking
    private long checkInTime2 = 0L;
    private Handler uiHandler2 = new Handler();

    private boolean autoCheck = true;

    // Geofence support
    private List<Project> geofenceList = new ArrayList<>();
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;

    // Auto check-out tracking
    private boolean autoCheckOutPending = false;

    private List pendingList = new ArrayList<>();

    private boolean attendanceStarted = false;

    private boolean cameraEnabled = false;

    private String attendanceMode = "default";
    private boolean checkInInProgress = false;

    private boolean disableGps = false;

    private String checkInSource = "none";
    private long lastBeaconTime = 0L;
    // gets the list of beacons triggered
    ArrayList beaconItems = new ArrayList<>();
    private String checkInLocationId = "";
    private HashMap cachedMap = new HashMap<>();
    private String lastMessage = "";
    private boolean locationRequested = false;
    private boolean beaconScanStarted = false;
    // Image captured ahead of a check-in, consumed by the next check-in call
    private byte[] pendingImageBytes = null;

    /**
     * Interface for listening to attendance view events
     */
    public interface AttendanceViewListener {
        /**
         * Get API key for service orders
         */
        String getApiKey();

        /**
         * Called when user clicks View History
         */
        void onViewHistoryClicked(User user, boolean isCheckIn, boolean isAutoCheckIn, String projectName);

        void onCheckInClicked(Context context, boolean isGeofenceChecked, ShiftCameraCallback callback);

        void onCheckOutClicked(Context context, boolean isGeofenceChecked, ShiftCameraCallback callback);
    }

    /**
     * Holds the view only through a WeakReference, so a delayed timeout message cannot keep a
     * detached view alive. When the message fires after the view is collected, it does nothing.
     */
    private static class CheckInTimeOutHandler extends Handler {
        private WeakReference<ShiftAttendanceView> viewRef;

        CheckInTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = viewRef.get();
            // The reset runs only while clock-in is still allowed, so a timeout that fires after
            // the check-in already finished leaves the UI alone.
            if (view != null && getClockInAllowed(view)) {
                resetCheckInFields(view);
                getCheckInButton(view).setEnabled(true);
                KNVolleyService.getInstance().cancelRequests();
            }
        }
    }


    /**
     * Mirrors the check-in timeout for check-out, also through a WeakReference, so a late message
     * after the view is gone is ignored.
     */
    private static class CheckOutTimeOutHandler extends Handler {
        private WeakReference<ShiftAttendanceView> viewRef;

        CheckOutTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = viewRef.get();
            // The reset is gated on check-out still being enabled, so a completed check-out is not
            // undone by a late timeout.
            if (view != null && getClockOutEnabled(view)) {
                resetDisplay(view);
                getCheckOutButton(view).setEnabled(true);
                KNVolleyService.getInstance().cancelRequests();
            }
        }
    }

    // Runnable
    private Runnable loadDataRunnable = new Runnable() {

        @Override
        public void run() {
            resetAttendanceState(ShiftAttendanceView.this);

            refreshStatus(ShiftAttendanceView.this);
            resetTimeoutState(ShiftAttendanceView.this);
            getCheckedInLayout(ShiftAttendanceView.this).setVisibility(View.GONE);
            if (NetworkUtils.isNetworkConnected(getContext())) {
                showMessage(ShiftAttendanceView.this, getContext().getString(ResourceIds3.checkInTimeoutMessage));
            } else {
                showMessage(ShiftAttendanceView.this, getContext().getString(ResourceIds3.noInternetMessage));
            }
        }

    };

    private Runnable showSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            resetCheckInState(ShiftAttendanceView.this);

            refreshAttendanceViews(ShiftAttendanceView.this);

            showMessage(ShiftAttendanceView.this, getContext().getString(ResourceIds3.attendanceSuccessMessage));
        }
    };

    public ShiftAttendanceView(Context context) {
        super(context);
        setupView(context, null);
    }

    public void checkIn(boolean proceed, long checkInTime, byte[] imageBytes) {
        FileLogger2.writeLog("AttendanceView before checkin", "know camera log.txt");
        // A zero check-in time means the caller supplied none, so the current clock time is used.
        // Any other value is kept as given.
        if (checkInTime == 0L) {
            this.checkInTime2 = Calendar.getInstance().getTimeInMillis();
        } else {
            this.checkInTime2 = checkInTime;
        }
        if (proceed) {
            // The button is disabled before the location request starts so a second tap cannot
            // start a parallel check-in. It is re-enabled only by the timeout handler or by the
            // error path.
            checkInButton.setEnabled(false);
            if (disableGps) {
                // Location tracking is off, check in with a placeholder location
                Location location = new Location("DisabledLocation");
                location.setLatitude(0.0);
                location.setLongitude(0.0);
                performCheckIn(location, imageBytes, false);
            } else {
                showProgress(ResourceIds3.fetchingLocationMessage);
                // The listener is set before init and start so that a location delivered
                // immediately still reaches performCheckIn with this call's image bytes.
                KNVolleyService.getInstance().setListener(location -> performCheckIn(location, imageBytes, false));
                KNVolleyService.getInstance().init(getContext());
                KNVolleyService.getInstance().start();
                if (checkInTimeout != null) {
                    checkInTimeout.removeCallbacksAndMessages(null);
                    checkInTimeout = null;
                }
                checkInTimeout = new CheckInTimeOutHandler(this);
                // The 15-second timeout is rescheduled from scratch on each call, so a repeated
                // check-in never leaves an older timeout pending that would reset the fields
                // mid-request. If no location arrives in time, the handler re-enables the button
                // and cancels the in-flight requests.
                checkInTimeout.sendMessageDelayed(new Message(), 15000L);
            }
        }
        FileLogger2.writeLog("AttendanceView after checkin", "know camera log.txt");
    }

    public void checkOut(boolean proceed, byte[] imageBytes) {
        if (proceed) {
            checkOutButton.setEnabled(false);
            if (disableGps) {
                // Location tracking is off, check out with a placeholder location
                Location location = new Location("DisabledLocation");
                location.setLatitude(0.0);
                location.setLongitude(0.0);
                performCheckOut(location, false, imageBytes);
                // Returning here skips the progress dialog and the timeout, because the
                // placeholder location makes the check-out finish without waiting for a fix.
                return;
            }
            showCheckOutProgress(ResourceIds3.fetchingLocationMessage);
            KNVolleyService.getInstance().setListener(location -> performCheckOut(location, false, imageBytes));
            KNVolleyService.getInstance().init(getContext());
            KNVolleyService.getInstance().start();
            if (checkOutTimeout != null) {
                checkOutTimeout.removeCallbacksAndMessages(null);
                checkOutTimeout = null;
            }
            checkOutTimeout = new CheckOutTimeOutHandler(this);
            // Same 15-second guard as check-in: the earlier pending message is cleared first, so
            // only the latest check-out attempt can time out and re-enable the check-out button.
            checkOutTimeout.sendMessageDelayed(new Message(), 15000L);
        }
    }

    public void checkOut() {
        if (cameraEnabled) {
            if (attendanceMode.equalsIgnoreCase("both")) {
                if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                    showPermissionRequiredDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), false, true);
                    return;
                }
                // When both project names are present they must match, ignoring case, before the
                // camera flow opens. If either name is empty, the comparison is skipped and the
                // camera flow opens directly.
                if (!checkInProject.isEmpty() && !checkOutProject.isEmpty()) {
                    if (!checkInProject.equalsIgnoreCase(checkOutProject)) {
                        showInfoDialog(getContext().getString(ResourceIds3.projectMismatchTitle),
                                getContext().getString(ResourceIds3.checkedInAtLabel) + " " + checkOutProject, true);
                        return;
                    }
                    if (attendanceListener != null) {
                        attendanceListener.onCheckOutClicked(getContext(), true, this);
                        return;
                    }
                } else {
                    if (attendanceListener != null) {
                        attendanceListener.onCheckOutClicked(getContext(), true, this);
                    }
                }
                return;
            }
            if (attendanceMode.equalsIgnoreCase("default")) {
                // In camera mode, every mode except "both" checks out with an empty image array;
                // the "default" branch and the fallback behave the same.
                submitCheckOut(new byte[0]);
                return;
            }
            submitCheckOut(new byte[0]);
            return;
        }
        if (attendanceMode.equalsIgnoreCase("both")) {
            checkGeofenceAndProceed(false);
            return;
        }
        // A missing location permission blocks check-out only while GPS is in use. With GPS
        // disabled, the check-out proceeds without it.
        if (!PermissionDialogHelper.checkLocationPermission(getContext()) && !disableGps) {
            showPermissionRequiredDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), true, false);
            return;
        }
        // The check-out is posted with a 500 ms delay instead of running inline, and it always
        // passes an empty image.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShiftAttendanceView.this.checkOut(true, new byte[0]);
            }
        }, 500L);
    }

    public void checkIn() {
        if (cameraEnabled) {
            if (attendanceMode.equalsIgnoreCase("both")) {
                // A captured image is used once. It is cloned, then the field is set to null, so a
                // later check-in cannot send the same picture again. An empty array counts as no
                // image, and the camera flow opens instead.
                byte[] pending = this.pendingImageBytes;
                if (pending != null && pending.length != 0) {
                    byte[] bytes = pending.clone();
                    this.pendingImageBytes = null;
                    // This logs the field after it was cleared, so it always prints null; the
                    // second log shows the copy that is actually sent.
                    LogInstrumentation.d("autoCheckOutValue1", "" + this.pendingImageBytes);
                    LogInstrumentation.d("autoCheckOutValue2", "" + bytes);
                    callCheckIn(bytes);
                    return;
                }
                if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                    showPermissionRequiredDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), false, true);
                    return;
                }
                // attendanceListener is dereferenced without a null check here, unlike the
                // check-out path, so it must be set before a camera check-in in "both" or
                // "default" mode.
                attendanceListener.onCheckInClicked(getContext(), true, this);
                return;
            }
            if (attendanceMode.equalsIgnoreCase("default")) {
                byte[] pending = this.pendingImageBytes;
                if (pending != null && pending.length != 0) {
                    byte[] bytes = pending.clone();
                    this.pendingImageBytes = null;
                    LogInstrumentation.d("autoCheckOutValue1", "" + this.pendingImageBytes);
                    LogInstrumentation.d("autoCheckOutValue2", "" + bytes);
                    callCheckIn(bytes);
                    return;
                }
                if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                    showPermissionRequiredDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), false, true);
                    return;
                }
                attendanceListener.onCheckInClicked(getContext(), true, this);
                return;
            }
            callCheckIn(new byte[0]);
            return;
        }
        String locationId = checkInLocationId;
        // A non-empty location id, or "both" mode, sends the check-in through the geofence check
        // unless a pending image is already waiting. The && binds before the ||.
        if (locationId != null && !locationId.isEmpty() || attendanceMode.equalsIgnoreCase("both")) {
            byte[] pending = this.pendingImageBytes;
            if (pending != null && pending.length != 0) {
                byte[] bytes = pending.clone();
                this.pendingImageBytes = null;
                LogInstrumentation.d("autoCheckOutValue1", "" + this.pendingImageBytes);
                LogInstrumentation.d("autoCheckOutValue2", "" + bytes);
                callCheckIn(bytes);
                return;
            }
            checkGeofenceAndProceed(true);
            return;
        }
        if (attendanceMode.equalsIgnoreCase("default")) {
            byte[] pending = this.pendingImageBytes;
            if (pending != null && pending.length != 0) {
                byte[] bytes = pending.clone();
                this.pendingImageBytes = null;
                LogInstrumentation.d("autoCheckOutValue1", "" + this.pendingImageBytes);
                LogInstrumentation.d("autoCheckOutValue2", "" + bytes);
                callCheckIn(bytes);
                return;
            }
            checkGeofenceAndProceed(true);
            return;
        }
        // Only modes other than "both" and "default", with no location id, reach this point. Like
        // check-out, the permission check is skipped while GPS is disabled.
        if (!PermissionDialogHelper.checkLocationPermission(getContext()) && !disableGps) {
            showPermissionRequiredDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), true, false);
            return;
        }
        callCheckIn(new byte[0]);
    }

    public ShiftAttendanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }

    public ShiftAttendanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context, attrs);
    }

    // ========== Static access to private state ==========

    static CancellationTokenSource getCacheHelper(ShiftAttendanceView view) {
        return view.cacheHelper;
    }

    static void setAutoCheckOutPending(ShiftAttendanceView view, boolean pending) {
        view.autoCheckOutPending = pending;
    }

    static void dispatchCheckOutResult(ShiftAttendanceView view, Task task) {
        view.onCheckOutResult(task);
    }

    static String getCurrentProjectName(ShiftAttendanceView view) {
        return view.currentProjectName;
    }

    static void setCurrentUser(ShiftAttendanceView view, User user) {
        view.currentUser = user;
    }

    static void dispatchCheckInState(ShiftAttendanceView view, boolean state) {
        view.updateCheckInState(state);
    }

    static boolean isAddAnotherEnabled(ShiftAttendanceView view) {
        return view.addAnotherEnabled;
    }

    static void setCheckInInProgress(ShiftAttendanceView view, boolean inProgress) {
        view.checkInInProgress = inProgress;
    }

    static void dispatchRefreshCheckInUi(ShiftAttendanceView view) {
        view.refreshCheckInUi();
    }

    static boolean isBeaconVerified(ShiftAttendanceView view) {
        return view.beaconVerified;
    }

    static void dispatchRefreshAttendance(ShiftAttendanceView view) {
        view.refreshAttendance();
    }

    static void dispatchRefreshCheckOutUi(ShiftAttendanceView view) {
        view.refreshCheckOutUi();
    }

    static TextView getCheckInStatusText(ShiftAttendanceView view) {
        return view.checkInStatusText;
    }

    static void dispatchRefreshBeaconList(ShiftAttendanceView view) {
        view.refreshBeaconList();
    }

    static void dispatchStatusMessage(ShiftAttendanceView view, String message) {
        view.showStatusMessage(message);
    }

    static Button getCheckInButton(ShiftAttendanceView view) {
        return view.checkInButton;
    }

    static void dispatchRefreshShiftData(ShiftAttendanceView view) {
        view.refreshShiftData();
    }

    static String getCheckInProjectNameOf(ShiftAttendanceView view) {
        return view.getCheckInProjectName();
    }

    // ========== UI State Management ==========

    private void showCheckedInView() {
        emptyStateLayout.setVisibility(View.VISIBLE);
        checkedInLayout.setVisibility(View.GONE);
        centerLayout.setVisibility(View.GONE);
        clockOutPanel.setVisibility(View.GONE);
        clockInLayout.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);

        activeLayout.setVisibility(View.VISIBLE);
        checkOutLayout2.setVisibility(VISIBLE);

        actionLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
    }

    private void checkOutWithLocation(byte[] backCameraByteArray) {
        // With the camera enabled, both the location-services check and the high-accuracy check
        // are bypassed. Otherwise each failed check shows its own dialog and stops the check-out.
        if (cameraEnabled || checkLocationEnabled(getContext(), false)) {
            // Check if location is high accuracy
            if (cameraEnabled || isHighAccuracyLocationModeEnabled()) {
                checkOut(true, backCameraByteArray);
            } else {
                showLocationSettingsDialog();
            }
        }

    }

    /**
     * updates the special field
     */
    private void updateSpecialField() {
        if (addAnotherEnabled) {
            // Both branches apply the same rule: the special field shows only while the camera is
            // open and a beacon name is known.
            if (cameraOpen && beaconName != null) {
                showSpecialField(beaconName);
            } else {
                hideSpecialField();
            }
        } else {
            if (cameraOpen && beaconName != null) {
                showSpecialField(beaconName);
            } else {
                hideSpecialField();
            }
        }
    }

    /**
     * Gets the nearest beacon based on the current scanned list
     */
    private KBeacon getNearestBeacon(ArrayList list) {
        KBeacon beacon = null;
        if (list != null && list.size() > 0) {
            // The nearest beacon is taken to be the one with the highest RSSI. For example, -50
            // wins over -70. The method returns null for a null or empty list.
            beacon = (KBeacon) Collections.max(list, new Comparator<KBeacon>() {
                @Override
                public int compare(KBeacon o1, KBeacon o2) {
                    if (o1.getRSSI() > o2.getRSSI()) {
                        return 1;
                    } else if (o1.getRSSI() < o2.getRSSI()) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
        return beacon;
    }

    private boolean checkLocationEnabled(Context context, boolean isChecked) {

        // With GPS disabled, location is treated as available and no dialog appears.
        if (disableGps)
            return true;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // At least one of the GPS or network providers must be on. When both are off, the user
        // sees a dialog and the method returns false, even if showing that dialog failed.
        if ((!gps_enabled && !network_enabled)) {
            // Location is off: tell the user to enable it
            try {
                if (!getActivity().isFinishing()) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View dialogView = inflater.inflate(ResourceIds2.locationDialog, null);

                    TextView title = (TextView) dialogView.findViewById(ResourceIds.dialogTitle);
                    TextView message = (TextView) dialogView.findViewById(ResourceIds.dialogMessage);
                    title.setText(ResourceIds3.locationDisabledTitle);
                    if (isChecked)
                        message.setText(String.format("%s %s", getContext().getString(ResourceIds3.enableLocationMessage),
                                getContext().getString(ResourceIds3.toCheckInLabel)));
                    else
                        message.setText(String.format("%s %s", getContext().getString(ResourceIds3.enableLocationMessage),
                                getContext().getString(ResourceIds3.toCheckOutLabel)));
                    final TextView cancel = (TextView) dialogView.findViewById(ResourceIds.dialogCancel);
                    // The cancel button is hidden, so OK is the only way to dismiss this dialog.
                    cancel.setVisibility(View.GONE);
                    final TextView ok = (TextView) dialogView.findViewById(ResourceIds.dialogOk);

                    dialogBuilder.setView(dialogView);
                    final AlertDialog dialog = dialogBuilder.create();

                    if (dialog != null && dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // requestFeature is called after create() but before show(). Any exception
                        // it throws is swallowed by the surrounding catch, and no dialog appears.
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        ok.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }


                }

            } catch (Exception e) {
            }

            return false;
        }
        return true;
    }

    private void hideMapView() {
        if (hoursText != null) {
            hoursText.setVisibility(View.GONE);
        }
    }

    private Object saveOrgLocations(Task task) {
        // A null result leaves the stored "orgLocations" preference unchanged, and the method
        // always returns null so it can be used as a task continuation.
        if (task.getResult() != null) {
            Gson gson = new Gson();
            String json = GsonInstrumentation.toJson(gson, task.getResult());
            PrefsStore.putStringPref(getContext(), "kn_pref", "orgLocations", json);
        }
        return null;
    }

    private void showIdleState() {
        clockInLayout.setVisibility(VISIBLE);
        checkInButton.setVisibility(View.VISIBLE);
        checkOutButton.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        checkedInLabel.setVisibility(View.INVISIBLE);
        clockOutPanel.setVisibility(View.GONE);

        // Hide shift hours display when not clocked in
        timerLayout.setVisibility(View.INVISIBLE);
        timerText.setVisibility(View.VISIBLE);
        timerText.setText("0:00:00");

        actionLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        headerText.setText(ResourceIds3.clockInLabel);
        hintText.setText("---");
        dateText.setText("---");

        setDefaultProject();

    }


    private void scheduleRefresh() {
        // The timer runnable is removed before it is posted so that repeated refreshes never leave
        // two timer loops running at the same time.
        autoCheck = true;
        if (uiHandler2 != null) {
            uiHandler2.removeCallbacks(timerRunnable);
            uiHandler2.post(timerRunnable);
        }
    }

    /**
     * Show permission dialog
     */
    private void showPermissionAlert() {
        if (!getActivity().isFinishing()) {
            PermissionDialogHelper.alertUserForPermission(getContext(), 1240);
        }
    }

    /**
     * Clear cached map
     */
    private void clearCachedMap() {
        if (cachedMap != null) {
            cachedMap.clear();
        }
    }

    private void resetBeaconViews() {
    }

    /**
     * Show progress
     */
    private void showProgress(int messageResId) {
        try {
            if (!getActivity().isFinishing()) {
                if (checkInDialog == null) {
                    checkInDialog = new ProgressDialog(getContext());
                }
                checkInDialog.setMessage(getContext().getString(messageResId));
                checkInDialog.setCancelable(false);
                checkInDialog.show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Handle check-in error
     */
    private void handleCheckInError(Task task) {
        dismissCheckInDialog();
        checkInButton.setEnabled(true);
        if (task.isFaulted() || task.isCancelled()) {
            // The error is cast to KNSDKException without a type check. Only codes 750 and 752
            // produce a dialog; any other failure just re-enables the button.
            if (((KNSDKException) task.getError()).getErrorCode() == 750) {
                showErrorDialog(getContext().getString(ResourceIds3.checkInFailed) + "\n" + getContext().getString(ResourceIds3.clockInWindowMissed));
            } else if (((KNSDKException) task.getError()).getErrorCode() == 752) {
                showErrorDialog(getContext().getString(ResourceIds3.checkInFailed) + "\n" + getContext().getString(ResourceIds3.clockInTooEarly));
            }
        }

    }

    /**
     * Keeps the organization's projects node synced
     */
    private void loadProjectsFromFirebase() {
        String orgId = DataUtils.getOrganization(getContext());
        Helper.clientOrgRef(getContext())
                .child(orgId)
                .child("projects")
                .keepSynced(true);
    }

    /**
     * Handle loaded projects
     */
    private void onProjectsLoaded(Task task, boolean showDialog, TaskCompletionSource tcs) {
        // The task result must be a non-null List of Project; a null result throws at isEmpty.
        List<Project> projects = (List<Project>) task.getResult();

        if (!geofenceList.isEmpty()) {
            geofenceList.clear();
        }
        if (!projects.isEmpty()) {
            geofenceList.addAll(projects);

            // sort geofence list
            Collections.sort(geofenceList, new java.util.Comparator<Project>() {
                @Override
                public int compare(Project o1, Project o2) {

                    return o1.getName().compareTo(o2.getName());
                }
            });

            Project project = new Project();
            project.setName(getContext().getString(ResourceIds3.defaultProjectName));
            geofenceList.add(0, project);


        } else {
            //add default
            Project project = new Project();
            project.setName(getContext().getString(ResourceIds3.defaultProjectName));
            geofenceList.add(project);
        }
        if (showDialog) {
            showProjectsDialog(geofenceList);
        }

        if (tcs != null) {
            // tcs receives the live geofenceList rather than a copy, so later reloads change the
            // list callers already hold.
            tcs.setResult(geofenceList);
        }

    }

}
