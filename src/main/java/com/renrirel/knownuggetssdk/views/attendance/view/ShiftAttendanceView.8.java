package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.Query;

import dialogs.ProjectsListDialog;

import app.attendance.AttendanceRecorder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.barcode.BarCodeActivity;
import com.renrirel.knownuggetssdk.bus.events.ShiftSuccessEvent;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger2;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftsListView;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {
    private User currentUser;
    private User checkedInUser;
    private AttendancePresenterContract presenter;
    private TextView projectNameText;
    private TextView statusText;
    private LinearLayout infoLayout;
    private LinearLayout notesLayout;
    private String savedNote;
    private String pendingNote;
    private ListenerEditText specialFieldInput;
    private boolean gpsRequired;
    private boolean autoCheckOutEnabled;
    private Button checkInButton;
    private BroadcastReceiver locationReceiver;
    private Project selectedProject;
    private Button checkOutButton;
    private LinearLayout breakLayout;
    private Button historyButton;
    private String beaconName;
    private TextView hintLabel;
    private String eventKey;
    private TextView dateLabel;
    private AttendanceEvent attendanceEvent;
    private Handler uiHandler;
    private TextView statusLabel;
    private boolean shiftLoaded;
    private Runnable uiRunnable;
    private TextView timeText;
    private boolean shiftStarted;
    private LinearLayout checkInLayout;
    private LinearLayout checkedInLayout;
    private String shiftKey;
    private CheckInTimeOutHandler checkInTimeOutHandler;
    private Preferences preferences;
    private LinearLayout checkOutLayout;
    private AttendanceViewListener attendanceListener;
    private CheckOutTimeOutHandler checkOutTimeOutHandler;
    private ProjectsTimeOutHandler projectsTimeOutHandler;
    private LinearLayout activeLayout;
    private KBeacon beacon;
    private CancellationTokenSource projectsCancellation;
    private boolean addAnotherEnabled;
    private boolean showShiftTimes;
    private String checkInProject;
    private TextView checkInTimeText;
    private TextView checkOutTimeText;
    private TextView totalHoursText;
    private TextView extraInfoText;
    private Query attendanceQuery;
    private RelativeLayout headerLayout;
    private RelativeLayout bottomLayout;
    private long lastCheckTime = 0L;
    private Handler handler = new Handler();
    private boolean autoCheck = true;
    private ArrayList<KBeacon> beacons = new ArrayList<>();
    private ArrayList<KBeacon> beaconList = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean beaconEnabled = false;
    private boolean beaconClockOutEnabled = false;
    private boolean beaconOptional = false;
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;
    private boolean autoCheckOutPending = false;
    private List pendingList = new ArrayList<>();
    private boolean projectsLoaded = false;
    private boolean attendanceStarted = false;
    private boolean cancelled = false;
    private boolean kioskMode = false;
    private boolean dirty = false;
    private boolean checkInStarted = false;
    private KBeacon selectedBeacon = null;
    private boolean hideTimeAddress = false;
    private boolean allowOffline = false;
    private long lastProjectsLoadTime = 0L;
    private long lastProjectListTime = 0L;
    private boolean checkInInProgress = false;
    private String pendingMessage = "";
    private boolean facialCheck = false;
    private boolean geofenceChecked = false;
    private String lastError = "none";
    private boolean safeEntryEnabled = false;
    private HashMap cachedMap = new HashMap<>();
    private HashMap<String, Object> kioskProperties = new HashMap<>();
    private boolean retryPending = false;
    private boolean cacheChecked = false;
    private int checkInAttempts = 0;
    private int attemptCount = 0;
    private String apiKey = "";

    /**
     * The host supplies the API key and handles the check-in, check-out and history actions. The
     * check-in and check-out callbacks receive this view as the camera callback.
     */
    public interface AttendanceViewListener {
        String getApiKey();
        void onCheckInClicked(Context context, boolean showConfirmDialog, ShiftCameraCallback callback);
        void onCheckOutClicked(Context context, boolean showConfirmDialog, ShiftCameraCallback callback);
        void onViewHistoryClicked(User user, boolean hideTimeAddress, boolean addAnotherBool, String beaconName);
    }

    /**
     * This handler holds the view through a WeakReference, so a delayed timeout message cannot
     * keep a detached view alive. If the view has been collected, the message does nothing.
     */
    private static class ProjectsTimeOutHandler extends Handler{

        /**
         * Static accessors like those below let the anonymous listeners and the static handler
         * reach private state.
         */
        private WeakReference shiftAttendanceViewWeakReference;
        ProjectsTimeOutHandler(ShiftAttendanceView shiftAttendanceView){
            shiftAttendanceViewWeakReference = new WeakReference<>(shiftAttendanceView);
        }
        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView shiftAttendanceView = (ShiftAttendanceView) shiftAttendanceViewWeakReference.get();
            if(shiftAttendanceView != null){
                refreshStateAfterFetch(shiftAttendanceView);
                showMessage(shiftAttendanceView,shiftAttendanceView.getContext().getString(R.string.projects_timeout_message));
                CancellationTokenSource cancellation = getProjectsCancellation(shiftAttendanceView);
                if(cancellation != null){
                    cancellation.a();
                }
            }
        }
    }

    static void retryPhotoDialog(ShiftAttendanceView shiftAttendanceView, byte[] byteArray, Context context){
        shiftAttendanceView.showPhotoRetryDialog(byteArray, context);
    }

    /**
     * The timeout handler is armed before the fetch starts. If the fetch takes longer than 10000
     * ms, the handler resets state, shows the timeout message and cancels the request through
     * projectsCancellation.
     */
    private void loadProjects(){
        // show loading dialog
        showProgressDialog();
        // Pending messages from an earlier load are dropped, so only the newest request can time
        // out.
        if(projectsTimeOutHandler != null){
            projectsTimeOutHandler.removeCallbacksAndMessages(null);
            projectsTimeOutHandler = null;
        }
        projectsTimeOutHandler = new ProjectsTimeOutHandler(this);
        projectsTimeOutHandler.sendMessageDelayed(new Message(), 10000);
        if(projectsCancellation != null){
            projectsCancellation = null;
        }
        // Each load gets a fresh cancellation source, and its token is passed to the fetch. A
        // timeout therefore cancels only this request.
        projectsCancellation = new CancellationTokenSource();
        Helper.getProjectNames(getContext(),projectsCancellation.c()).i(new Continuation() {
            @Override
            public Object then(Task task) {
                // A completed fetch removes the pending timeout first. Without this, a late
                // timeout message would still fire after a successful result.
                getTimeOutHandler(ShiftAttendanceView.this).removeCallbacksAndMessages(null);
                refreshStateAfterFetch(ShiftAttendanceView.this);
                // Cancelled or failed tasks stop after the state refresh, so onProjectsLoaded only
                // ever sees a successful result.
                if(task.u() || task.w()){
                    return null;
                }
                onProjectsLoaded(ShiftAttendanceView.this,task);
                return null;
            }
        });
    }

    private void showProjectsDialog(List projectList) {

        try {
            // The dialog is skipped when the list is null or the host activity is finishing,
            // because showing a fragment then could throw.
            if (projectList == null || getActivity().isFinishing()) {
                return;
            }

            final ProjectsListDialog dialog = new ProjectsListDialog();
            dialog.e1(true);
            dialog.setProjects(projectList);
            dialog.setSelectionListener(new ProjectsListDialog.ProjectSelectionListener() {
                @Override
                public void onProjectSelected(Project project) {
                    setCheckInProject(ShiftAttendanceView.this,project.getName());
                    getProjectNameText(ShiftAttendanceView.this).setText(getCheckInProject(ShiftAttendanceView.this));
                    // Disable clock out on project select
                    setProcessing(ShiftAttendanceView.this,true);
                    // Fetch Shift timing --Check out only
                    if(!isCheckOutPending(ShiftAttendanceView.this) && isCheckingOut(ShiftAttendanceView.this)){
                        User user = getCheckedInUser(ShiftAttendanceView.this);
                        if(user != null){
                            queryAttendanceCacheFor(ShiftAttendanceView.this,getCheckInProject(ShiftAttendanceView.this) + getCacheKeySuffix(ShiftAttendanceView.this),getCheckedInUser(ShiftAttendanceView.this));
                        }
                    }
                    stopCheckTimer(ShiftAttendanceView.this);
                }

                @Override
                public void onClearSelectionClicked() {
                    setSelectedProject(ShiftAttendanceView.this,null);
                    clearCheckInTimer(ShiftAttendanceView.this);
                    resetSelection(ShiftAttendanceView.this);
                }
            });

            // The host context must be an AppCompatActivity to supply the fragment manager. Any
            // exception here is only printed, and no dialog appears.
            dialog.S0(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ProjectsListDialog");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBluetoothEnableDialog(boolean checkInClick){
        try {
            if (getActivity().isFinishing()) {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View dialogView = inflater.inflate(R.layout.bluetooth_enable_dialog, null);
            TextView titleText = (TextView) dialogView.findViewById(R.id.message_text);
            titleText.setText(getContext().getString(R.string.enable_bluetooth_message));
            final TextView yesButton = (TextView) dialogView.findViewById(R.id.yes_button);
            final TextView noButton = (TextView) dialogView.findViewById(R.id.no_button);
            dialogBuilder.setView(dialogView);
            final AlertDialog dialog = dialogBuilder.create();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBluetoothEnableConfirmed(ShiftAttendanceView.this,checkInClick);
                        dialog.dismiss();
                    }

                });

                dialog.show();
            }
        } catch (Exception e) {
        }
    }

    static boolean isOfflineAllowed(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.allowOffline;
    }

    static RelativeLayout getContainerLayout(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.bottomLayout;
    }

    static void refreshCheckInState(ShiftAttendanceView shiftAttendanceView){
        shiftAttendanceView.updateCheckInState();
    }

    /**
     * Loads are throttled to one every 2000 ms. The timestamp is taken after loadProjects returns,
     * so the window starts once the request has been issued.
     */
    private void loadProjectsThrottled(){
        if((System.currentTimeMillis() - lastProjectsLoadTime) >= 2000){
            //load projects list
            loadProjects();
            lastProjectsLoadTime = System.currentTimeMillis();
        }
    }

    private void checkInOrCheckOut(boolean checkInClick) {
        LogInstrumentation.d("CheckIn","CheckInOrCheckOut: " + checkInClick);
        // The developer-options check is skipped in kiosk mode. A NullPointerException from the
        // check is logged and the flow continues, so a failed check does not block attendance.
        if(!kioskMode){
            try {
                if (isDeveloperOptionOn(getContext())) {
                    showDeveloperOptionsDialog();
                    return;
                }
            } catch (NullPointerException e) {
                LogHelper.logError("AttendanceView", e.getMessage());
            }
        }

        // The Bluetooth checks run before the debounce, so a tap that ends in a Bluetooth prompt
        // never updates the shared tap timestamp. A mandatory beacon for check-in only applies
        // when checkInClick is true.
        if(beaconEnabled && bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && checkInClick){
            handleBluetoothOff(checkInClick);
            return;
        }
        // A mandatory beacon for clock-out only applies when checkInClick is false, so check-in is
        // not blocked by the clock-out setting.
        if(beaconClockOutEnabled && bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && !checkInClick){
            handleBluetoothOff(checkInClick);
            return;
        }
        // An optional beacon covers both directions and only offers to enable Bluetooth. The
        // mandatory branches above take precedence when they also match.
        if(beaconOptional && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
            //check in & check out both
            showBluetoothEnableDialog(checkInClick);
            return;
        }
        //Preventing Double tap check in and check out
        if((System.currentTimeMillis() - ShiftsListView.lastRefreshMillis) < 500){
            ShiftsListView.lastRefreshMillis = System.currentTimeMillis();
            LogInstrumentation.d("AttendanceView","CheckInOrCheckOut: Return" + System.currentTimeMillis() + " " + ShiftsListView.lastRefreshMillis);
            return;
        }
        ShiftsListView.lastRefreshMillis = System.currentTimeMillis();
        LogInstrumentation.d("AttendanceView","CheckInOrCheckOut: " + System.currentTimeMillis() + " " + ShiftsListView.lastRefreshMillis);

        performCheckInOut(checkInClick);
    }

    private void showDeveloperOptionsDialog() {
        try {
            if (getActivity().isFinishing()) {
                return;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.o(R.string.developer_options_title);
            alertDialogBuilder.f(R.string.developer_options_message);
            alertDialogBuilder.m(getContext().getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    getContext().startActivity(intent);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alertDialogBuilder.p();
        } catch (Exception e) {
        }
    }

    /**
     * This assumes the view's context is an Activity. A wrapped context would fail this cast.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * The beacons list is replaced with a copy of beaconList. The nearest beacon is recomputed
     * only when the list is non-empty, so an empty scan keeps the previous nearest beacon.
     */
    private void getBeaconValue() {
        if(beaconList != null){
            if (beacons.size() > 0)
                beacons.clear();
            beacons.addAll(beaconList);
            LogHelper.logDebug("AttendanceView","Beacons count : "+beacons.size());
            if(beaconList.size() > 0)
                beacon = getNearestBeacon(beaconList);
        }
    }

    /**
     * Falls back to the "no project selected" string when no check-in project is set.
     */
    private String getCheckInProjectName() {
        String placeholder = getContext().getString(R.string.no_project_selected);
        if(checkInProject != null){
            placeholder = checkInProject;
        }
        return placeholder;
    }

    /**
     * The kiosk property map is reused and cleared on each call, so callers must not keep the
     * returned map across calls. With no stored user, the map is empty.
     */
    private HashMap<String, Object> getKioskPropertyMap() {
        //Checkin data
        User user = DataUtils.getUser(getContext());
        if(kioskProperties != null){
            kioskProperties.clear();
        }else{
            kioskProperties = new HashMap<>();
        }
        if (user != null) {
            kioskProperties.put("userId", user.getKey());
            kioskProperties.put("department", user.getDepartment());
            kioskProperties.put("designation", user.getDesignation());
        }
        return kioskProperties;
    }

    private AttendancePresenterContract getPresenter() {
        return presenter;
    }

    /**
     * Reads the last chosen project from stored preferences, with the same "no project selected"
     * fallback as above.
     */
    private String getSelectedProjectName() {
        String name = PrefsStore.getStringPref(getContext(), "checkInProject", "project", getContext().getString(R.string.no_project_selected));
        return name;
    }

    /**
     * The special field is trimmed and upper-cased. It is an empty string when the input view does
     * not exist.
     */
    private String getSpecialFieldValue() {
        if (specialFieldInput != null) {
            return specialFieldInput.getText().toString().trim().toUpperCase();
        }
        return "";
    }

    static boolean isGpsRequired(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.gpsRequired;
    }

    static TextView getStatusTextView(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.statusText;
    }

    static void resetShiftViews(ShiftAttendanceView shiftAttendanceView){
        shiftAttendanceView.resetShiftLayout();
    }

    /**
     * This marks attendance as started even when nothing can be shown. The no-internet toast
     * appears only while projects have not been loaded yet.
     */
    private void showProjectSelection() {
        attendanceStarted = true;
        if (!projectsLoaded && !NetworkUtils.isNetworkConnected(getContext())) {
            showToast(getContext().getString(R.string.no_internet_connection));
        }

        if (!pendingList.isEmpty()) {
            showPendingListDialog(pendingList);
        } else {
            showToast(getContext().getString(R.string.no_projects_found));
        }
    }

    /**
     * A success event with a null shift item is posted first so listeners refresh. Then the notes,
     * special field, project and beacons are reset for the next entry.
     */
    private void handleShiftSuccess(boolean checkOutClick, String result) {
        ShiftSuccessEvent shiftSuccessEvent = new ShiftSuccessEvent();
        shiftSuccessEvent.setShiftListItem(null);
        org.greenrobot.eventbus.EventBus.getDefault().post(shiftSuccessEvent);
        clearNotes();
        clearSpecialField();
        if(safeEntryEnabled){
            startSafeEntryScanner(result);
        }
        statusLabel.setText(R.string.check_out_status);
        if(showShiftTimes){
            checkInTimeText.setText(R.string.empty_time);
            checkOutTimeText.setText(R.string.empty_time);
            totalHoursText.setText(R.string.empty_time);
        }
        checkInProject = null;
        clearBeacons();
        // With safe entry on, the result dialog waits 2000 ms, presumably so the safe-entry
        // scanner opened above can start first.
        if (safeEntryEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(checkOutClick){
                        if(!isOfflineAllowed(ShiftAttendanceView.this)){
                            showCheckStatusDialog(ShiftAttendanceView.this,getContext(),"checked out");
                        }else {
                            showStatusDialog(ShiftAttendanceView.this,getContext(),false);
                        }
                    }else{
                        showStatusDialog(ShiftAttendanceView.this,getContext(),false);
                    }

                }
            }, 2000);
        } else {
            // After a check-out without offline mode, the tutorial-style status dialog is shown.
            // Every other case shows the success dialog.
            if(checkOutClick){
                if(!allowOffline){
                    showTutorialDialog(getContext(),"checked out");
                }else {
                    showSuccessDialog(getContext(),false);
                }
            }else{
                showSuccessDialog(getContext(),false);
            }
        }

    }

    private void enableSpecialField() {
        specialFieldInput.setAlpha(1f);
        specialFieldInput.setEnabled(true);
    }

    static boolean isAutoCheckOutEnabled(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.autoCheckOutEnabled;
    }

    static String getSavedNote(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.savedNote;
    }

    static void handleProjectsResult(ShiftAttendanceView shiftAttendanceView, Task task){
        shiftAttendanceView.processGeofencedProjects(task);
    }

    /**
     * Reopening the project list is throttled to one every 1500 ms. With an empty pendingList it
     * falls back to showProjectSelection, which shows a "no projects" toast.
     */
    private void reloadProjectList() {
        if((System.currentTimeMillis() - lastProjectListTime) >= 1500){
            if (pendingList.isEmpty()) {
                showProjectSelection();
            } else {
                showPendingListDialog(pendingList);
            }
            lastProjectListTime = System.currentTimeMillis();
        }
    }

    /**
     * Check-in needs network unless offline mode is allowed. Outside kiosk mode it also needs
     * location services and high-accuracy location mode, and each failed check shows its own
     * prompt and stops.
     */
    private void startCheckIn(final byte[] byteArray) {
        FileLogger2.writeLogFile("AttendanceView before callCheckIn","know camera log.txt");
        checkInStarted = true;
        if (!allowOffline && !NetworkUtils.isOnWifiOrMobile(getContext())) {
            showConfirmDialog(getContext().getString(R.string.no_network_title), getContext().getString(R.string.no_network_message), true);
            return;
        }
        if(!kioskMode){
            if (!checkLocationEnabled(getContext(), true)) {
                return;
            }

            if (!isHighAccuracyLocationModeEnabled()) {
                showLocationSettingsDialog();
                return;
            }
        }

        // The actual check-in call is deferred by 500 ms on a new main-thread handler. The
        // starting attempt count is 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIn(true, 0, byteArray);
                FileLogger2.writeLogFile("AttendanceView before callCheckIn","know camera log.txt");
            }
        }, 500);
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    static HashMap getUserPropertyCache(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.cachedMap;
    }

    static void setSelectedBeacon(ShiftAttendanceView shiftAttendanceView, KBeacon kBeacon){
        shiftAttendanceView.selectedBeacon = kBeacon;
    }

    static void showCheckStatusDialog(ShiftAttendanceView shiftAttendanceView,Context context, String message){
        shiftAttendanceView.showTutorialDialog(context,message);
    }

    /**
     * In kiosk mode history opens for the selected user, or an alert is shown if there is none.
     * Otherwise it opens for the stored device user and does nothing if that user is missing.
     */
    private void openAttendanceHistory() {
        if (attendanceListener != null) {
            //in kiosk mode the history is opened for the selected user, otherwise for the device user.
            if(kioskMode){
                if(currentUser != null){
                    attendanceListener.onViewHistoryClicked(currentUser, hideTimeAddress, addAnotherEnabled, beaconName);
                }else{ showAlertDialog(getContext().getString(R.string.user_not_found));}
            }else{
                User user = DataUtils.getUser(getContext());
                if (user != null) {
                    attendanceListener.onViewHistoryClicked(user, hideTimeAddress, addAnotherEnabled, beaconName);
                    return;
                }
            }
        }
    }

    private void showPhotoRetryDialog(byte[] byteArray, Context context) {
        try {
            if (getActivity().isFinishing()) {
                return;
            }
            new AlertDialog.Builder(context)
                    .o(R.string.location_retry_title)
                    .f(R.string.location_retry_message)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshAfterAction(ShiftAttendanceView.this);
                        }
                    })
                    .setNegativeButton(R.string.continue_without_location, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Submit with a fixed fallback location
                            Location location = new Location("CustomLocation");
                            double latitude = 66.5295485;
                            double longitude = 25.8390469;
                            location.setLatitude(latitude);
                            location.setLongitude(longitude);
                            submitAttendanceAtLocation(ShiftAttendanceView.this,location,byteArray,true);
                            showMessage(ShiftAttendanceView.this,getContext().getString(R.string.custom_location_used));
                        }
                    }).p();
        } catch (Exception e) {
        }
    }

    private void requestScanPermissions(boolean checkInClick) {
        // Missing both permissions gives one combined prompt. Otherwise each missing permission
        // gets its own prompt, and the scanner opens only when both are granted.
        if (!PermissionDialogHelper.checkCameraPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).setStoragePermission(true).build();
            permissionDialogHelper.showPermissionAlertDialog(getContext(), getContext().getString(R.string.camera_storage_permission_message));
            return;
        }
        if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).build();
            permissionDialogHelper.showPermissionAlertDialog(getContext(), getContext().getString(R.string.camera_permission_message));
            return;
        }
        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper.Builder(getContext()).setStoragePermission(true).build();
            permissionDialogHelper.showPermissionAlertDialog(getContext(), getContext().getString(R.string.storage_permission_message));
            return;
        }
        Intent intent = new Intent(getContext(), BarCodeActivity.class);
        intent.putExtra("pageTitle", checkInClick ? "Scan the QR to Start Shift" : "Scan the QR to End Shift");
        intent.putExtra("isCheckIn", checkInClick);
        intent.putExtra("qrShiftAttendance", true);
        // Request code 701 marks a check-in scan and 702 a check-out scan. The activity result
        // handler must use the same codes.
        getActivity().startActivityForResult(intent, checkInClick ? 701 : 702);
    }

    static long getLastCheckTime(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.lastCheckTime;
    }


    static void setSelectedProject(ShiftAttendanceView shiftAttendanceView, Project selectedProject){
        shiftAttendanceView.selectedProject = selectedProject;
    }

    static void handleAttendanceEvent(ShiftAttendanceView shiftAttendanceView, AttendanceEvent event){
        shiftAttendanceView.showCheckedInState(event);
    }

    /**
     * The receiver is registered once and reused. Only location-provider changes reach
     * onLocationProvidersChanged.
     */
    private void registerLocationReceiver() {
        if(locationReceiver == null){
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if(action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)){
                        onLocationProvidersChanged(ShiftAttendanceView.this);
                    }
                }
            };
            getContext().registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    /**
     * A please-wait message is scheduled with a 20000 ms window before the upload starts. On
     * failure it is rescheduled at 100 ms and the photo retry dialog is shown.
     */
    private void submitAttendance(final byte[] byteArray, final boolean checkInClick){
        scheduleDelayedAction(getContext().getString(R.string.please_wait),20000);
        String userKey;
        // In kiosk mode the record belongs to the selected user (currentUser), otherwise to
        // checkedInUser. The key stays null when that user is missing.
        if(kioskMode){
            if(currentUser != null){
                userKey = currentUser.getKey();
            }else{
                userKey = null;
            }
        }else{
            if(checkedInUser != null){
                userKey = checkedInUser.getKey();
            }else{
                userKey = null;
            }
        }
        // The image upload is tied to checkedInUser even in kiosk mode. Only the attendance record
        // itself uses the kiosk user's key.
        AttendanceRecorder.uploadFacialImage(getContext(), byteArray, checkedInUser, new AttendanceRecorder.ImageUploadListener() {
            @Override
            public void onSuccess(String publicUrl) {
                submitAttendanceWithImage(ShiftAttendanceView.this,userKey,checkInClick,publicUrl);
            }
            @Override
            public void onFailure(String error) {
                scheduleDelayedAction(getContext().getString(R.string.please_wait),100);
                retryPhotoDialog(ShiftAttendanceView.this,byteArray,getContext());
            }
        });
    }

    private void showNotesLayout() {
        notesLayout.setVisibility(View.VISIBLE);
    }
}
