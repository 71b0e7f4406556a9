package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.Query;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.attendance.AttendanceRecorder;
import com.renrirel.knownuggetssdk.CrashReporter;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AesCrypto;
import com.renrirel.knownuggetssdk.utils.FileLogger2;
import com.renrirel.knownuggetssdk.utils.HashUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    private ServiceOrders serviceOrders;
    private ServiceCode serviceCode;
    private ShiftListItem shiftListItem;
    private User checkedInUser;
    private User currentUser;
    private TextView headerText;
    private TextView statusText;
    private AttendancePresenterContract presenter;
    private TextView infoText;
    private com.google.firebase.database.DatabaseReference databaseRef;
    private LinearLayout detailsLayout;
    private LinearLayout clockInLayout;
    private LinearLayout actionLayout;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private boolean cameraEnabled;
    private Button checkInButton;
    private BroadcastReceiver bluetoothReceiver;
    private Project project;
    private Button checkOutButton;
    private Button actionButton;
    private TextView contentLayout;
    private TextView timerText;
    private AttendanceEvent attendanceEvent;
    private TextView dateLabelText;
    private boolean bluetoothOn;
    private TextView checkedInLabel;
    private LinearLayout checkInLayout;
    private String locationAddress;
    private String departmentName;
    private ProjectsTimeOutHandler timeOutHandler;
    private KBeacon beacon;
    private CancellationTokenSource cacheHelper;
    private boolean multiCheckInEnabled;
    private boolean checkOutPending;
    private String checkInDateText;
    private TextView checkInStatusText;
    private TextView addressText;
    private Query cacheEventQuery;
    private TextView messageText;
    private RelativeLayout rootLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout clockOutPanel;
    private RelativeLayout footerLayout;
    private long checkInTime2 = 0L;
    private ArrayList beacons = new ArrayList<>();
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;
    private boolean addAnotherEnabled = false;
    private boolean isOffline = false;
    private boolean dirty = false;
    private boolean active = false;
    private boolean allowOffline = false;
    private String attendanceMode = "default";
    private long lastCheckInClick = 0L;
    private String cachedNotes = "";
    private boolean checkInInProgress = false;
    private String lastError = "none";
    private String attendanceOutQrConfig = "none";
    private long checkOutTime = 0L;
    private long endedAt = 0L;
    ArrayList beaconItems = new ArrayList<>();
    ArrayList checkOutEvents = new ArrayList<>();
    private HashMap cachedMap = new HashMap<>();
    private boolean facialCheck = false;
    private String noteDraft = "";

    /**
     * Fires when loading the selection options takes too long.
     */
    private static class ProjectsTimeOutHandler extends Handler {
        private WeakReference<ShiftAttendanceView> viewRef;

        ProjectsTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            ShiftAttendanceView view = viewRef.get();
            if (view != null) {
                refreshStateAfterFetch(view);
                showMessage(view, view.getContext().getString(R.string.timeout_message));
                CancellationTokenSource cancellationSource = getDialogHelper(view);
                if (cancellationSource != null) {
                    cancellationSource.cancel();
                }
            }
        }
    }

    private void onRequestFailed(Task task) {
        dismissLoadingDialog();
        checkOutButton.setEnabled(true);
        if ((task.isFaulted() || task.isCancelled()) && task.getError() instanceof KNSDKException) {
            if ((((KNSDKException) task.getError()).getErrorCode() == 750)) {
                // 750 : MULTIPLE CLOCK IN NOT ALLOWED CODE
                showErrorDialog(getContext().getString(R.string.failed_to_clock_in) + "\n" + getContext().getString(R.string.multiple_clock_in_not_allowed));
            } else if ((((KNSDKException) task.getError()).getErrorCode() == 752)) {
                // 752 : NOT CODE AVAILABLE TO CHECK IN
                showErrorDialog(getContext().getString(R.string.failed_to_clock_in) + "\n" + getContext().getString(R.string.no_code_available_to_check_in));
            }
        }
    }

    private void refreshAfterSync() {
        this.bluetoothOn = true;
        restoreNormalAttendance();
    }

    static TextView getTimeText(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.timerText;
    }

    static void handleCheckInResult(ShiftAttendanceView shiftAttendanceView, Task task2, boolean z, TaskCompletionSource taskCompletionSource2) {
        shiftAttendanceView.onProjectsLoaded(task2, z, taskCompletionSource2);
    }

    static void refreshStatus2(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.dismissCheckInDialog();
    }

    /**
     * Base shift call to check in
     */
    private void checkInWithLocation(Location location, byte[] imageBytes, boolean checkIn, String projCode) {
        if (currentUser != null) {
            if (this.multiCheckInEnabled) {
                if (checkOutPending) {
                    String serviceCodeString = this.serviceCode.getServiceCode();
                    String orderNo = this.serviceOrders.getKey();
                    String address = this.cachedNotes;

                    /*Add location id and location name params if exists*/
                    addShiftLocationParams();

                    AttendanceRecorder.recordShiftClockIn(getContext(),
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    locationAddress,
                                    imageBytes,
                                    serviceCodeString,
                                    beacons,
                                    beacon,
                                    checkIn,
                                    attendanceMode,
                                    allowOffline,
                                    notesInput.getText().toString().trim(),
                                    orderNo,
                                    address,
                                    checkInInProgress,
                                    null,
                                    attendanceEvent,
                                    project,
                                    false,
                                    cachedMap)
                            .continueWith(new Continuation<String, Object>() {
                                @Override
                                public Object then(Task<String> task) {
                                    String response = task.getResult();
                                    if (response == null) { // null is success
                                        refreshStatus2(ShiftAttendanceView.this);
                                        String title = getContext().getString(R.string.succes_title);
                                        String message = getContext().getString(R.string.success_message);
                                        showInfoDialogFor(ShiftAttendanceView.this, title, message);
                                    }
                                    return null;
                                }
                            });
                    return;
                }
                if (getPresenter() != null) {
                    getPresenter().checkIn(getContext(),
                            location.getLatitude(),
                            location.getLongitude(),
                            locationAddress,
                            imageBytes,
                            projCode,
                            beacons,
                            beacon,
                            checkIn,
                            attendanceMode,
                            allowOffline,
                            notesInput.getText().toString().trim(),
                            specialFieldInput.getText().toString().trim(),
                            null,
                            null,
                            null,
                            checkInInProgress,
                            cachedMap,
                            new AttendanceView.AttendanceMultiCallbacks() {
                                @Override
                                public void multiCheckedIn(String storedAttendanceUid) {
                                    showMessageAfterLoad(ShiftAttendanceView.this, projCode, checkIn, storedAttendanceUid);
                                }

                                @Override
                                public void multiCheckedOut(String storedAttendanceUid) {

                                }

                                @Override
                                public void onError() {

                                }
                            });
                    return;
                }
                return;
            } else if (checkOutPending) {
                String serviceCodeString = this.serviceCode.getServiceCode();
                String key = this.serviceOrders.getKey();
                String address = this.cachedNotes;

                /*Add location id and location name params if exists*/
                addShiftLocationParams();

                AttendanceRecorder.recordShiftClockIn(getContext(), location.getLatitude(), location.getLongitude(), locationAddress, imageBytes, serviceCodeString, this.beacons, this.beacon, checkIn, this.attendanceMode, this.allowOffline, this.notesInput.getText().toString().trim(), key, address, this.checkInInProgress, null, this.attendanceEvent, project, false, cachedMap).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) {
                        String str = task.getResult();
                        if (str == null) {
                            refreshStatus2(ShiftAttendanceView.this);
                            String string = getContext().getString(R.string.succes_title);
                            String string2 = getContext().getString(R.string.success_message);
                            showInfoDialogFor(ShiftAttendanceView.this, string, string2);
                        } else {
                            showMessageAfterLoad(ShiftAttendanceView.this, projCode, checkIn, str);
                        }
                        return null;
                    }
                });
                return;
            }
            addShiftLocationParams();
            AttendanceRecorder.recordShiftClockIn(getContext(), location.getLatitude(), location.getLongitude(), locationAddress, imageBytes, projCode, this.beacons, this.beacon, checkIn, this.attendanceMode, this.allowOffline, this.notesInput.getText().toString().trim(), this.specialFieldInput.getText().toString().trim(), null, this.checkInInProgress, this.shiftListItem, this.attendanceEvent, project, false, cachedMap).continueWith(new Continuation<String, Object>() {
                @Override
                public Object then(Task<String> task) {
                    FileLogger2.writeLogToDocuments("ATTENDANCE_CACHE_EVENT: ON CHECKED IN" + task.getResult(), "KNOW_ATTENDANCE.txt", getContext());
                    String s = task.getResult();
                    if (s != null) {
                        showMessageAfterLoad(ShiftAttendanceView.this, projCode, checkIn, s);
                        getShiftListItem(ShiftAttendanceView.this).getClockin();
                    } else {
                        refreshStatus2(ShiftAttendanceView.this);
                        String string = getContext().getString(R.string.succes_title);
                        String string2 = getContext().getString(R.string.success_message);
                        showInfoDialogFor(ShiftAttendanceView.this, string, string2);
                    }
                    return null;
                }
            });
        }
    }

    private void loadSelectionOptions(final String dataType) {
        if (!dataType.equalsIgnoreCase("turbo")) {
            // svc codes need a selected project first
            if (dataType.equalsIgnoreCase("svc") && this.checkInStatusText.getText().toString().equals(getContext().getString(R.string.no_project_selected))) {
                return;
            }
            showProgressDialog();
            if (this.timeOutHandler != null) {
                this.timeOutHandler.removeCallbacksAndMessages(null);
                this.timeOutHandler = null;
            }
            this.timeOutHandler = new ProjectsTimeOutHandler(this);
            this.timeOutHandler.sendMessageDelayed(new Message(), 10000L);
            if (this.cacheHelper != null) {
                this.cacheHelper = null;
            }
            this.cacheHelper = new CancellationTokenSource();
        }
        if (dataType.equalsIgnoreCase("turbo") && (this.checkInStatusText.getText().toString().equals(getContext().getString(R.string.no_project_selected)) || this.addressText.getText().toString().equals(getContext().getString(R.string.no_project_selected)))) {
            return;
        }
        if (dataType.equalsIgnoreCase("orderNumber")) {
            AttendanceView.MsNavFbHelper.getServiceOrders(getContext(), false, cacheHelper.getToken()).onCompletion(new Continuation() {
                @Override
                public Object then(Task task) {
                    getTimeOutHandler(ShiftAttendanceView.this).removeCallbacksAndMessages(null);
                    refreshStateAfterFetch(ShiftAttendanceView.this);
                    if (task.isCancelled() || task.isFaulted()) {
                        return null;
                    }
                    ShiftAttendanceView.this.beaconItems = (ArrayList) task.getResult();
                    if (ShiftAttendanceView.this.beaconItems.isEmpty()) {
                        showMessage(ShiftAttendanceView.this, "No service numbers");
                        return null;
                    }
                    setBeaconList(ShiftAttendanceView.this, beaconItems);
                    ArrayList serviceOrdersArrayList = new ArrayList(ShiftAttendanceView.this.beaconItems);
                    openSelectionList(ShiftAttendanceView.this, serviceOrdersArrayList, dataType);
                    return null;
                }
            });
        } else if (dataType.equalsIgnoreCase("svc")) {
            if (this.serviceOrders == null || this.serviceOrders.getID() == null || this.serviceOrders.getID().isEmpty()) {
                showToast("No SVC codes");
            } else {
                AttendanceView.MsNavFbHelper.getServiceCodes(getContext(), this.serviceOrders.getID(), false, cacheHelper.getToken()).onCompletion(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        getTimeOutHandler(ShiftAttendanceView.this).removeCallbacksAndMessages(null);
                        refreshStateAfterFetch(ShiftAttendanceView.this);
                        if (task.isCancelled() || task.isFaulted()) {
                            return null;
                        }
                        ShiftAttendanceView.this.checkOutEvents = (ArrayList) task.getResult();
                        if (ShiftAttendanceView.this.checkOutEvents.isEmpty()) {
                            showMessage(ShiftAttendanceView.this, "No SVC codes");
                            return null;
                        }
                        ArrayList arrayList = new ArrayList(ShiftAttendanceView.this.checkOutEvents);
                        openSelectionList(ShiftAttendanceView.this, arrayList, dataType);
                        return null;
                    }
                });
            }
        } else if (dataType.equalsIgnoreCase("turbo")) {
            if (this.serviceCode == null || this.serviceCode.getTurboChargeTypes() == null) {
                showToast("No TurboChargers");
                return;
            }
            ArrayList arrayList = new ArrayList<>();
            arrayList.addAll(this.serviceCode.getTurboChargeTypes());
            if (arrayList.isEmpty()) {
                showToast("No TurboChargers");
            } else {
                setSelectedList(arrayList, dataType);
            }
        }
    }

    private void applyCheckInPolicy() {
        if (this.lastError == null || !(this.lastError.equals("general") || this.lastError.equals("strict"))) {
            performCheckIn(true);
        } else {
            requestScanPermissions(true);
        }
    }

    static TextView getDateText(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.dateLabelText;
    }

    static void displayStatusMessage(ShiftAttendanceView shiftAttendanceView, Context context, String str) {
        shiftAttendanceView.showStatusMessage(context, str);
    }

    static void resetDisplay(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.dismissLoadingDialog();
    }

    private void handleScannedQr(QRScannedEvent qRScannedEvent) throws NoSuchAlgorithmException {
        String resolvedQrString = qRScannedEvent.getScannedQrString();
        String decodedQr = "";
        if (resolvedQrString != null && !resolvedQrString.isEmpty()) {
            LogInstrumentation.d("resolvedQrString", resolvedQrString);
            try {
                decodedQr = new String(AesCrypto.decodeBase64(resolvedQrString));
            } catch (Exception e) {
            }
            LogInstrumentation.d("resolvedQrString 1", decodedQr);
            // Expected form: locationId.timestamp.hash
            String[] split = decodedQr.split("\\.");
            if (split.length == 3) {
                String locationId = split[0];
                String timestampString = split[1];
                String receivedHash = split[2];
                String secretKey = PrefsStore.getStringPref(getContext(), "KN_PREFS", "kn_qr_secret_key", "");
                String expectedHash = HashUtils.Companion.hash(locationId + "-" + timestampString + "-" + secretKey);
                LogInstrumentation.d("resolvedQrString 2", expectedHash);
                LogInstrumentation.d("resolvedQrString 3", receivedHash);
                long qrTimestamp = 0;
                try {
                    qrTimestamp = Long.parseLong(timestampString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long time = new Date().getTime();
                if (isWithinOneMinute(qrTimestamp, time) && expectedHash.equals(receivedHash)) {
                    HashMap hashMap = new HashMap();
                    hashMap.put("locationId", locationId);
                    hashMap.put("hashString", receivedHash);
                    hashMap.put("timestamp", timestampString);
                    this.cachedMap.put("qrAttendanceObj", hashMap);
                    this.noteDraft = locationId;
                    if (this.shiftListItem != null) {
                        LogInstrumentation.d("shiftLocation", "" + this.shiftListItem.getLocationId());
                    }
                    if (qRScannedEvent.isCheckIn()) {
                        if (this.lastError != null && this.lastError.equals("strict")) {
                            if (this.shiftListItem == null || this.shiftListItem.getLocationId() == null || !locationId.equals(this.shiftListItem.getLocationId())) {
                                showQrScanResultDialog(getContext().getString(R.string.wrong_qr_title), getContext().getString(R.string.wrong_qr_msg), "ILM", qRScannedEvent);
                            } else {
                                performCheckIn(true);
                            }
                        } else if (this.lastError != null && this.lastError.equals("general")) {
                            performCheckIn(true);
                        }
                    } else if (this.attendanceOutQrConfig != null && this.attendanceOutQrConfig.equals("strict")) {
                        if (this.shiftListItem == null || this.shiftListItem.getLocationId() == null || !locationId.equals(this.shiftListItem.getLocationId())) {
                            showQrScanResultDialog(getContext().getString(R.string.wrong_qr_title), getContext().getString(R.string.wrong_qr_msg), "OLM", qRScannedEvent);
                        } else {
                            performCheckIn(false);
                        }
                    } else if (this.attendanceOutQrConfig != null && this.attendanceOutQrConfig.equals("general")) {
                        performCheckIn(false);
                    }
                } else if (!isWithinOneMinute(qrTimestamp, time)) {
                    showQrScanResultDialog(getContext().getString(R.string.expired_qr_title), getContext().getString(R.string.expired_qr_msg), "QE", qRScannedEvent);
                    com.google.firebase.crashlytics.CustomKeysAndValues customKeys = new com.google.firebase.crashlytics.CustomKeysAndValues.Builder().c("userId", Helper.getUserUid(getContext())).c("deviceTime", new Date(time).toGMTString()).c("QRexpiryTime", new Date(qrTimestamp).toGMTString()).b();
                    CrashReporter.reporter.recordException(customKeys, new Throwable("QR Code Expired"));
                } else if (!expectedHash.equals(receivedHash)) {
                    showQrScanResultDialog(getContext().getString(R.string.invalid_qr_title), getContext().getString(R.string.invalid_qr_msg), "HM", qRScannedEvent);
                } else {
                    showQrScanResultDialog(getContext().getString(R.string.invalid_qr_title), getContext().getString(R.string.invalid_qr_msg), "WQ", qRScannedEvent);
                }
                LogInstrumentation.d("hashKey", "ResultHash" + expectedHash);
                LogInstrumentation.d("hashKey", "Received" + receivedHash);
            } else {
                showQrScanResultDialog(getContext().getString(R.string.invalid_qr_title), getContext().getString(R.string.invalid_qr_msg), "WQ", qRScannedEvent);
            }
        } else {
            showQrScanResultDialog(getContext().getString(R.string.invalid_qr_title), getContext().getString(R.string.invalid_qr_msg), "EIQ", qRScannedEvent);
        }
    }


    private void performCheckIn(boolean checkIn) {
        if (checkIn) {
            checkInEnabled = true;
            if (this.addAnotherEnabled && this.checkedInUser == null) {
                showToast(getContext().getString(R.string.less_than_minute));
                return;
            }
            if (this.checkInDateText == null) {
                this.checkInDateText = getContext().getString(R.string.confirm_hint);
            }
            if (!NetworkUtils.isOnWifiOrMobile(getContext()) && (!this.allowOffline || this.facialCheck)) {
                showConfirmDialog(getContext().getString(R.string.online_format), getContext().getString(R.string.online_message), true);
                return;
            }
            checkInOrCheckOut(true);
            return;
        }
        checkOutEnabled = true;
        if (!NetworkUtils.isOnWifiOrMobile(getContext()) && (!this.allowOffline || this.facialCheck)) {
            showConfirmDialog(getContext().getString(R.string.manual_ckeckout_title), getContext().getString(R.string.manual_ckeckout_msg), false);
        } else {
            checkInOrCheckOut(false);
        }
    }

    private void applyCheckOutPolicy() {
        if (this.attendanceOutQrConfig == null || !(this.attendanceOutQrConfig.equals("general") || this.attendanceOutQrConfig.equals("strict"))) {
            performCheckIn(false);
        } else {
            requestScanPermissions(false);
        }
    }

    static TextView getShiftText(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.checkedInLabel;
    }

    static void showStatusDialog(ShiftAttendanceView shiftAttendanceView, Context context, boolean z) {
        shiftAttendanceView.updateStatusDialog(context, z);
    }

    static void updateViews(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.resetCheckInFields();
    }

    private void showAttendanceEvent(AttendanceEvent attendanceEvent) {
        this.checkInLayout.setVisibility(View.INVISIBLE);
        this.contentLayout.setVisibility(VISIBLE);
        this.checkOutButton.setVisibility(VISIBLE);
        this.checkInButton.setVisibility(GONE);
        this.clockOutPanel.setVisibility(VISIBLE);
        this.clockInLayout.setVisibility(VISIBLE);
        this.timerText.setVisibility(VISIBLE);
        this.actionLayout.setVisibility(View.VISIBLE);
        setDepartment(attendanceEvent.getDepartment());

        if (this.departmentName.isEmpty()) {
            this.contentLayout.setText("---");
        } else {
            this.contentLayout.setText(this.departmentName);
        }
        this.headerText.setText(R.string.label_check_in_shift);
        setNotesInNotesInputField(attendanceEvent);
        setSpecialFieldInputField(attendanceEvent);
        this.checkInTime2 = attendanceEvent.getCreatedAt();
        scheduleRefresh();
    }

    /**
     * Function to insert location id and location name to cachedMap
     */
    private void addShiftLocationParams(){
        if(cachedMap != null && shiftListItem != null && shiftListItem.getLocation() != null && !shiftListItem.getLocation().isEmpty() && shiftListItem.getLocationId() != null && !shiftListItem.getLocationId().isEmpty()){
            cachedMap.put("shiftLocationId", shiftListItem.getLocationId());
            cachedMap.put("shiftLocationName", shiftListItem.getLocation());
        }
    }

    static ServiceOrders getServiceOrders3(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.serviceOrders;
    }

    static void showSignature(ShiftAttendanceView shiftAttendanceView, Context context, byte[] bArr) {
        shiftAttendanceView.showLocationErrorDialog(context, bArr);
    }

    static void hideInfo(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.hideInfoLayout();
    }

}
