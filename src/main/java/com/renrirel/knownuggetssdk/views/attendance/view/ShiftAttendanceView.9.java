package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.geofence.GeofencedProject;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger2;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import app.attendance.AttendanceRecorder;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener,
        BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    private ProgressDialog checkInDialog;
    private ProgressDialog checkOutDialog;
    private ProgressDialog progressDialog;
    private ShiftAttendanceCallbacks attendanceCallbacks;
    private ShiftListItem shiftListItem;
    private User currentUser;
    private User checkedInUser;
    private TextView hintText;
    private AttendancePresenterContract presenter;
    private TextView dateText;
    private com.google.firebase.database.DatabaseReference databaseRef;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private String checkInProject;
    private String checkOutProject;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private Button checkInButton;
    private Project project;
    private Button checkOutButton;
    private Button actionButton;
    private TextView dateLabel;
    private String beaconName;
    private TextView dateLabelText;
    private String eventKey;
    private String cacheKey;
    private AttendanceEvent attendanceEvent;
    private TextView checkedInLabel;
    private boolean addAnotherEnabled;
    private boolean checkedOutFlag;
    private LinearLayout footerLayout;
    private String locationAddress;
    private LinearLayout buttonsLayout;
    private String departmentName;
    private LinearLayout breakLayout;
    private LinearLayout activeLayout;
    private ProjectsTimeOutHandler timeOutHandler;
    private LinearLayout contentLayout;
    private KBeacon beacon;
    private CancellationTokenSource cacheHelper;
    private LinearLayout checkOutLayout2;
    private boolean multiCheckInEnabled;
    private ShiftListItem pendingShift;
    private boolean cameraOpen;
    private boolean customFieldsEnabled;
    private String checkInDateText;
    private TextView projectNameText;
    private Query attendanceQuery;
    private TextView hoursText2;
    private Query cacheEventQuery;
    private TextView durationText;
    private Query cacheRef;
    private TextView checkInStatusText;
    private Query attendanceCacheQuery;
    private TextView addressText;
    private TextView checkOutTimeText;
    private RelativeLayout checkedInLayout;
    private RelativeLayout statusPanel;
    private RelativeLayout clockOutPanel;
    private ProgressDialog loadingDialog;
    private Handler uiHandler2 = new Handler();
    private boolean autoCheck = true;
    private ArrayList beacons = new ArrayList<>();
    private ArrayList beaconList = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private List geofenceList = new ArrayList<>();
    private boolean autoCheckOutPending = false;
    private boolean isGeofenceChecked = false;
    private Handler checkOutHandler = new Handler();
    private Handler checkInHandler = new Handler();
    private boolean allowOffline = false;
    private String attendanceMode = "default";
    private long checkOutTime = 0L;
    private boolean checkInInProgress = false;
    private boolean cameraEnabled = false;
    private boolean bluetoothWasOff = false;
    private HashMap cachedMap = new HashMap<>();
    private boolean retryPending = false;
    private int checkInAttempts = 0;
    private int attemptCount = 0;
    private String noteDraft = "";
    private boolean checkInInProgress2 = false;
    private byte[] photoBytes = null;

    static Handler getUiHandler(ShiftAttendanceView view) {
        return view.uiHandler2;
    }

    static void setRetryFlag(ShiftAttendanceView view, boolean retryPending) {
        view.retryPending = retryPending;
    }

    static void processMessage(ShiftAttendanceView view, String message) {
        view.handleMessage(message);
    }

    /**
     * Each remove method does nothing while its query is still null, so it is safe to call before
     * the matching listener has been attached.
     */
    private void removeLastEventListener() {
        Query query = this.cacheRef;
        if (query != null) {
            query.w(historyListener);
        }
    }

    /**
     * Shows the error dialog after a failed check-in or check-out. registerShift picks which flow
     * is retried and which attempt counter is used. An errorCode of 404 selects the
     * attempts-used-up message; every other code gets the connection error message.
     */
    private void showCheckInErrorDialog(final byte[] photoData, final boolean registerShift, long errorCode) {
        int title = ResourceIds3.app_name;
        boolean attemptsUsedUp = false;

        int action;

        if (registerShift) {
            action = ResourceIds3.check_in;
            if (!bluetoothWasOff) {
                int attempts = this.checkInAttempts;
                if (attempts == 0) {
                    this.checkInAttempts = attempts + 1;
                } else {
                    attemptsUsedUp = true;
                }
            }
        } else {
            action = ResourceIds3.check_out;
            if (!bluetoothWasOff) {
                int attempts = this.attemptCount;
                if (attempts == 0) {
                    this.attemptCount = attempts + 1;
                } else {
                    attemptsUsedUp = true;
                }
            }
        }
        int msgHeader = errorCode == 404L ? ResourceIds3.register_mark_shift_error_msg_uses_up : ResourceIds3.connection_error_message;

        AlertDialogHelper.showTitleMessageDialogForm(getContext(),
                ResourceIds3.general_error_title,
                false,
                action, !attemptsUsedUp,
                ResourceIds3.be_later, false,
                title, msgHeader, true,
                false, false, new AlertDialogHelper.LocationDialogListener() {

                    @Override
                    public void onFirstBtnClicked() {
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        setRetryFlag(view, false);
                        if (registerShift) {
                            view.onCheckInBtnClicked(getShiftListItem(view),
                                    getBeacons(view),
                                    getBeacon(view),
                                    getCacheKey(view),
                                    getAttendanceEvent(view)
                            );
                            return;
                        }
                        view.onCheckOutBtnClicked(getShiftListItem(view),
                                getBeacons(view),
                                getBeacon(view),
                                getCacheKey(view),
                                getAttendanceEvent(view)
                        );
                    }

                    @Override
                    public void onLocationBtnClicked() {

                    }

                    @Override
                    public void onSecondBtnClicked() {
                        HashMap map = getCachedMap(ShiftAttendanceView.this);
                        if (map != null) {
                            map.put("facialOverride", Boolean.TRUE);
                        }

                        if (registerShift) {
                            ShiftAttendanceView.this.callCheckIn(photoData);
                            setCheckInAttempts(ShiftAttendanceView.this, 0);
                            return;
                        }
                        ShiftAttendanceView.this.callCheckOut(photoData);
                        setCheckOutAttempts(ShiftAttendanceView.this, 0);
                    }

                    @Override
                    public void onThirdBtnClicked() {
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        setRetryFlag(view, false);
                        setCheckInAttempts(view, 0);
                        setCheckOutAttempts(view, 0);
                    }
                });
    }

    private void dismissCheckInDialog() {

        try {
            Dialog dialog = checkInDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

    }

    static String getPendingMessage(ShiftAttendanceView view) {
        return view.beaconName;
    }

    static void setUserId(ShiftAttendanceView view, String eventKey) {
        view.eventKey = eventKey;
    }

    static void setBeaconList(ShiftAttendanceView view, ArrayList beaconList) {
        view.updateBeaconList(beaconList);
    }

    private void cancelLastEventTimeout() {

        Handler handler = checkOutHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Returns true when messageTime lies strictly inside a window running from one minute before
     * currentTime, rounded down to the minute, to one minute after it, rounded up to the minute.
     * Both arguments are epoch milliseconds.
     */
    private boolean isWithinOneMinute(long currentTime, long messageTime) {
        Date currentTimeDate = new Date(currentTime - 60000L);
        Date lower = DateTimeUtils.roundDown(currentTimeDate, 60000.0);

        Date upperTimeDate = new Date(currentTime + 60000L);
        Date upper = DateTimeUtils.roundUp(upperTimeDate, 60000.0);

        // The window is widened to whole minutes on both sides. For example, a current time of
        // 12:00:30 gives a lower bound of 11:59:00 and an upper bound of 12:02:00, so a message
        // time must fall strictly between them; times equal to either bound are rejected.
        long lowerDate = lower.getTime();
        long upperDate = upper.getTime();

        if (messageTime > lowerDate && messageTime < upperDate) {
            return true;
        } else {
            return false;
        }

    }

    private void showEventLayout() {
        checkInLayout.setVisibility(VISIBLE);
    }

    static boolean isAutoCheckEnabled(ShiftAttendanceView view) {
        return view.autoCheck;
    }

    static void setAttendanceEvent(ShiftAttendanceView view, AttendanceEvent attendanceEvent) {
        view.attendanceEvent = attendanceEvent;
    }

    static void processSelfie(ShiftAttendanceView view, byte[] photoData) {
        view.checkOutWithLocation(photoData);
    }

    private void removeKioskEventListener() {
        Query query = this.attendanceQuery;
        if (query != null) {
            query.w(eventListener);
        }
    }

    private void showSections() {
        breakLayout.setVisibility(VISIBLE);
        clockOutPanel.setVisibility(VISIBLE);
    }

    private void dismissLoadingDialog() {
        try {
            Dialog dialog = checkOutDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

    }

    static String getUserIdValue(ShiftAttendanceView view) {
        return view.eventKey;
    }

    static void setProjectId(ShiftAttendanceView view, String departmentName) {
        view.departmentName = departmentName;
    }

    static void refreshAttendance(ShiftAttendanceView view) {
        view.showIdleState();
    }

    /**
     * Removing the project key from the checkInProject preferences forgets the stored check-in
     * project.
     */
    private void clearCheckInProject() {
        SharedPreferences prefs = getContext().getSharedPreferences("checkInProject", Context.MODE_PRIVATE);
        prefs.edit().remove("project").apply();
    }

    private void disableCheckOut() {
        performCheckIn(false);
    }

    private void showLocationSettingsDialog() {
        try {
            if (!getActivity().isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View dialogView = LayoutInflater.from(getContext())
                        .inflate(ResourceIds2.dialog_confirmation, null);
                TextView title = (TextView) dialogView.findViewById(ResourceIds.dialog_title);
                TextView subtitle = (TextView) dialogView.findViewById(ResourceIds.dialog_message);

                title.setVisibility(View.GONE);
                subtitle.setText(ResourceIds3.enable_location_grant_permission);
                TextView confirm = (TextView) dialogView.findViewById(ResourceIds.dialog_confirm);
                TextView cancel = (TextView) dialogView.findViewById(ResourceIds.dialog_cancel);
                builder.setView(dialogView);

                final AlertDialog dialog = builder.create();

                if (dialog != null && dialog.getWindow() != null) {

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    confirm.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            ShiftAttendanceView.this.getContext().startActivity(intent);
                        }
                    });

                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                        }
                    });

                    dialog.show();
                }
            }
        } catch (Exception ignored) {

        }
    }

    static String getCacheKey(ShiftAttendanceView view) {
        return view.cacheKey;
    }

    static void setCheckedOutFlag(ShiftAttendanceView view, boolean checkedOutFlag) {
        view.checkedOutFlag = checkedOutFlag;
    }

    static void runPendingAction(ShiftAttendanceView view) {
        view.clearCachedMap();
    }

    private void removeAttendanceListener() {
        Query query = this.attendanceCacheQuery;
        if (query != null) {
            query.w(checkInListener);
        }
    }

    /**
     * Reuses a single non-cancelable dialog and skips showing it once the activity is finishing.
     * Any exception while showing is swallowed.
     */
    private void showLoadingDialog(int msg) {
        try {
            if (!getActivity().isFinishing()) {
                if (checkOutDialog == null) {
                    checkOutDialog = new ProgressDialog(getContext());
                }
                checkOutDialog.setMessage(getContext().getString(msg));
                checkOutDialog.setCancelable(false);
                checkOutDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void hideCheckOutLayout() {
        checkOutLayout.setVisibility(View.GONE);
    }

    static AttendanceEvent getAttendanceEvent(ShiftAttendanceView view) {
        return view.attendanceEvent;
    }

    static void setCheckInAttempts(ShiftAttendanceView view, int checkInAttempts) {
        view.checkInAttempts = checkInAttempts;
    }

    static void handleProjectsResult2(ShiftAttendanceView view, Task projectsTask2) {
        view.handleCheckInError(projectsTask2);
    }

    private void removeQueryListener() {
        Query query = this.cacheEventQuery;
        if (query != null) {
            query.v(childListener);
        }
    }

    /**
     * Keeps only the non-null entries of the task result. autoCheckOutPending becomes true only if
     * at least one geofenced project remains. The location receiver is registered whenever the raw
     * list is non-empty, even if every entry was null. listenAssignedProjects runs in every case,
     * including an empty result.
     */
    private void processGeofencedProjects(Task task2) {

        // The task result is cast to a List without a check, so a null result here would throw.
        boolean empty = ((List) task2.getResult()).isEmpty();
        int i = 0;
        if (empty) {
            autoCheckOutPending = false;
        } else {
            List allProjects = new ArrayList<>();
            for (; i < ((List) task2.getResult()).size(); i++) {
                if (((List) task2.getResult()).get(i) != null) {
                    allProjects.add((GeofencedProject) ((List) task2.getResult()).get(i));
                }
            }
            boolean noProjects = allProjects.isEmpty();
            autoCheckOutPending = !noProjects;

            if (!noProjects) {
                onCleared();
            }

            registerLocationReceiver();
        }

        listenAssignedProjects();
    }

    private void showActiveLayout() {
        activeLayout.setVisibility(VISIBLE);
    }

    static String getDepartmentName(ShiftAttendanceView view) {
        return view.departmentName;
    }

    static void setCheckInInProgress(ShiftAttendanceView view, boolean checkInInProgress) {
        view.checkInInProgress = checkInInProgress;
    }

    static void handleAttendanceEvent(ShiftAttendanceView view, AttendanceEvent event) {
        view.checkAttendanceState(event);
    }

    private void cancelCheckInTimeout() {
        Handler handler = checkInHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void showHelpVideoDialog(Context context, String name) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getContext().getString(ResourceIds3.dialog_title_prefix) + " " + name + " "
                        + getContext().getString(ResourceIds3.dialog_title_suffix));
                builder.g(getContext().getString(ResourceIds3.dialog_message_first) + "\n"
                        + getContext().getString(ResourceIds3.dialog_message_second));
                builder.setPositiveButton(ResourceIds3.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                builder.i(ResourceIds3.watch_video, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.youtube.com/watch?v=eR4BGNcrzkc"));
                        try {
                            ShiftAttendanceView.this.getContext().startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(ShiftAttendanceView.this.getContext(), ResourceIds3.unable_to_open_video,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.p();
            }
        } catch (Exception ignored) {
        }
    }

    private void dismissProgressDialog() {
        try {
            Dialog dialog = progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    static boolean isReminderEnabled(ShiftAttendanceView view) {
        return view.addAnotherEnabled;
    }

    static void setCheckOutAttempts(ShiftAttendanceView view, int attemptCount) {
        view.attemptCount = attemptCount;
    }

    static void setHintText(ShiftAttendanceView view, String message) {
        view.setHintText(message);
    }

    private void resetSummaryTexts() {
        projectNameText.setText(getContext().getString(ResourceIds3.default_value));
        hoursText2.setText(getContext().getString(ResourceIds3.default_value));
        durationText.setText(getContext().getString(ResourceIds3.default_value));
    }

    /**
     * prepareCheckOut runs before anything else. Submission happens only when a user is checked
     * in, but the shift clock-in listener at the end is replaced on every call, even when no
     * submission is made.
     */
    private void checkOutAtLocation(Location location, final boolean checkIn, byte[] photo) {
        prepareCheckOut();
        if (checkedInUser != null) {
            if (multiCheckInEnabled) {
                // When custom fields are on, the address, status and check-out time texts are sent
                // in place of the department name and special field. No shift item or pending
                // shift is passed on this multi-check-in path.
                if (customFieldsEnabled) {
                    showCheckOutProgress();
                    AttendanceRecorder.submitAttendance(getContext(), eventKey, location.getLatitude(),
                            location.getLongitude(), locationAddress, photo,
                            addressText.getText().toString().trim(), beacons, beacon, checkIn, attendanceMode,
                            allowOffline, notesInput.getText().toString().trim(),
                            checkInStatusText.getText().toString(), checkOutTimeText.getText().toString().trim(),
                            cameraEnabled, null, attendanceEvent, project, cachedMap, false, null)
                            .continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    dismissCheckOutProgress(ShiftAttendanceView.this);
                                    // A null or empty result string counts as a failure and shows
                                    // the check-out failed dialog. Only a non-empty result is
                                    // passed on as the saved event.
                                    if (task.getResult() != null && !((String) task.getResult()).isEmpty()) {
                                        handleCheckedOut(ShiftAttendanceView.this);
                                        onAttendanceSaved(ShiftAttendanceView.this, checkIn, (String) task.getResult());
                                    } else {
                                        String title = ShiftAttendanceView.this.getContext()
                                                .getString(ResourceIds3.check_out_failed_title);
                                        String message = ShiftAttendanceView.this.getContext()
                                                .getString(ResourceIds3.error_message);
                                        showErrorDialog(ShiftAttendanceView.this, title, message);
                                    }
                                    return null;
                                }
                            });
                } else if (getPresenter() != null) {
                    // The listener is removed before it is added again, so it is never attached to
                    // the query twice. attendanceQuery must already be set at this point, or the
                    // add call would throw.
                    addAnotherEnabled = false;
                    getPresenter().checkOut(getContext(), eventKey, location.getLatitude(), location.getLongitude(),
                            locationAddress, photo, this.departmentName, beacons, beacon, checkIn, attendanceMode,
                            allowOffline, notesInput.getText().toString().trim(),
                            specialFieldInput.getText().toString().trim(), null, cameraEnabled, cachedMap,
                            new AttendanceView.AttendanceMultiCallbacks() {
                                @Override
                                public void multiCheckedIn(String result) {
                                }

                                @Override
                                public void multiCheckedOut(String result) {
                                    handleCheckedOut(ShiftAttendanceView.this);
                                    onAttendanceSaved(ShiftAttendanceView.this, checkIn, result);
                                }

                                @Override
                                public void onError() {
                                }
                            });
                    removeKioskEventListener();
                    attendanceQuery.d(eventListener);
                }
            } else {
                String specialField = specialFieldInput.getText().toString().trim();
                String projectValue = this.departmentName;
                String extraField;
                // With custom fields the values come from the summary texts instead
                if (customFieldsEnabled) {
                    extraField = checkOutTimeText.getText().toString();
                    specialField = checkInStatusText.getText().toString();
                    projectValue = addressText.getText().toString();
                } else {
                    extraField = "";
                }
                showCheckOutProgress();
                AttendanceRecorder.submitAttendance(getContext(), eventKey, location.getLatitude(),
                        location.getLongitude(), locationAddress, photo, projectValue, beacons, beacon, checkIn,
                        attendanceMode, allowOffline, notesInput.getText().toString().trim(), specialField, extraField,
                        cameraEnabled, shiftListItem, attendanceEvent, project, cachedMap, checkInInProgress2,
                        pendingShift).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        FileLogger2.writeLog("ATTENDANCE_CACHE_EVENT: ON CHECKED OUT" + (String) task.getResult(),
                                "KNOW_ATTENDANCE.txt", ShiftAttendanceView.this.getContext());
                        dismissCheckOutProgress(ShiftAttendanceView.this);
                        if (task.getResult() != null && !((String) task.getResult()).isEmpty()) {
                            handleCheckedOut(ShiftAttendanceView.this);
                            onAttendanceSaved(ShiftAttendanceView.this, checkIn, (String) task.getResult());
                        } else {
                            String title = ShiftAttendanceView.this.getContext()
                                    .getString(ResourceIds3.check_out_failed_title);
                            String message = ShiftAttendanceView.this.getContext()
                                    .getString(ResourceIds3.error_message);
                            showErrorDialog(ShiftAttendanceView.this, title, message);
                        }
                        return null;
                    }
                });
            }
        }
        // AttendanceRecorder holds this listener in a static field. Whichever view assigned it
        // last receives the shift clock-in callbacks.
        AttendanceRecorder.shiftClockInListener = new AttendanceRecorder.ShiftClockInListener() {
            @Override
            public void onShiftClockInSelfieRequest(ShiftListItem item, byte[] selfie) {
                LogInstrumentation.d("shiftRequestId", "" + item.getKey());
                ShiftAttendanceView view = ShiftAttendanceView.this;
                setPhotoBytes(view, selfie);
                view.onCheckInBtnClicked(item, getBeacons(view), getSelectedBeacon(view),
                        getCacheKey(view), null);
            }

            @Override
            public void onShiftClockedIn(ShiftListItem item) {
                ShiftAttendanceView view = ShiftAttendanceView.this;
                setPendingShift(view, item);
                onShiftCheckedIn(view, "general", true, getUserIdValue(view));
            }

            @Override
            public void onShiftClockedInFailed() {
                dismissCheckInProgress(ShiftAttendanceView.this);
                String title = ShiftAttendanceView.this.getContext().getString(ResourceIds3.check_in_failed_title);
                String message = ShiftAttendanceView.this.getContext().getString(ResourceIds3.error_message);
                showErrorDialog(ShiftAttendanceView.this, title, message);
            }
        };
    }

    private void showActiveState() {
        showActiveLayout();
        hideCheckOutLayout();
    }

    /**
     * Both methods build the same query: the newest createdAt entry under attendanceCacheData for
     * cacheKey, with the query kept synced. cacheKey must be set before either is called.
     */
    private void setAttendanceCacheEventListenerQuery(User user) {
        (attendanceQuery =
                Helper.clientOrgRef(getContext())
                        .K(user.getOrganization())
                        .K("attendanceCacheData")
                        .K(cacheKey)
                        .t("createdAt")
                        .s(1)).q(true);
        // The listener is removed before it is added, so calling this method again never registers
        // it twice.
        attendanceQuery.w(eventListener);
        attendanceQuery.d(eventListener);
    }

    private void setAttendanceEventListenerQuery(User user) {
        (attendanceQuery =
                Helper.clientOrgRef(getContext())
                        .K(user.getOrganization())
                        .K("attendanceCacheData")
                        .K(cacheKey)
                        .t("createdAt")
                        .s(1)).q(true);
        attendanceQuery.w(eventListener);
        attendanceQuery.d(eventListener);
    }

    private void setDepartment(String departmentName) {
        // An empty department name is shown as "---". A null name would throw here.
        if (departmentName.isEmpty()) {
            dateText.setText("---");
            return;
        }
        dateText.setText(departmentName);
    }

    private void setKioskAttendance(Task task) {
        checkInProject = ((User) task.getResult()).getDepartment();
        // After 10 seconds the success runnable is posted on checkInHandler. cancelCheckInTimeout
        // clears it along with every other callback on that handler.
        checkInHandler.postDelayed(showSuccessRunnable, 10000L);
    }

    private void setKioskAttendanceLastEventData(AttendanceEvent evt) {
        // createdAt is converted through its string form to epoch milliseconds. A value that is
        // not a plain long makes parseLong throw.
        long timestamp = Long.parseLong(String.valueOf(evt.getCreatedAt()));
        // The format pattern produces lowercase am and pm, which are replaced with AM and PM for
        // display.
        String createdAtStr = DateFormat.format("MMM dd hh:mm aaa", new Date(timestamp)).toString()
                .replace("am", "AM").replace("pm", "PM");

        hintText.setText(createdAtStr);

        if (evt.getDepartment().isEmpty()) {
            dateText.setText("---");
        } else {
            dateText.setText(evt.getDepartment());
        }

        departmentName = evt.getProject();
        checkOutProject = evt.getDepartment();
    }

    /**
     * Stops the timer, then listens for the newest attendanceEvents entry for the current user.
     * currentUser must be non-null here.
     */
    private void setKioskLastAttendanceEvent(User user) {
        uiHandler2.removeCallbacks(timerRunnable);
        cacheRef =
                Helper.clientOrgRef(getContext())
                        .K(user.getOrganization())
                        .K("attendanceEvents")
                        .K(currentUser.getKey())
                        .t("createdAt")
                        .s(1);
        cacheRef.q(true);
        showEventLayout();

        // loadDataRunnable runs after 10 seconds unless cancelLastEventTimeout clears
        // checkOutHandler first.
        checkOutHandler.postDelayed(loadDataRunnable, 10000L);

        cacheRef.d(historyListener);
    }

}
