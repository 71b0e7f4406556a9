/*
 * Runs the clock-in and clock-out card for one scheduled shift inside a LinearLayout. A tap enters
 * through onCheckInBtnClicked or onCheckOutBtnClicked and reloads state through initView's Bolts
 * chain. It then passes the QR, Bluetooth, developer-option and permission gates and hands the
 * host this view as the ShiftCameraCallback. It may run facial or mask recognition, waits up to 15
 * seconds for a location and geofence check, and writes through AttendanceRecorder,
 * AttendanceWriter or the presenter. Firebase listeners on cached attendance, users and assigned
 * projects switch the visible panels. attach() and detach() register and release the Bluetooth
 * receiver and the EventBus subscription.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import background.BackgroundTask;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.SdkStrings;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Window;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import app.attendance.AttendanceRecorder;
import app.attendance.AttendanceWriter;
import app.config.OrgConfigCache;
import location.LocationHelper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.attendance.AttendanceGeoMapActivity;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.PreferenceLookup;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.renrirel.knownuggetssdk.views.attendance.AttendanceGeoDistanceHelper;
import java.util.Date;
import android.content.SharedPreferences;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.CrashReporter;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.utils.AesCrypto;
import com.renrirel.knownuggetssdk.utils.HashUtils;
import java.security.NoSuchAlgorithmException;
import android.os.Looper;
import hooks.DelayedTaskHook;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.StringResources;
import com.renrirel.knownuggetssdk.activities.barcode.BarCodeActivity;
import com.renrirel.knownuggetssdk.utils.Config;
import alarm.AlarmScheduler;
import attendance.AttendanceRepository;
import helpers.ViewHelper;
import androidx.core.location.LocationManagerCompat;
import dialog.SelectionListDialog;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.bus.events.ShiftSuccessEvent;
import java.util.Map;
import java.util.Set;
import android.app.Activity;
import android.content.IntentFilter;
import android.widget.Toast;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftsListView;
import android.app.Dialog;
import android.net.Uri;
import android.provider.Settings;
import com.renrirel.knownuggetssdk.modelClasses.geofence.GeofencedProject;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.PreferencesMirror;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenter;
import org.greenrobot.eventbus.EventBus;
import project.ProjectRepository;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.bus.events.AttendanceGeoActivityEvent;
import com.renrirel.knownuggetssdk.bus.events.EndShiftImageEvent;
import com.renrirel.knownuggetssdk.bus.events.StartShiftImageEvent;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import app.calmenia.MaskRecognizer;
import app.facerecognition.FacialRecognitionCallback;
import app.facerecognition.FacialRecognitionRequest;

/*
 * Shift-based attendance widget.
 */
@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    /**
     * Lets the host mirror the card's state in its own controls. checkInListener calls setCheckOut
     * when the newest cached event is a checkIn, and setCheckIn for any other event or when there
     * is no data. The mask-recognition callbacks in callCheckIn and callCheckOut call the matching
     * method when the model download or the recognition fails.
     */
    public interface ShiftAttendanceCallbacks {
        void setCheckIn();

        void setCheckOut();
    }

    /**
     * The shift success dialog calls onCloseClicked from its close button and again from its
     * dismiss listener. The close button also dismisses the dialog, so one tap on close reaches
     * the listener twice, while a back press or an outside tap reaches it once.
     */
    public interface ShiftSuccessMessageListener {
        void onCloseClicked();
    }

    /**
     * Permission requests a host can serve for this view; setPermCallbacks stores the object in
     * permCallbacks. The view's own prompts go through PermissionDialogHelper, as
     * showPermissionDialog and requestScanPermissions show.
     */
    public interface AttendanceViewPermCallbacks {
        void requestLocPerm();

        void requestCamPerm();

        void requestLocCamPerm();

        void openPermSettings();
    }

    /**
     * The view's context has to implement this interface: init casts getContext() to it and throws
     * a RuntimeException otherwise. Both click methods receive this view as the
     * ShiftCameraCallback, whose onShiftClockIn and onShiftClockOut pass the captured image into
     * callCheckIn and callCheckOut. getApiKey is read into apiKey when initView runs.
     */
    public interface AttendanceViewListener {

        void onCheckInClicked(Context context, boolean enableCameraCheck, ShiftCameraCallback callback);

        void onCheckOutClicked(Context context, boolean enableCameraCheckOut, ShiftCameraCallback callback);

        /**
         * openAttendanceHistory passes hideTimeAddress as showShift, addAnotherEnabled as
         * enableEdit and beaconName (the special-field placeholder preference) as userFilter. In
         * kiosk mode it passes the kiosk's current user, otherwise the stored device user.
         */
        void onViewHistoryClicked(User user, boolean showShift, boolean enableEdit, String userFilter);

        String getApiKey();
    }

    /**
     * Timeout for a list load: loadProjects and loadSelectionOptions queue a message 10 seconds
     * ahead, and each load's continuation removes it when the result arrives in time. The view is
     * held through a WeakReference so a queued message does not keep a detached view alive. When
     * it fires, it closes the progress dialog, shows the projects timeout text and cancels
     * projectsCancellation.
     */
    private static class ProjectsTimeOutHandler extends Handler {

        private WeakReference viewRef;

        ProjectsTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            if (view != null) {
                dismissProgressDialogFor(view);
                showMessage(view, view.getContext().getString(SdkStrings.projects_timeout_message));
                // projectsCancellation is the source loadProjects hands to Helper.getProjectNames;
                // when that task ends cancelled, the load's continuation returns without opening
                // the list.
                CancellationTokenSource dialogHelperNew = projectsCancellationOf(view);
                if (dialogHelperNew != null) {
                    dialogHelperNew.cancel();
                }
            }
        }
    }

    /**
     * Timeout for the check-in location fix, armed for 15 seconds by checkIn. It acts only while
     * checkInEnabled is still true, and handleCheckInLocation sets that flag false as soon as a
     * location arrives, so a message firing after the fix changes nothing. When it does act, it
     * closes the check-in progress dialog, re-enables the check-in button and clears
     * LocationHelper.
     */
    private static class CheckInTimeOutHandler extends Handler {

        private WeakReference viewRef;

        CheckInTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            if (view != null && getClockInAllowed(view)) {
                onCheckInTimeout(view);
                getCheckInButton(view).setEnabled(true);
                LocationHelper.getInstance().clear();
            }
        }

    }

    /**
     * Timeout for the check-out location fix, armed for 15 seconds by checkOut(boolean, byte[]).
     * It is gated by checkOutEnabled, which handleCheckOutLocation turns false when the location
     * arrives, and prepareCheckOut removes its message before the check-out is written. On firing,
     * it closes the check-out loading dialog and re-enables the check-out button.
     */
    private static class CheckOutTimeOutHandler extends Handler {

        private WeakReference viewRef;

        CheckOutTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            if (view != null && getClockOutEnabled(view)) {
                dismissLoadingDialogFor(view);
                getCheckOutButton(view).setEnabled(true);
                LocationHelper.getInstance().clear();
            }
        }

    }

    /**
     * Progress dialog shared by both showProgressDialog variants, closed by dismissProgressDialog
     * and by ProjectsTimeOutHandler. It is created on first use and reused, so its message and
     * cancelable setting carry over until the next show call sets them again.
     */
    private ProgressDialog progressDialog;
    private ServiceOrders serviceOrders;
    /**
     * Check-in progress dialog, created once by showProgress and reused for every later check-in
     * message. dismissCheckInDialog, the check-in timeout and the write callbacks close it.
     */
    private ProgressDialog checkInDialog;
    private ServiceCode serviceCode;
    /**
     * Check-out progress dialog, created once by showLoadingDialog and reused.
     * dismissLoadingDialog, refreshStatus and the check-out timeout close it.
     */
    private ProgressDialog checkOutDialog;
    private ShiftAttendanceCallbacks attendanceCallbacks;
    private ShiftSuccessMessageListener successListener;
    private ShiftListItem shiftListItem;
    private AlertDialog alertDialog;
    private User currentUser;
    private User selectedUser;
    private TextView headerText;
    private TextView dateText;
    private TextView detailText;
    private AttendancePresenterContract presenter;
    private TextView hintText;
    private DatabaseReference attendanceRef;
    private TextView timerText;
    private LinearLayout activeLayout;
    private LinearLayout listLayout;
    /**
     * Project name attached to a check-in and shown in success dialogs. setDefaultProject sets the
     * default name, the projects dialog sets the chosen name and setKioskAttendance sets the kiosk
     * user's department. handleShiftSuccess sets it to null after a check-out.
     */
    private String checkInProject;
    private LinearLayout actionLayout;
    /**
     * Department of the last attendance event, filled by setKioskAttendanceLastEventData.
     * checkOut() compares it with checkInProject, ignoring case, before a camera check-out may
     * continue.
     */
    private String checkOutProject;
    private LinearLayout contentLayout;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private boolean checkInEnabledGlobal;
    private ImageView cameraIcon;
    private boolean checkInEnabledUser;
    private ImageView beaconIcon;
    private boolean checkOutEnabledGlobal;
    private boolean checkOutEnabledUser;
    private Button checkInButton;
    private LinearLayout extraLayout;
    private BroadcastReceiver bluetoothReceiver;
    private Project project;
    private Button checkOutButton;
    private LinearLayout breakLayout;
    private AttendanceViewPermCallbacks permCallbacks;
    private Button actionButton;
    private LinearLayout buttonsLayout;
    private BackgroundTask backgroundTask;
    private TextView checkedInLabel;
    private LinearLayout checkInLayout;
    private String beaconName;
    private TextView dateLabelText;
    private LinearLayout checkOutLayout;
    private String userId;
    private String shiftId;
    private TextView dateLabel;
    private AttendanceEvent attendanceEvent;
    private Handler pendingHandler;
    private TextView projectNameText;
    private boolean checkingIn;
    private Runnable pendingRunnable;
    private TextView checkOutTimeText;
    private boolean checkedOut;
    private LinearLayout detailsLayout;
    private String departmentName;
    private LinearLayout checkInRow;
    /**
     * Filled from AttendanceViewListener.getApiKey at the end of initView; it starts empty so it
     * is not null before that.
     */
    private String apiKey = "";
    /**
     * Current check-in timeout. checkIn removes the previous handler's messages before creating a
     * new one, so only the latest check-in attempt can time out.
     */
    private CheckInTimeOutHandler checkInTimeout;
    private Preferences preferences;
    private LinearLayout checkOutRow;
    private AttendanceViewListener attendanceListener;
    private CheckOutTimeOutHandler checkOutTimeout;
    private LinearLayout beaconLayout;
    private ProjectsTimeOutHandler projectsTimeout;
    private LinearLayout centerLayout;
    private KBeacon beacon;
    private CancellationTokenSource cancellationSource;
    private LinearLayout loadingLayout;
    private boolean bluetoothOn;
    private ShiftListItem pendingShift;
    private boolean geofenceChecked;
    private boolean beaconClockOutEnabled;
    private String deviceId;
    private TextView checkInStatusText;
    private Query attendanceQuery;
    private TextView hoursText;
    private Query eventQuery;
    private TextView hintLabel;
    private Query historyQuery;
    private TextView addressText;
    private Query usersQuery;
    private TextView totalHoursText;
    private RelativeLayout checkedInLayout;
    private TextView durationText;
    private RelativeLayout bottomLayout;
    private RelativeLayout clockOutPanel;
    private RelativeLayout emptyStateLayout;
    private RelativeLayout timerPanel;
    private ProgressDialog loadingDialog;
    private long checkInTime = 0L;
    private Handler handler = new Handler();
    /**
     * Loop switch for timerRunnable: while true, the runnable reposts itself after updating the
     * elapsed time. scheduleRefresh sets it true before posting. stopTimer, showCheckedInLayout
     * and setCheckInViewStates set it false, which ends the loop at its next run.
     */
    private boolean autoCheck = true;
    /**
     * Beacons sent with an attendance write. getBeaconValue refills this list from beaconList just
     * before an attempt, and beacon holds the strongest entry of that scan.
     */
    private ArrayList beacons = new ArrayList();
    private ArrayList nearbyBeacons = new ArrayList();
    /**
     * Null on hardware without Bluetooth, so the Bluetooth gates test it for null before calling
     * isEnabled().
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private List geofenceList = new ArrayList();
    private boolean cancelled = false;
    private boolean retryPending = false;
    private boolean beaconSelected = false;
    private boolean geofenceVerified = false;
    /**
     * Arms the check-in timeout. performCheckIn sets it true when an attempt begins and
     * handleCheckInLocation sets it false once a location arrives, so CheckInTimeOutHandler acts
     * only while the view is still waiting for a fix.
     */
    private boolean checkInEnabled = true;
    /**
     * Check-out counterpart of checkInEnabled, read by CheckOutTimeOutHandler.
     * performCheckIn(false) sets it true; handleCheckOutLocation and attemptCheckOutWithPhoto set
     * it false.
     */
    private boolean checkOutEnabled = true;
    /**
     * Read by isDeveloperOptionOn as the requirement to block attempts while developer options are
     * on. applyPreferences loads it from the developer-option preference, and setLoadingState also
     * writes it from the attendance listeners.
     */
    private boolean busy = false;
    /**
     * Organisation users kept by childListener: active, non-kiosk accounts with a first name,
     * sorted by name after each addition or change. refreshUsers clears it before listening again.
     */
    private List users = new ArrayList();
    private boolean hideTimeAddress = false;
    private boolean attendanceStarted = false;
    /**
     * Holds the verify-user-in-location preference. When true, attemptAttendance sends a check-in
     * through checkLocationAndAttend, and the success dialog may name the GPS location instead of
     * the shift location.
     */
    private boolean timerRunning = false;
    private boolean bleScanning = false;
    private boolean cameraOpen = false;
    private boolean checkInSuccessful = false;
    /**
     * GPS-disabled preference. applyPreferences forces it back to false whenever any beacon or
     * location-verification setting is on. While true, location checks pass and check-in and
     * check-out use a 0,0 location without asking LocationHelper.
     */
    private boolean disableGps = false;
    private KBeacon selectedBeacon = null;
    private Handler checkInHandler = new Handler();
    private Handler checkOutHandler = new Handler();
    private boolean isOffline = false;
    private boolean active = false;
    /**
     * Selfie configuration from the preferences; the check-in and check-out paths compare it,
     * ignoring case, against "both" and "default".
     */
    private String attendanceMode = "default";
    private long startedAt = 0L;
    private long endedAt = 0L;
    private boolean bluetoothWasOff = false;
    private String checkOutNote = "";
    private String lastUserName = "";
    private String cachedNotes = "";
    private String noteDraft = "";
    /**
     * Holds the verify-user-out-location preference. When true, attemptAttendance sends a
     * check-out through requestLocationForAttendance, and the success dialog may name the GPS
     * location.
     */
    private boolean pendingCheckOut = false;
    private boolean firstLoadDone = false;
    private boolean addAnotherEnabled = false;
    private boolean retryCancelled = false;
    /**
     * Holds the attendance-in QR preference. "general" or "strict" send a check-in through the QR
     * scanner, and "strict" also requires the scanned location to equal the shift's location.
     */
    private String lastError = "none";
    /**
     * Attendance-out QR preference, taking the same "general" and "strict" values as lastError but
     * applied to check-out.
     */
    private String attendanceOutQrConfig = "none";
    /**
     * Time of the last accepted check-in tap; onClick ignores another tap that comes less than
     * 1000 ms later.
     */
    private long lastCheckInClick = 0L;
    private long lastCheckOutClick = 0L;
    ArrayList beaconItems = new ArrayList();
    ArrayList checkOutEvents = new ArrayList();
    private boolean selectionMode = false;
    private String cacheKey = "";
    private HashMap attendanceExtras = new HashMap();
    private HashMap tempMetaData = new HashMap();
    private String locationAddress = "";
    private boolean displayMode = false;
    private boolean freezeLocation = false;
    /**
     * Failure counter for facial check-in. showCheckInErrorDialog raises it from 0 to 1 on the
     * first failure and treats a failure at 1 as attempts used up. The override and later buttons
     * reset it to 0.
     */
    private int checkInAttempts = 0;
    /**
     * Same counter for check-out failures, reset through setCheckOutAttempts.
     */
    private int attemptCount = 0;
    private String statusMessage = "";
    private boolean allowOffline = false;
    private byte[] photoBytes = null;

    /**
     * Listens on the user's assignedProjects node, attached by listenAssignedProjects.
     * autoCheckOutPending becomes true only when the node exists and has at least one child. A
     * missing node, an empty node or a cancelled listen sets it false. The listener stays
     * attached, so each later change to the assignments recomputes the flag.
     */
    private ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.getValue() != null) {

                if (dataSnapshot.getChildrenCount() > 0)
                    setAutoCheckOutPending(ShiftAttendanceView.this, true);
                else
                    setAutoCheckOutPending(ShiftAttendanceView.this, false);

            } else
                setAutoCheckOutPending(ShiftAttendanceView.this, false);


        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            setAutoCheckOutPending(ShiftAttendanceView.this, false);
        }
    };

    // Keeps the user list in sync, leaving out kiosk, inactive and unnamed users.
    private ChildEventListener childListener = new ChildEventListener() {
        // Each snapshot becomes a User whose key is set from the snapshot before the list is
        // searched. Together the two name branches accept any user with a non-empty first name: a
        // user with last name "" passes through the second branch, while an empty first name is
        // dropped. Sorting runs after each add attempt for a user not yet listed.
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot.getValue() != null) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    user.setKey(dataSnapshot.getKey());
                    if (!getUserList(ShiftAttendanceView.this).contains(user)) {
                        if (user.getFirstName() != null && user.getLastName() != null && !user.getFirstName().isEmpty() && !user.getLastName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive())
                                getUserList(ShiftAttendanceView.this).add(user);
                        } else if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive())
                                getUserList(ShiftAttendanceView.this).add(user);
                        }

                        DataUtils.sortUsersByName(getUserList(ShiftAttendanceView.this));
                    }
                }
            }
        }

        // A listed user is replaced in place while still active and not a kiosk account, and
        // removed once that stops holding. An unlisted user is added under the same rules as in
        // onChildAdded. A listed user whose first name has become empty matches neither name
        // branch and keeps the old entry. The list is re-sorted after every change.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot.getValue() != null) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    user.setKey(dataSnapshot.getKey());
                    if (getUserList(ShiftAttendanceView.this).contains(user)) {
                        if (user.getFirstName() != null && user.getLastName() != null && !user.getFirstName().isEmpty() && !user.getLastName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive()) {
                                int index = getUserList(ShiftAttendanceView.this).indexOf(user);
                                getUserList(ShiftAttendanceView.this).set(index, user);
                            } else {
                                getUserList(ShiftAttendanceView.this).remove(user);
                            }
                        } else if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive()) {
                                int index = getUserList(ShiftAttendanceView.this).indexOf(user);
                                getUserList(ShiftAttendanceView.this).set(index, user);
                            } else {
                                getUserList(ShiftAttendanceView.this).remove(user);
                            }
                        }
                    } else {
                        if (user.getFirstName() != null && user.getLastName() != null && !user.getFirstName().isEmpty() && !user.getLastName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive())
                                getUserList(ShiftAttendanceView.this).add(user);
                        } else if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive())
                                getUserList(ShiftAttendanceView.this).add(user);

                        }
                    }

                    DataUtils.sortUsersByName(getUserList(ShiftAttendanceView.this));
                }
            }
        }

        // Removal relies on User equality after the key is copied from the snapshot; a snapshot
        // without a value removes nothing.
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    user.setKey(dataSnapshot.getKey());
                    getUserList(ShiftAttendanceView.this).remove(user);
                }
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };

    /**
     * Attached by listenToAttendanceCache to the newest cached entry whose queryEvent matches, so
     * each callback sees at most one child. The entry is stored as attendanceEvent. A checkIn
     * moves the host and the card to the checked-in state and records the entry's key in eventKey.
     * Any other event, or no data, resets both to check-in. extraLayout is hidden first in every
     * case.
     */
    private ValueEventListener checkInListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            getExtraLayout(ShiftAttendanceView.this).setVisibility(GONE);

            if (dataSnapshot.getValue() != null) {
                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    AttendanceEvent attendanceEvent = userSnapshot.getValue(AttendanceEvent.class);
                    if (attendanceEvent != null) {
                        setAttendanceEvent(ShiftAttendanceView.this, attendanceEvent);
                        // getEvent() is compared with equals, so the event name is case-sensitive:
                        // only exactly "checkIn" takes this branch.
                        if (attendanceEvent.getEvent().equals("checkIn")) {
                            if (getCallbacks(ShiftAttendanceView.this) != null)
                                getCallbacks(ShiftAttendanceView.this).setCheckOut();
                            setEventKey(ShiftAttendanceView.this, userSnapshot.getKey());
                            applyCheckedInState(ShiftAttendanceView.this, attendanceEvent);
                            onAttendanceEvent(ShiftAttendanceView.this, attendanceEvent);
                            setLoadingState(ShiftAttendanceView.this, true);
                            refreshState(ShiftAttendanceView.this);
                        } else {
                            if (getCallbacks(ShiftAttendanceView.this) != null)
                                getCallbacks(ShiftAttendanceView.this).setCheckIn();
                            resetCheckInForm(ShiftAttendanceView.this);
                            resetLoading(ShiftAttendanceView.this);
                            setLoadingState(ShiftAttendanceView.this, false);
                            refreshTimer(ShiftAttendanceView.this);
                        }
                    }
                }
            } else {
                if (getCallbacks(ShiftAttendanceView.this) != null)
                    getCallbacks(ShiftAttendanceView.this).setCheckIn();
                resetCheckInForm(ShiftAttendanceView.this);
                resetLoading(ShiftAttendanceView.this);
                setLoadingState(ShiftAttendanceView.this, false);
                refreshTimer(ShiftAttendanceView.this);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            removeQueryListener();
        }


    };

    /**
     * One-shot listener on attendanceQuery: it detaches itself at the first callback, so
     * setAttendanceCacheEventListenerQuery or checkOutAtLocation must attach it again to see the
     * next change. A checkIn entry shows the checked-in state, with its key stored as eventKey.
     * Any other entry, or none, shows check-in.
     */
    private ValueEventListener eventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            attendanceQueryOf(ShiftAttendanceView.this).removeEventListener(this);
            if (dataSnapshot.getValue() != null) {
                setCheckedOutFlag(ShiftAttendanceView.this, false);
                for (DataSnapshot userSnapashot : dataSnapshot.getChildren()) {
                    AttendanceEvent attendanceEvent = null;
                    try {
                        attendanceEvent = userSnapashot.getValue(AttendanceEvent.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A child that cannot be deserialized stops the whole callback. The
                        // listener has already removed itself, so the card stays as it was until
                        // the query is listened to again.
                        return;
                    }
                    if (attendanceEvent != null) {

                        if (attendanceEvent.getEvent().equals("checkIn")) {

                            setEventKey(ShiftAttendanceView.this, userSnapashot.getKey());
                            applyCheckedInState(ShiftAttendanceView.this, attendanceEvent);
                            onAttendanceEvent(ShiftAttendanceView.this, attendanceEvent);
                            setLoadingState(ShiftAttendanceView.this, true);
                            refreshState(ShiftAttendanceView.this);

                        } else {
                            resetCheckInForm(ShiftAttendanceView.this);
                            resetLoading(ShiftAttendanceView.this);
                            setLoadingState(ShiftAttendanceView.this, false);
                            refreshTimer(ShiftAttendanceView.this);
                        }

                    }
                }
            } else {
                resetCheckInForm(ShiftAttendanceView.this);
                // With no cached entry, both buttons are disabled while a BLE scan is running and
                // enabled otherwise.
                updateCheckButtons(ShiftAttendanceView.this, isBleScanning(ShiftAttendanceView.this));
                setLoadingState(ShiftAttendanceView.this, false);
                refreshTimer(ShiftAttendanceView.this);

                // Kiosk-only follow-up: when a check-out was in progress with a special field
                // entered and the cache now holds nothing, checkedOutFlag is cleared and the
                // normal attendance state is rebuilt for checkedInUser.
                if (isCheckingOut(ShiftAttendanceView.this) && !getSpecialFieldInput(ShiftAttendanceView.this).getText().toString().trim().isEmpty() && isKioskMode(ShiftAttendanceView.this)) {
                    setCheckedOutFlag(ShiftAttendanceView.this, false);
                    refreshAfterAction(ShiftAttendanceView.this);
                }
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Attached by setKioskLastAttendanceEvent to the user's newest attendanceEvents entry. Every
     * callback first clears checkedIn, checkingIn and checkingOut and shows the idle layout.
     * Because of limitToLast(1), the event list then holds at most one entry. A checkIn shows the
     * checked-in summary, any other event goes through showAttendanceEvent, and no event leaves
     * the idle layout.
     */
    private ValueEventListener historyListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            resetAttendanceFlags(ShiftAttendanceView.this);
            refreshCheckInState(ShiftAttendanceView.this);

            if (dataSnapshot.getValue() != null) {
                ArrayList events = new ArrayList();
                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    // eventKey is set for each child, so after the loop it holds the key of the
                    // last child read.
                    setEventKey(ShiftAttendanceView.this, userSnapshot.getKey());
                    AttendanceEvent attendanceEvent = userSnapshot.getValue(AttendanceEvent.class);
                    if (attendanceEvent != null) {
                        events.add(attendanceEvent);
                    }
                }

                if (!events.isEmpty()) {
                    onHistoryLoaded(ShiftAttendanceView.this);

                    applyKioskLastEvent(ShiftAttendanceView.this, (AttendanceEvent) events.get(0));

                    if (((AttendanceEvent) events.get(0)).getEvent().equals("checkIn"))
                        notifyAttendanceEvent(ShiftAttendanceView.this, (AttendanceEvent) events.get(0));
                    else
                        handleAttendanceEvent(ShiftAttendanceView.this, (AttendanceEvent) events.get(0));
                } else {
                    refreshAttendance(ShiftAttendanceView.this);
                }
            } else {
                refreshAttendance(ShiftAttendanceView.this);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            resetAttendanceFlags(ShiftAttendanceView.this);
            refreshCheckInState(ShiftAttendanceView.this);
        }
    };

    /**
     * Registered by attach() for ACTION_STATE_CHANGED and unregistered by detach(). Off and
     * turning-off reset the beacon views, and only a completed off clears selectedBeacon. On sets
     * bluetoothOn and shows a message. On and turning-on both call waitAndDoCheckInCheckOut. A
     * missing EXTRA_STATE reads as -1 and matches no case.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogHelper.logDebug("AttendanceView", "Turned off BT");
                        resetBeaconViewsFor(ShiftAttendanceView.this);
                        setSelectedBeacon(ShiftAttendanceView.this, null);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogHelper.logDebug("AttendanceView", "Turning off BT");
                        resetBeaconViewsFor(ShiftAttendanceView.this);

                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogHelper.logDebug("AttendanceView", "Turned on BT");
                        onBluetoothEnabled(ShiftAttendanceView.this);
                        showMessage(ShiftAttendanceView.this, getContext().getString(SdkStrings.bluetooth_enabled_message));
                        waitAndDoCheckInCheckOut();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogHelper.logDebug("AttendanceView", "Turning on BT");
                        resetBeaconViewsFor(ShiftAttendanceView.this);
                        waitAndDoCheckInCheckOut();
                        break;
                }
            }
        }
    };

    // Updates the elapsed-time text and reposts itself while the timer is on.
    private Runnable timerRunnable = new Runnable() {
        // Elapsed time since checkInTime2. A stored start later than the current clock is replaced
        // by now, so the timer shows 0 instead of a negative span. A start at 10:00:05 with the
        // clock at 10:00:00 gives 0 ms; a start at 09:00:00 with the clock at 10:00:00 gives
        // 3600000 ms, which Helper.formatMillis renders.
        private long elapsedMillis() {
            long checkInTime = getLastCheckTime(ShiftAttendanceView.this);
            long startTime = System.currentTimeMillis() < getLastCheckTime(ShiftAttendanceView.this)
                    ? System.currentTimeMillis() : checkInTime;
            return System.currentTimeMillis() - startTime;
        }

        @Override
        public void run() {
            getTimeText(ShiftAttendanceView.this).setText(Helper.formatMillis(elapsedMillis()));
            // Reposting happens only while autoCheck is true and uiHandler2 exists. Once autoCheck
            // is false, this run writes 0:00:00 and posts nothing, ending the loop.
            if (isAutoCheckEnabled(ShiftAttendanceView.this)) {
                Handler handler = getUiHandler(ShiftAttendanceView.this);
                if (handler != null) {
                    handler.postDelayed(this, 0L);
                }
                return;
            }
            getTimeText(ShiftAttendanceView.this).setText("0:00:00");
        }
    };
    private LinearLayout timerLayout;
    private LinearLayout checkOutLayout2;
    private LinearLayout clockInLayout;
    /**
     * Cancellation source for the service-order and service-code loads. loadSelectionOptions
     * replaces it before each such load, and its token is what MsNavFbHelper checks when data
     * arrives.
     */
    private CancellationTokenSource cacheHelper;
    private LinearLayout footerLayout;
    private boolean beaconVerified;
    private String currentProjectName;

    // Time tracking
    private long checkInTime2 = 0L;
    /**
     * Handler bound to the thread that constructs the view. scheduleRefresh posts timerRunnable
     * here; onDetachedFromWindow and setKioskLastAttendanceEvent remove it here.
     */
    private Handler uiHandler2 = new Handler();

    // Auto check-out tracking
    private boolean autoCheckOutPending = false;

    /**
     * Projects offered by showProjectSelection and reloadProjectList; an empty list yields the
     * no-projects toast.
     */
    private List pendingList = new ArrayList<>();

    /**
     * Selects the camera-based write paths through AttendanceWriter over the recorder paths.
     * applyPreferences resets it to false on each preferences load.
     */
    private boolean cameraEnabled = false;
    /**
     * Passed to the recorder and the presenter with each check-in. It is set true before a retry
     * when a geofence lookup finds no usable location and after an AttendanceGeoActivityEvent, and
     * cleared by resetCheckInState.
     */
    private boolean checkInInProgress = false;

    private String checkInSource = "none";
    private long lastBeaconTime = 0L;
    /**
     * Read by checkIn(): a non-empty value sends a non-camera check-in through attemptAttendance.
     */
    private String checkInLocationId = "";
    /**
     * Extra payload handed to every attendance write. It carries the shift location id and name
     * (addShiftLocationParams), the validated QR object (handleScannedQr) and a facialOverride
     * flag (showCheckInErrorDialog). clearCachedMap empties it after a check-out and when
     * geofenced projects are found.
     */
    private HashMap cachedMap = new HashMap<>();
    private String lastMessage = "";
    private boolean locationRequested = false;
    private boolean beaconScanStarted = false;
    // Image captured ahead of a check-in, consumed by the next check-in call
    private byte[] pendingImageBytes = null;

    // Runnable
    private Runnable loadDataRunnable = new Runnable() {

        // Kiosk timeout posted on checkOutHandler 10 seconds after setKioskLastAttendanceEvent
        // starts listening; cancelLastEventTimeout removes it. When it runs, the card goes idle,
        // the loading dialog and kiosk timeout are cleared and the checked-in layout is hidden.
        // The message then says whether a connection was present.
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

    /**
     * Posted on checkInHandler 10 seconds after setKioskAttendance; cancelCheckInTimeout removes
     * it. It clears checkInInProgress, rebuilds the normal attendance state for checkedInUser and
     * shows the success message.
     */
    private Runnable showSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            resetCheckInState(ShiftAttendanceView.this);

            refreshAttendanceViews(ShiftAttendanceView.this);

            showMessage(ShiftAttendanceView.this, getContext().getString(ResourceIds3.attendanceSuccessMessage));
        }
    };

    /**
     * Every constructor goes through init, which needs the context to implement
     * AttendanceViewListener. The layout is inflated later by initView, not here.
     */
    public ShiftAttendanceView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Final location step of a check-in; a checkInTime of 0 means the current time. With proceed
     * false, only the start time changes. With GPS disabled, the check-in is written at once at
     * 0,0. Otherwise a last-location listener is set, LocationHelper is started and a 15-second
     * CheckInTimeOutHandler is armed.
     */
    public void checkIn(boolean proceed, long checkInTime, byte[] imageBytes) {
        NamedFileLogger.writeLog("AttendanceView before checkin", "know camera log.txt");
        if (checkInTime == 0L) {
            this.checkInTime2 = Calendar.getInstance().getTimeInMillis();
        } else {
            this.checkInTime2 = checkInTime;
        }
        if (proceed) {
            // The button stays disabled until the timeout, a check-in error handler or a later
            // layout change enables it again, so a second tap cannot start a parallel check-in.
            checkInButton.setEnabled(false);
            if (disableGps) {
                // Location tracking is off, check in with a placeholder location
                Location location = new Location("DisabledLocation");
                location.setLatitude(0.0);
                location.setLongitude(0.0);
                handleCheckInLocation(location, imageBytes, false);
            } else {
                showProgress(ResourceIds3.fetchingLocationMessage);
                LocationHelper.getInstance().setLastLocationListener((location, success) -> handleCheckInLocation(location, imageBytes, false));
                LocationHelper.getInstance().attach(getContext());
                LocationHelper.getInstance().start();
                // Any earlier timeout is removed first, so only this attempt's 15000 ms window is
                // live.
                if (checkInTimeout != null) {
                    checkInTimeout.removeCallbacksAndMessages(null);
                    checkInTimeout = null;
                }
                checkInTimeout = new CheckInTimeOutHandler(this);
                checkInTimeout.sendMessageDelayed(new Message(), 15000L);
            }
        }
        NamedFileLogger.writeLog("AttendanceView after checkin", "know camera log.txt");
    }

    /**
     * Check-out counterpart of checkIn(boolean, long, byte[]). It disables the check-out button,
     * then either writes at 0,0 when GPS is disabled or waits for a location under a 15-second
     * CheckOutTimeOutHandler. With proceed false, it does nothing.
     */
    public void checkOut(boolean proceed, byte[] imageBytes) {
        if (proceed) {
            checkOutButton.setEnabled(false);
            if (disableGps) {
                // Location tracking is off, check out with a placeholder location
                Location location = new Location("DisabledLocation");
                location.setLatitude(0.0);
                location.setLongitude(0.0);
                handleCheckOutLocation(location, false, imageBytes);
                return;
            }
            showLoadingDialog(ResourceIds3.fetchingLocationMessage);
            LocationHelper.getInstance().setLastLocationListener((location, success) -> handleCheckOutLocation(location, false, imageBytes));
            LocationHelper.getInstance().attach(getContext());
            LocationHelper.getInstance().start();
            if (checkOutTimeout != null) {
                checkOutTimeout.removeCallbacksAndMessages(null);
                checkOutTimeout = null;
            }
            checkOutTimeout = new CheckOutTimeOutHandler(this);
            checkOutTimeout.sendMessageDelayed(new Message(), 15000L);
        }
    }

    /**
     * Chooses how a check-out continues. In camera mode "both", it needs camera permission and
     * stops with an info dialog when the check-in and check-out projects are both set and differ;
     * otherwise it asks the host for a photo. Other camera modes call callCheckOut with no image.
     * Without the camera, mode "both" goes through attemptAttendance(false). Any other mode needs
     * location permission unless GPS is disabled, then runs checkOut(true, …) half a second later.
     */
    public void checkOut() {
        if (cameraEnabled) {
            if (attendanceMode.equalsIgnoreCase("both")) {
                if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                    showPermissionDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), false, true);
                    return;
                }
                // Project names are compared ignoring case, so "Site A" and "site a" pass while
                // "Site A" and "Site B" stop the check-out. The dialog names checkOutProject,
                // which comes from the last event's department.
                if (!checkInProject.isEmpty() && !checkOutProject.isEmpty()) {
                    if (!checkInProject.equalsIgnoreCase(checkOutProject)) {
                        showInfoDialog(getContext().getString(ResourceIds3.projectMismatchTitle),
                                getContext().getString(ResourceIds3.checkedInAtLabel) + " " + checkOutProject);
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
                callCheckOut(new byte[0]);
                return;
            }
            callCheckOut(new byte[0]);
            return;
        }
        if (attendanceMode.equalsIgnoreCase("both")) {
            attemptAttendance(false);
            return;
        }
        if (!PermissionDialogHelper.checkLocationPermission(getContext()) && !disableGps) {
            showPermissionDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), true, false);
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShiftAttendanceView.this.checkOut(true, new byte[0]);
            }
        }, 500L);
    }

    /**
     * Chooses how a check-in continues. A selfie already stored in pendingImageBytes is cloned and
     * the field cleared, so the same photo cannot be sent twice, then passed to callCheckIn.
     * Without a stored selfie, camera modes ask for camera permission and then the host's camera.
     * Non-camera attempts with a shift location id, or in mode "both" or "default", go through
     * attemptAttendance(true). Any other mode needs location permission unless GPS is disabled.
     */
    public void checkIn() {
        if (cameraEnabled) {
            if (attendanceMode.equalsIgnoreCase("both")) {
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
                    showPermissionDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), false, true);
                    return;
                }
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
                    showPermissionDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), false, true);
                    return;
                }
                attendanceListener.onCheckInClicked(getContext(), true, this);
                return;
            }
            callCheckIn(new byte[0]);
            return;
        }
        String locationId = checkInLocationId;
        // && binds tighter than ||, so this reads as (id non-null and non-empty) or mode "both". A
        // null id with mode "both" still enters, and the null check only guards the isEmpty call.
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
            attemptAttendance(true);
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
            attemptAttendance(true);
            return;
        }
        if (!PermissionDialogHelper.checkLocationPermission(getContext()) && !disableGps) {
            showPermissionDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), true, false);
            return;
        }
        callCheckIn(new byte[0]);
    }

    public ShiftAttendanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ShiftAttendanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // ========== Static access to private state ==========

    static CancellationTokenSource getCacheHelper(ShiftAttendanceView view) {
        return view.cacheHelper;
    }

    static void setAutoCheckOutPending(ShiftAttendanceView view, boolean pending) {
        view.autoCheckOutPending = pending;
    }

    static void onRequestFailedFor(ShiftAttendanceView view, Task task) {
        view.onRequestFailed(task);
    }

    static String getCurrentProjectName(ShiftAttendanceView view) {
        return view.currentProjectName;
    }

    static void setCurrentUser(ShiftAttendanceView view, User user) {
        view.currentUser = user;
    }

    static void setCheckInEnabled(ShiftAttendanceView view, boolean state) {
        view.checkInEnabled = state;
    }

    static boolean isAddAnotherEnabled(ShiftAttendanceView view) {
        return view.addAnotherEnabled;
    }

    static void setCheckInInProgress(ShiftAttendanceView view, boolean inProgress) {
        view.checkInInProgress = inProgress;
    }

    static void dispatchRefreshCheckInUi(ShiftAttendanceView view) {
        view.showCheckInPanel();
    }

    static boolean isBeaconVerified(ShiftAttendanceView view) {
        return view.beaconVerified;
    }

    static void dispatchRefreshAttendance(ShiftAttendanceView view) {
        view.refreshNormalAttendance();
    }

    static void dispatchRefreshCheckOutUi(ShiftAttendanceView view) {
        view.showActiveState();
    }

    static TextView getCheckInStatusText(ShiftAttendanceView view) {
        return view.checkInStatusText;
    }

    static void dispatchRefreshBeaconList(ShiftAttendanceView view) {
        view.updateBeaconStatus();
    }

    static void dispatchStatusMessage(ShiftAttendanceView view, String message) {
        view.showMessage(message);
    }

    static Button getCheckInButton(ShiftAttendanceView view) {
        return view.checkInButton;
    }

    static void dispatchRefreshShiftData(ShiftAttendanceView view) {
        view.reinitialize();
    }

    static String getCheckInProjectNameOf(ShiftAttendanceView view) {
        return view.getCheckInProjectName();
    }

    // ========== UI State Management ==========

    private void showCheckedInView() {
        // Shows emptyStateLayout, activeLayout and checkOutLayout2 and hides the rest. Through the
        // aliases set in initViews, these are the footer container, the details layout and the
        // project-selection layout.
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

    /**
     * Last gate before the check-out location step. Unless the camera path is on, location
     * providers must be enabled (checkLocationEnabled shows its own dialog and returns false
     * otherwise), and the location mode must be high accuracy. A lower mode opens the location
     * settings prompt instead of checking out.
     */
    private void checkOutWithLocation(byte[] backCameraByteArray) {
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
            // Collections.max with an RSSI comparator picks the strongest signal: a beacon at -55
            // wins over one at -70. On a tie, the first of the equal beacons in the list is kept.
            // A null or empty list returns null.
            beacon = Collections.max(list, new Comparator<KBeacon>() {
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

    /**
     * Returns true at once when GPS is disabled by preference. Otherwise, a missing
     * LocationManager or both providers off returns false after trying to show a dialog. Its
     * message ends with the check-in label when isChecked is true and the check-out label
     * otherwise. A failure while building the dialog is swallowed, and false is still returned.
     */
    private boolean checkLocationEnabled(Context context, boolean isChecked) {

        if (disableGps)
            return true;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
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
                    // Only the OK button is visible, so the dialog closes through OK or the
                    // default back and outside-touch handling.
                    cancel.setVisibility(View.GONE);
                    final TextView ok = (TextView) dialogView.findViewById(ResourceIds.dialogOk);

                    dialogBuilder.setView(dialogView);
                    final AlertDialog dialog = dialogBuilder.create();

                    if (dialog != null && dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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

    /**
     * Continuation for OrgConfigCache.getConfigLocations from onUserFetched. The location map is
     * serialized with Gson through GsonInstrumentation and stored as orgLocations in the kn_pref
     * preferences. A null result leaves the stored value untouched. It returns null because the
     * continuation's result is not used.
     */
    private Object saveOrgLocations(Task task) {
        if (task.getResult() != null) {
            Gson gson = new Gson();
            String json = GsonInstrumentation.toJson(gson, task.getResult());
            PrefsStore.putStringPref(getContext(), "kn_pref", "orgLocations", json);
        }
        return null;
    }

    /**
     * Not-clocked-in state: only the check-in button, the timer text reset to 0:00:00, dashes in
     * the hint and date fields, and the default project. refreshAttendance, resetCheckInForm,
     * refreshCheckInState, resetAttendanceState and refreshAttendanceLayouts all call just this
     * method.
     */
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


    /**
     * Restarts the timer loop. autoCheck must be true before the post, because timerRunnable stops
     * reposting as soon as it reads false. Removing the runnable first keeps two copies from
     * running side by side on uiHandler2.
     */
    private void scheduleRefresh() {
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
        // Shown only while the activity is alive; 1240 is the request code handed to the helper.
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
        // One non-cancelable dialog serves every check-in message, so the user cannot dismiss it;
        // dismissCheckInDialog, the check-in timeout and the write callbacks close it. It is
        // skipped while the activity is finishing, and window errors are swallowed.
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
        // Closes the check-in dialog and re-enables the button for any outcome. Only errors 750
        // and 752 add a dialog, each with the check-in-failed line followed by a line for that
        // code; other failures stay silent.
        dismissCheckInDialog();
        checkInButton.setEnabled(true);
        if (task.isFaulted() || task.isCancelled()) {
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
        // Only marks the organisation's projects node for offline sync; nothing is read and no
        // listener is attached.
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
        // Rebuilds geofenceList from the loaded projects. They are sorted by name, then the
        // default project is inserted at index 0 so it always comes first: Zeta and Alpha become
        // default, Alpha, Zeta. With no projects, only the default entry remains. The same list
        // instance is shown in the dialog when asked and given to tcs.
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
            tcs.setResult(geofenceList);
        }

    }
    private User checkedInUser;
    private String eventKey;
    private ProjectsTimeOutHandler timeOutHandler;
    private String checkInDateText;
    private boolean beaconEnabled = false;
    private boolean showDepartment = false;
    private String attendanceInQrConfig = "none";
    private String gpsLocationName = "";
    private boolean successDialogPending = false;
    private String scannedLocationCode = "";
    private boolean suppressSuccessDialog = false;

    /**
     * Fills the checked-in details from an event: its project goes into checkedInLabel and
     * createdAt is formatted as month, day and 12-hour time. Notes and special field go into the
     * inputs, then the timer start and the turbo text are set and the timer is restarted.
     */
    private void showEventDetails(AttendanceEvent ev) {
        departmentName = ev.getProject();
        checkedInLabel.setText(departmentName);

        long milliSeconds = Long.parseLong(String.valueOf(ev.getCreatedAt()));
        String dateText = DateFormat.format("MMM dd hh:mm aaa", new Date(milliSeconds)).toString();

        // DateFormat can emit a lower-case marker, so "09:30 am" becomes "09:30 AM" here.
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
     * The listener is bound before anything else. A context that does not implement
     * AttendanceViewListener ends construction with a RuntimeException naming that context.
     */
    private void init(Context context, AttributeSet attrs) {
        if (getContext() instanceof AttendanceViewListener)
            attendanceListener = (AttendanceViewListener) getContext();
        else
            throw new RuntimeException(getContext().toString() + " must implement ShiftAttendanceViewListener");
        onAttachedToWindow();
    }

    /**
     * Shows the attendance success dialog for eventType, then returns the card to a neutral state.
     * The current user and check-in date text are dropped, and the check-in button is re-enabled
     * but hidden along with the check-out button and panels. Beacons are cleared and the check-in
     * dialog is closed.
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
     * Check-in with location verification, reached from attemptAttendance when timerRunning is
     * set. It takes the last known location and then the organisation's configured locations.
     * gpsRequired chooses between checking only the shift's own location and accepting any
     * configured location. Outside the allowed area, AttendanceGeoMapActivity opens; when no
     * location data applies, the check-in goes ahead after a delay with no project.
     */
    private void checkLocationAndAttend() {
        showProgress(ResourceIds3.fetching_location);
        // Without location permission, the permission prompt replaces the progress dialog and no
        // location is requested.
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            showPermissionDialog(getContext().getString(ResourceIds3.location_permission_check_in), true, false);
            dismissCheckInDialog();
            return;
        }

        LocationHelper.getInstance().requestLastLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLastLocation(final Location location, boolean success) {
                ShiftAttendanceView.dismissCheckInDialogFor(ShiftAttendanceView.this);
                NamedFileLogger.writeLogFile("AttendanceView onLocation callback", "know camera log.txt");
                // A null location ends the attempt with an error dialog, and the check-in is not
                // started.
                if (location == null) {
                    AlertDialogHelper.showDiscardDialog(
                            getContext(), ResourceIds3.location_error_title, ResourceIds3.location_error_message,
                            ResourceIds3.location_error_positive, ResourceIds3.location_error_negative, false, true, null);
                    return;
                }
                // When no configuration task is available, the geofence step is skipped and no
                // check-in starts.
                if (OrgConfigCache.getConfigLocations(getContext()) != null)
                    OrgConfigCache.getConfigLocations(getContext()).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {

                            final HashMap adminLocations = (HashMap) task.getResult();
                            final HashMap filteredLocations = new HashMap<>();
                            final String locationId = ShiftAttendanceView.getShiftListItem(ShiftAttendanceView.this).getLocationId();
                            // With gpsRequired, only the shift's locationId is considered, and its
                            // details are parsed into selectedProject before the distance test.
                            if (ShiftAttendanceView.isGpsRequired(ShiftAttendanceView.this)) {
                                final HashMap gpsMap = AttendanceGeoDistanceHelper.gpsDetailOfShiftLocation(adminLocations,
                                        locationId, location.getLatitude(), location.getLongitude());

                                if (gpsMap != null) {
                                    ShiftAttendanceView.applyGeofence(ShiftAttendanceView.this, gpsMap, locationId);
                                    double lat = 0;
                                    double lng = 0;
                                    long radius = 0;
                                    // The radius arrives as a Double or a Long from the stored
                                    // map, and both become a long: 150.7 becomes 150 because
                                    // longValue truncates. A missing or non-Double lat or lng
                                    // stays 0.
                                    if (gpsMap.get("gps") != null && gpsMap.get("gps") instanceof HashMap && ((HashMap) gpsMap.get("gps")).get("lat") != null &&
                                            ((HashMap) gpsMap.get("gps")).get("lng") != null && ((HashMap) gpsMap.get("gps")).get("radius") != null) {
                                        if (((HashMap) gpsMap.get("gps")).get("lat") instanceof Double) {
                                            lat = (Double) ((HashMap) gpsMap.get("gps")).get("lat");
                                        }
                                        if (((HashMap) gpsMap.get("gps")).get("lng") instanceof Double) {
                                            lng = (Double) ((HashMap) gpsMap.get("gps")).get("lng");
                                        }
                                        if (((HashMap) gpsMap.get("gps")).get("radius") instanceof Double) {
                                            radius = ((Double) ((HashMap) gpsMap.get("gps")).get("radius")).longValue();
                                        } else if (((HashMap) gpsMap.get("gps")).get("radius") instanceof Long) {
                                            radius = (Long) ((HashMap) gpsMap.get("gps")).get("radius");
                                        }
                                    }
                                    if (AttendanceGeoDistanceHelper.isUserWithinGeofenceLocation(location.getLatitude(), location.getLongitude(),
                                            lat, lng, radius)) {
                                        checkIn();
                                    } else {
                                        // The map receives only the shift's own location, sorted
                                        // with its distance from the current position.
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
                                    // The shift location has no GPS entry, so selectedProject is
                                    // cleared and checkInInProgress is set before checkIn runs
                                    // again a second later.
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
                                // Without gpsRequired, any configured location whose geofence
                                // contains the user is used, after a 500 ms delay.
                                final HashMap locationWithinRange = AttendanceGeoDistanceHelper.getLocationWithinGeofence(adminLocations,
                                        location.getLatitude(), location.getLongitude());
                                if (locationWithinRange != null) {
                                    new android.os.Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShiftAttendanceView.applyGeofence(ShiftAttendanceView.this, locationWithinRange, locationId);
                                            checkIn();
                                        }
                                    }, 500);

                                } else {
                                    // No geofence contains the user, so the map opens with all
                                    // configured locations sorted by distance. When there are
                                    // none, the check-in proceeds after a second with no project.
                                    final ArrayList<Project> sortedProjects = AttendanceGeoDistanceHelper.getSortedProjects(adminLocations,
                                            location.getLatitude(), location.getLongitude());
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

    private void showSystemNotification(final Context context, final String eventType) {

        // The launcher class is the notification's target, so without one only an error is logged.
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
     * Routes an attempt after device checks. Non-camera attempts need location providers on,
     * high-accuracy mode and, unless GPS is disabled, permission. The newest scan is then copied
     * and its strongest beacon chosen. Location verification takes over next:
     * checkLocationAndAttend for check-in, requestLocationForAttendance for check-out. Otherwise,
     * with Bluetooth on and a non-empty scan, the attempt proceeds.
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
                showPermissionDialog(getContext().getString(isCheckIn ? ResourceIds3.location_permission_check_in
                        : ResourceIds3.location_permission_check_out), true, false);
                return;
            }
        }

        getBeaconValue();

        if (timerRunning && isCheckIn) {
            checkLocationAndAttend();
            return;
        }

        if (pendingCheckOut && !isCheckIn) {
            requestLocationForAttendance();
            return;
        }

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

        // Reached when Bluetooth is off or no beacon was ranged. The dialog naming the shift
        // location appears only when beacons are required for this direction; otherwise the
        // attempt proceeds.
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
        view.cancelTimeout();
    }

    static void runApplyProjectName(ShiftAttendanceView view, String name) {
        view.projectNameText.setText(name);
    }

    /**
     * Builds the success dialog after a check-in or check-out, with the location line, the current
     * date and time and, when showDepartment is on, the user's department. suppressSuccessDialog
     * builds the dialog without showing it. Any exception while building is swallowed.
     */
    private void showShiftSuccessDialog(Context context, final boolean isCheckIn) {
        try {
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
                        String locationName = PreferenceLookup.getOrgLocationName(getContext(), scannedLocationCode);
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
                        String locationName = PreferenceLookup.getOrgLocationName(getContext(), scannedLocationCode);
                        // scannedLocationCode is cleared only on this check-out branch, so a QR
                        // check-in keeps it until the check-out that follows.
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
                // Date as day, month abbreviation and four-digit year, and time as 12-hour with
                // marker, both from the device clock when the dialog is built.
                dateText.setText(DateTimeUtils.formatDateWithPattern(Calendar.getInstance().getTime(), "dd MMM yyyy"));
                timeText.setText(DateTimeUtils.formatDateWithPattern(Calendar.getInstance().getTime(), "hh:mm a"));
                if (showDepartment && user != null && user.getDepartment() != null && !user.getDepartment().isEmpty()) {
                    departmentLayout.setVisibility(VISIBLE);
                    departmentText.setText(user.getDepartment());
                } else {
                    departmentLayout.setVisibility(GONE);
                }
                builder.setView(dialogView);
                AlertDialog dialog = builder.create();
                alertDialog = dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    alertDialog.setCancelable(true);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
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
                    successDialogPending = false;
                    try {
                        if (!suppressSuccessDialog) {
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dismiss listener also runs after the close button, since that button
                    // dismisses the dialog. After a check-out with a special field entered, it
                    // re-attaches the cache listener for the checked-in user so the card picks up
                    // the next cached state.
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
     * Camera-only check-out with an optional photo. The button is locked and the check-out written
     * through AttendanceWriter with the current notes and special field. On success, the cached
     * attendance entry for eventKey is removed and the user selection reset. The final
     * continueWith passes the task to processLocation whatever its outcome.
     */
    private void attemptCheckOutWithPhoto(byte[] photoBytes) {
        checkOutEnabled = false;
        checkOutButton.setEnabled(false);
        showLoadingDialog(ResourceIds3.checking_out);

        if (cameraEnabled) {
            removeLastEventListener();
            AttendanceWriter.checkOutOptionalPhoto(getContext(), eventKey, photoBytes, departmentName, beacons, beacon, currentUser, checkInProject, notesInput.getText().toString().trim(), specialFieldInput.getText().toString().trim(), null).onSuccess(new Continuation() {
                @Override
                public Object then(Task task) {
                    String userIdValue = ShiftAttendanceView.eventKeyOf(ShiftAttendanceView.this);
                    if (userIdValue != null && !userIdValue.isEmpty()) {
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        AttendanceRecorder.removeCachedAttendance(ShiftAttendanceView.eventKeyOf(view), view.getContext(),
                                ShiftAttendanceView.getCheckedInUser(ShiftAttendanceView.this).getKey());
                    }
                    ShiftAttendanceView.clearSelection(ShiftAttendanceView.this);

                    return null;
                }
            }).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    ShiftAttendanceView.processLocation(ShiftAttendanceView.this, task);
                    return null;
                }
            });
        }
    }
    private User returnedUser;
    private TextView shiftTitleText;
    private TextView shiftTimeText;
    private TextView messageText;
    private AttendancePresenterContract input;
    private TextView locationText;
    private DatabaseReference myRef;
    private LinearLayout locationLayout;
    private LinearLayout photoLayout;
    private EditText editNote;
    private ListenerEditText etSpecialField;
    private Button buttonCheckIn;
    private LinearLayout checkInOptionalLayout;
    private Button buttonCheckOut;
    private LinearLayout checkOutOptionalLayout;
    private LinearLayout firstOptionLayout;
    private LinearLayout secondOptionLayout;
    private String selectedLocationId;
    private LinearLayout thirdOptionLayout;
    private TextView stateTitleText;
    private TextView stateSubtitleText;
    private LinearLayout selectProjectLayout;
    private LinearLayout checkedInInfoLayout;
    private AttendanceViewListener attendanceViewListener;
    private ProjectsTimeOutHandler projectsTimeOutHandler;
    private LinearLayout checkInInfoLayout;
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
    private RelativeLayout footerContainer;
    private RelativeLayout overlayContainer;
    private long startTime = 0L;
    private boolean locationChecked = false;
    private boolean beaconChecked = false;
    private boolean projectChecked = false;
    private boolean shiftLoaded = false;
    private long checkOutTime = 0L;
    private boolean dialogShown = false;
    private String error = "none";
    private boolean timedOut = false;
    private boolean listenerAttached = false;

    /**
     * Fetches the current location and checks out, or opens the map when the user is outside the geofence.
     */
    private void requestLocationForAttendance() {
        // Location check for a check-out, reached from attemptAttendance when pendingCheckOut is
        // set. With autoCheckOutEnabled, the strict check-out setting, only the shift's own
        // location counts: inside its radius the check-out runs, outside the map opens with that
        // location only. A location without GPS data checks out a second later. Otherwise any
        // configured location containing the user checks out after 500 ms; failing that, the map
        // lists all locations.
        showProgress(ResourceIds3.text_fetching_location);

        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            showPermissionDialog(getContext().getString(ResourceIds3.text_location_permission_required), true, false);
            dismissCheckInDialog();
        }


        LocationHelper.getInstance().setLastLocationListener(new LocationHelper.LastLocationListener() {
            @Override
            public void onLastLocation(Location aLocation, boolean success) {
                dismissCheckInDialogFor(ShiftAttendanceView.this);
                NamedFileLogger.writeLogFile("AttendanceView onLocation callback", "know camera log.txt");

                // A null location shows an error dialog and nothing else; the check-out is not
                // attempted.
                if (aLocation == null) {

                    AlertDialogHelper.showDiscardDialog(getContext(), ResourceIds3.location_unavailable_title,
                            ResourceIds3.location_unavailable_message, ResourceIds3.location_unavailable_action,
                            ResourceIds3.title_location_error, false,
                            true, null);

                } else {

                    if (OrgConfigCache.getConfigLocations(getContext()) != null) {
                        OrgConfigCache.getConfigLocations(getContext()).continueWith(new Continuation() {
                            @Override
                            public Object then(Task configTask) {

                                HashMap<String, Object> configLocations = (HashMap<String, Object>) configTask.getResult();
                                String locationId = getShiftListItem(ShiftAttendanceView.this).getLocationId();

                                // check autoCheckout enabled
                                if (isAutoCheckOutEnabled(ShiftAttendanceView.this)) {

                                    HashMap<String, Object> gpsDetailOfUserCheckIn = AttendanceGeoDistanceHelper.gpsDetailOfShiftLocation(configLocations, locationId, aLocation.getLatitude(), aLocation.getLongitude());

                                    if (gpsDetailOfUserCheckIn != null) {

                                        applyLocationDetails(ShiftAttendanceView.this, gpsDetailOfUserCheckIn, locationId);
                                        double lat = 0, lng = 0;
                                        long radius = 0;

                                        if (gpsDetailOfUserCheckIn.get("gps") != null && gpsDetailOfUserCheckIn.get("gps") instanceof HashMap) {

                                            final HashMap<String, Object> gpsDetail = (HashMap<String, Object>) gpsDetailOfUserCheckIn.get("gps");

                                            if (gpsDetail.get("lat") != null && gpsDetail.get("lng") != null && gpsDetail.get("radius") != null) {
                                                lat = gpsDetail.get("lat") instanceof Double ? (double) gpsDetail.get("lat") : 0;
                                                lng = gpsDetail.get("lng") instanceof Double ? (double) gpsDetail.get("lng") : 0;
                                                // lat and lng default to 0 unless stored as Double.
                                                // The radius accepts a Double, truncated so that
                                                // 75.9 becomes 75, or a Long, and is 0 for anything
                                                // else.
                                                radius = gpsDetail.get("radius") instanceof Double ? ((Double) gpsDetail.get("radius")).longValue() : (gpsDetail.get("radius") instanceof Long ? (long) gpsDetail.get("radius") : 0);
                                            }

                                        }

                                        if (AttendanceGeoDistanceHelper.isUserWithinGeofenceLocation(aLocation.getLatitude(), aLocation.getLongitude(), lat, lng, radius)) {
                                            checkOut();

                                        } else {

                                            HashMap<String, Object> configLocationsForSelectedShiftLocation = new HashMap<>();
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

                                        if (projects != null && projects.size() > 0) {

                                            Intent gpsCheckInOutIntent = new Intent(getContext(), AttendanceGeoMapActivity.class);
                                            gpsCheckInOutIntent.putExtra("isCheckIn", false);
                                            gpsCheckInOutIntent.putExtra("projects", projects);
                                            gpsCheckInOutIntent.putExtra("showCheckInOutAnyway", shouldShowCheckInOutAnyway(ShiftAttendanceView.this));
                                            gpsCheckInOutIntent.putExtra("hideClockInAnyway", shouldHideClockInAnyway(ShiftAttendanceView.this));
                                            getContext().startActivity(gpsCheckInOutIntent);

                                        } else {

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
        LocationHelper.getInstance().attach(getContext());
        LocationHelper.getInstance().start();
    }

    static TextView getDateText(ShiftAttendanceView view) {
        return view.dateText;
    }

    static void stopTimerFor(ShiftAttendanceView view) {
        view.stopTimer();
    }

    static void refreshDetails(ShiftAttendanceView view) {
        view.refreshOptionalFields();
    }

    /**
     * Shows location error dialog.
     */
    private void showLocationErrorDialog(Context context, byte[] bytes) {
        // Retry asks for the location again through requestLocationForAttendance. The other button
        // submits the check-out at fixed coordinates; handleCheckOutLocation recognises that exact
        // pair and sends it with a null address. The message line then says a project was picked
        // automatically.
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
                                location.setLatitude(66.5295485);
                                location.setLongitude(25.8390469);

                                submitLocationAttendance(ShiftAttendanceView.this, location, true, bytes);
                                showMessage(ShiftAttendanceView.this, getContext().getString(ResourceIds3.in_text_auto_project));
                            }
                        }).show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Layout used after a kiosk user is picked: the checked-in container and info with the
     * check-in button, and the timer held at 0:00:00 because autoCheck is false.
     */
    private void showCheckedInLayout() {
        checkedInContainer.setVisibility(VISIBLE);
        checkInInfoLayout.setVisibility(GONE);
        checkedInInfoLayout.setVisibility(VISIBLE);
        buttonCheckIn.setVisibility(VISIBLE);
        buttonCheckOut.setVisibility(GONE);
        contentLayout.setVisibility(VISIBLE);
        stateTitleText.setText(ResourceIds3.text_checked_in_state);
        checkedInLabel.setVisibility(INVISIBLE);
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
        view.refreshNormalAttendance();
    }

    static void showMessage(ShiftAttendanceView view, String message) {
        view.showMessage(message);
    }

    /**
     * Handles check in location.
     *
     * @param lastLocation the last location
     */
    private void handleCheckInLocation(Location lastLocation, byte[] bytes, boolean execute) {

        NamedFileLogger.writeLogFile("AttendanceView before final checkin ", "know camera log.txt");

        // The progress dialog switches to the checking-in message, and checkInEnabled false
        // disarms CheckInTimeOutHandler now that a location has arrived.
        showProgress(ResourceIds3.title_checking_in);
        checkInEnabled = false;

        // The project picked earlier is read from the checkInProject shared preferences, falling
        // back to the default project name, and removed at once so it applies to this check-in
        // only. The local checkInProject shadows the field, so the writer call below receives both
        // the saved value and this.checkInProject.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("checkInProject", Context.MODE_PRIVATE);
        String checkInProject = sharedPreferences.getString("project", getContext().getString(ResourceIds3.text_default_project));
        sharedPreferences.edit().remove("project").apply();

        if (cameraEnabled) {
             {
                removeLastEventListener();

                contentLayout.setVisibility(VISIBLE);
                checkedInLabel.setVisibility(INVISIBLE);

              // On success, the returned string is passed to completeAttendance as its safe-entry
              // value, with the saved project as the message.
              AttendanceWriter.checkInOptionalPhoto(getContext(), lastLocation.getLatitude(), lastLocation.getLongitude(), locationAddress, bytes, checkInProject, beacons, beacon, execute, returnedUser, this.checkInProject, null).onSuccess(new Continuation() {
                        @Override
                        public Object then(Task task) {

                            completeAttendanceFor(ShiftAttendanceView.this, checkInProject, execute, (String) task.getResult());
                            return null;

                        }
                    }).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {

                            dismissCheckInDialogFor(ShiftAttendanceView.this);

                            // Only KNSDKException errors with code 750 or 752 change the status
                            // text. Other failures leave the status text as it is.
                            if ((task.isFaulted() || task.isCancelled()) && task.getError() instanceof KNSDKException) {
                                if (((KNSDKException) task.getError()).getErrorCode() == 750) {
                                    showMessage(ShiftAttendanceView.this,
                                            getContext().getString(ResourceIds3.text_check_in_failed) + "\n"
                                                    + getContext().getString(ResourceIds3.text_checked_out_earlier));
                                } else if (((KNSDKException) task.getError()).getErrorCode() == 752) {
                                    showMessage(ShiftAttendanceView.this,
                                            getContext().getString(ResourceIds3.text_check_in_failed) + "\n"
                                                    + getContext().getString(ResourceIds3.text_check_out_for_check_in_time));
                                }

                            }

                            return null;

                        }
                    });
            }
        } else {


            // The same latitude and longitude pair that the "continue without location" option in
            // showPhotoRetryDialog builds is matched exactly here. A match marks the check-in
            // as having no real GPS fix, so the address is cleared before writing rather than sent
            // with the placeholder point.
            if (lastLocation.getLatitude() == 66.5295485 && lastLocation.getLongitude() == 25.8390469){
                locationAddress = null;
                checkInWithLocation(lastLocation, bytes, execute, checkInProject);

            }else if (allowOffline && !NetworkUtils.isOnWifiOrMobile(getContext())) {
                // Reached when offline attendance is allowed and there is neither Wi-Fi nor mobile
                // data; the address becomes a fixed note that it could not be resolved. With a
                // connection, locationAddress is sent unchanged.
                locationAddress = "Couldn't resolve address due to weak internet connection";
                checkInWithLocation(lastLocation, bytes, execute, checkInProject);

            } else {
                checkInWithLocation(lastLocation, bytes, execute, checkInProject);

            }
        }

        NamedFileLogger.writeLogFile("AttendanceView after final checkin ", "know camera log.txt");
    }

    /**
     * Receives the check-out location; checkOutEnabled false disarms CheckOutTimeOutHandler. A
     * null location puts the check-in button back, clears the payload and stops the timer without
     * writing. Camera check-outs go through AttendanceWriter. The rest reset the card to idle
     * first and then write via checkOutAtLocation, with a null address for the fixed no-location
     * coordinates, or the unresolved-address note when offline is allowed and there is no
     * connection.
     */
    private void handleCheckOutLocation(Location lastLocation, boolean execute, byte[] bytes) {
        checkOutEnabled = false;

        if (lastLocation != null) {
            showLoadingDialog(ResourceIds3.title_checking_out);
            if (cameraEnabled) {

                checkedInLayout.setVisibility(View.GONE);
                dateText.setText("");
                contentLayout.setVisibility(VISIBLE);
                checkedInLabel.setVisibility(INVISIBLE);
                clearCachedMap();
                buttonCheckOut.setEnabled(true);
                removeLastEventListener();

                // On success, the timer stops, checkedInUser is cleared, the panels are hidden and
                // the success dialog shown before handleShiftSuccess runs with the returned
                // string.
                AttendanceWriter.checkOutWithLocation(getContext(), lastLocation.getLatitude(), lastLocation.getLongitude(), locationAddress, bytes, departmentName, beacons, beacon, execute, returnedUser, checkInProject, null).onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) {

                        stopTimerFor(ShiftAttendanceView.this);
                        dismissLoadingDialogFor(ShiftAttendanceView.this);
                        setCheckedInUser(ShiftAttendanceView.this, null);

                        getCheckedInLayout(ShiftAttendanceView.this).setVisibility(GONE);
                        getCheckOutContainer(ShiftAttendanceView.this).setVisibility(GONE);
                        checkedInLabelOf(ShiftAttendanceView.this).setText(ResourceIds3.text_checked_out_state);

                        getCheckInButton(ShiftAttendanceView.this).setVisibility(GONE);
                        getCheckOutButton(ShiftAttendanceView.this).setVisibility(GONE);

                        showAttendanceSuccessDialogFor(ShiftAttendanceView.this,
                                getContext().getString(ResourceIds3.title_checked_out),
                                getProjectId(ShiftAttendanceView.this), getSavedNote(ShiftAttendanceView.this), "");


                        getOptionalLayout(ShiftAttendanceView.this).setVisibility(VISIBLE);
                        getTimeText(ShiftAttendanceView.this).setVisibility(GONE);

                        refreshAttendanceLayouts(ShiftAttendanceView.this);

                        onCheckedOut(ShiftAttendanceView.this, execute, (String) task.getResult());

                        return null;

                    }
                }).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {

                        dismissLoadingDialogFor(ShiftAttendanceView.this);
                        if ((task.isFaulted() || task.isCancelled()) && task.getError() instanceof KNSDKException) {
                            if (((KNSDKException) task.getError()).getErrorCode() == 750) {
                                showMessage(ShiftAttendanceView.this,
                                        getContext().getString(ResourceIds3.text_check_out_failed) + "\n"
                                                + getContext().getString(ResourceIds3.text_checked_out_earlier));
                            } else if (((KNSDKException) task.getError()).getErrorCode() == 752) {
                                showMessage(ShiftAttendanceView.this,
                                        getContext().getString(ResourceIds3.text_check_out_failed) + "\n"
                                                + getContext().getString(ResourceIds3.text_check_out_for_check_in_time));
                            }
                        }
                        return null;

                    }
                });

            } else {
                showIdleState();
                dateText.setText("");
                detailText.setText("");
                buttonCheckOut.setEnabled(true);

                if (lastLocation.getLatitude() == 66.5295485 && lastLocation.getLongitude() == 25.8390469){
                    locationAddress = null;
                    checkOutAtLocation(lastLocation, execute, bytes);

                }else if (allowOffline) {
                    if (NetworkUtils.isOnWifiOrMobile(getContext()))
                        checkOutAtLocation(lastLocation, execute, bytes);
                    else {
                        locationAddress = "Couldn't resolve address due to weak internet connection";
                        checkOutAtLocation(lastLocation, execute, bytes);
                    }
                } else {
                    checkOutAtLocation(lastLocation, execute, bytes);
                }

            }
        } else {
            this.buttonCheckIn.setVisibility(View.VISIBLE);
            buttonCheckOut.setVisibility(View.GONE);
            clearCachedMap();
            stopTimer();
        }
    }

    /**
     * beacons is cleared in place, so anything holding the same list sees it empty. beaconList,
     * the latest scan, is left as it is.
     */
    private void clearBeacons() {
        ArrayList beacons = this.beacons;
        if (beacons != null) {
            beacons.clear();
        }
        beacon = null;
    }

    /**
     * Binds the inflated layout to fields. Many assignments are chained, so several fields name
     * one view, and a visibility or text change through one name shows under all of them. The
     * header text, header icon, summary layout and submit button are locals used only for click
     * registration. The method ends in the idle state.
     */
    private void initViews() {
        headerContainer = (RelativeLayout) findViewById(ResourceIds.header_container);
        // bottomLayout and checkedInContainer are one view, and on the next line clockOutPanel and
        // checkedInLayout are one view.
        bottomLayout = checkedInContainer = (RelativeLayout) findViewById(ResourceIds.checked_in_container);
        clockOutPanel = checkedInLayout = (RelativeLayout) findViewById(ResourceIds.checked_in_layout);
        // clockInPanel, emptyStateLayout and footerContainer are one view, so showCheckInPanel's
        // VISIBLE and setNormalAttendanceInitialViewStates' GONE act on the same footer container.
        clockInPanel = emptyStateLayout = footerContainer = (RelativeLayout) findViewById(ResourceIds.footer_container);
        activeLayout = detailsLayout = (LinearLayout) findViewById(ResourceIds.details_layout);
        clockInLayout = checkedInInfoLayout = (LinearLayout) findViewById(ResourceIds.checked_in_info_layout);
        checkOutLayout2 = selectProjectLayout = (LinearLayout) findViewById(ResourceIds.select_project_layout);
        extraLayout = (LinearLayout) findViewById(ResourceIds.extra_layout);
        // timerLayout, listLayout and locationLayout are one view; showIdleState makes it
        // invisible and finishShift removes it.
        timerLayout = listLayout = locationLayout = (LinearLayout) findViewById(ResourceIds.location_layout);
        actionLayout = beaconLayout = (LinearLayout) findViewById(ResourceIds.beacon_layout);
        photoLayout = (LinearLayout) findViewById(ResourceIds.photo_layout);
        // errorLayout, footerLayout, centerLayout and checkInInfoLayout all point at one layout,
        // so hideErrorLayout, hideSpecialField and hideFooterButtons hide the same container.
        errorLayout = footerLayout = centerLayout = checkInInfoLayout = (LinearLayout) findViewById(ResourceIds.check_in_info_layout);
        View headerIcon = (ImageView) findViewById(ResourceIds.header_icon);
        // This local headerText shadows the field. The field is set from shift_title_text below,
        // while the click listener registered further down goes to this local view.
        View headerText = (TextView) findViewById(ResourceIds.header_text);
        checkInButton = buttonCheckIn = (Button) findViewById(ResourceIds.button_check_in);
        checkOutButton = buttonCheckOut = (Button) findViewById(ResourceIds.button_check_out);
        // statusText and dateLabel are the timer text view itself, so showEventDetails' date and
        // finishShift's GONE on statusText act on the timer display.
        statusText = dateLabel = timerText = (TextView) findViewById(ResourceIds.timer_text);
        projectText = dateText = (TextView) findViewById(ResourceIds.date_text);
        // checkedInLabel, dateLabelText and checkedInText are one label.
        checkedInText = dateLabelText = checkedInLabel = (TextView) findViewById(ResourceIds.checked_in_label);
        View summaryLayout = (LinearLayout) findViewById(ResourceIds.summary_layout);
        contentLayout = (LinearLayout) findViewById(ResourceIds.content_layout);
        // projectNameText, selectedProjectText, statusLabel and stateTitleText are one text view,
        // so setDefaultProject, the projects dialog and handleShiftSuccess all write the same
        // text.
        statusLabel = selectedProjectText = projectNameText = stateTitleText = (TextView) findViewById(ResourceIds.state_title_text);
        selectedUserText = checkOutTimeText = stateSubtitleText = (TextView) findViewById(ResourceIds.state_subtitle_text);
        this.headerText = shiftTitleText = (TextView) findViewById(ResourceIds.shift_title_text);
        shiftTimeText = (TextView) findViewById(ResourceIds.shift_time_text);
        hintText = locationText = (TextView) findViewById(ResourceIds.location_text);
        messageText = (TextView) findViewById(ResourceIds.message_text);
        cancelButton = actionButton = (Button) findViewById(ResourceIds.action_button);
        View submitButton = (CardButton) findViewById(ResourceIds.submit_button);
        notesInput = editNote = (EditText) findViewById(ResourceIds.edit_note);
        specialFieldInput = etSpecialField = (ListenerEditText) findViewById(ResourceIds.et_special_field);
        loadingLayout = notesLayout = (LinearLayout) findViewById(ResourceIds.notes_layout);
        clearNotesIcon = cameraIcon = (ImageView) findViewById(ResourceIds.camera_icon);
        clearSpecialFieldIcon = beaconIcon = (ImageView) findViewById(ResourceIds.beacon_icon);
        checkInLayout2 = checkInOptionalLayout = (LinearLayout) findViewById(ResourceIds.check_in_optional_layout);
        breakLayout = checkOutOptionalLayout = (LinearLayout) findViewById(ResourceIds.check_out_optional_layout);
        // The option rows double as other fields: checkInStatusText is the order-number text,
        // hoursText the service-code text and hintLabel the turbo text. Their layouts also serve
        // as extraLayoutE, checkInLayout and checkOutLayout.
        orderNumberText = checkInStatusText = firstOptionText = (TextView) findViewById(ResourceIds.first_option_text);
        serviceCodeText = hoursText = secondOptionText = (TextView) findViewById(ResourceIds.second_option_text);
        turboText = hintLabel = thirdOptionText = (TextView) findViewById(ResourceIds.third_option_text);
        extraLayoutE = orderNumberLayout = firstOptionLayout = (LinearLayout) findViewById(ResourceIds.first_option_layout);
        serviceCodeLayout = checkInLayout = secondOptionLayout = (LinearLayout) findViewById(ResourceIds.second_option_layout);
        turboLayout = checkOutLayout = thirdOptionLayout = (LinearLayout) findViewById(ResourceIds.third_option_layout);
        addressText = firstLabelText = (TextView) findViewById(ResourceIds.first_label_text);
        hoursText2 = totalHoursText = secondLabelText = (TextView) findViewById(ResourceIds.second_label_text);
        durationText = thirdLabelText = (TextView) findViewById(ResourceIds.third_label_text);
        overlayContainer = (RelativeLayout) findViewById(ResourceIds.overlay_container);
        detailText = (TextView) findViewById(ResourceIds.detail_text);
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
        showIdleState();
    }

    static TextView getCheckedInLabel(ShiftAttendanceView view) {
        return view.checkedInLabel;
    }

    static void reloadShiftsFor(ShiftAttendanceView view) {
        view.reinitialize();
    }

    static void toggleCheckInFor(ShiftAttendanceView view, boolean enabled) {
        view.checkInButton.setEnabled(enabled);
    }
    private TextView statusText;
    private TextView infoText;
    private com.google.firebase.database.DatabaseReference databaseRef;
    private boolean multiCheckInEnabled;
    private boolean checkOutPending;
    private Query cacheEventQuery;
    private RelativeLayout rootLayout;
    private RelativeLayout headerLayout;
    private boolean dirty = false;
    private boolean facialCheck = false;

    /**
     * Check-out failure handler: it closes the loading dialog and re-enables check-out for any
     * failure. Errors other than KNSDKException 750 and 752 get no dialog.
     */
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

    /**
     * bluetoothOn true makes setNormalAttendance reset the form to check-in and clear its fields
     * instead of attaching the cache listener.
     */
    private void refreshAfterSync() {
        this.bluetoothOn = true;
        refreshNormalAttendance();
    }

    static TextView getTimeText(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.timerText;
    }

    static void onProjectsLoadedFor(ShiftAttendanceView shiftAttendanceView, Task task, boolean showDialog, TaskCompletionSource tcs) {
        shiftAttendanceView.onProjectsLoaded(task, showDialog, tcs);
    }

    static void dismissCheckInDialogFor(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.dismissCheckInDialog();
    }

    /**
     * Base shift call to check in
     */
    private void checkInWithLocation(Location location, byte[] imageBytes, boolean checkIn, String projCode) {
        // Writes the check-in only when onUserFetched has stored checkedInUser. With
        // multiCheckInEnabled and checkOutPending, the recorder gets the service code, order key
        // and cached notes. With multi check-in alone, the presenter writes and its multiCheckedIn
        // callback completes the check-in. Without multi check-in, checkOutPending records the
        // service-order variant and the plain case records against the shift item with the special
        // field. In the recorder paths, a null result shows the success dialog.
        if (checkedInUser != null) {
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
                                        dismissCheckInDialogFor(ShiftAttendanceView.this);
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
                                    completeAttendanceFor(ShiftAttendanceView.this, projCode, checkIn, storedAttendanceUid);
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
                        String error = task.getResult();
                        if (error == null) {
                            dismissCheckInDialogFor(ShiftAttendanceView.this);
                            showInfoDialogFor(ShiftAttendanceView.this, getContext().getString(R.string.succes_title), getContext().getString(R.string.success_message));
                        } else {
                            // A non-null result is passed to completeAttendance as its safe-entry
                            // value, with projCode as the message.
                            completeAttendanceFor(ShiftAttendanceView.this, projCode, checkIn, error);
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
                    // The raw result is also written to the KNOW_ATTENDANCE.txt log in the
                    // documents folder before it is checked.
                    NamedFileLogger.writeLogToDocuments("ATTENDANCE_CACHE_EVENT: ON CHECKED IN" + task.getResult(), "KNOW_ATTENDANCE.txt", getContext());
                    String error = task.getResult();
                    if (error != null) {
                        completeAttendanceFor(ShiftAttendanceView.this, projCode, checkIn, error);
                        getShiftListItem(ShiftAttendanceView.this).getClockin();
                    } else {
                        dismissCheckInDialogFor(ShiftAttendanceView.this);
                        showInfoDialogFor(ShiftAttendanceView.this, getContext().getString(R.string.succes_title), getContext().getString(R.string.success_message));
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Loads choices for three chained pickers: order numbers, the service codes of the chosen
     * order, and the turbo charger types of the chosen code. Order numbers and codes are read from
     * Firebase under a progress dialog, a 10-second ProjectsTimeOutHandler and a fresh cacheHelper
     * token. Turbo types come from the selected service code in memory. An empty result shows a
     * message instead of the picker.
     */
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
        // Turbo types need a project shown in either the first-option text or the address text;
        // the no-project text in either one stops here.
        if (dataType.equalsIgnoreCase("turbo") && (this.checkInStatusText.getText().toString().equals(getContext().getString(R.string.no_project_selected)) || this.addressText.getText().toString().equals(getContext().getString(R.string.no_project_selected)))) {
            return;
        }
        if (dataType.equalsIgnoreCase("orderNumber")) {
            MsNavFbHelper.getServiceOrders(getContext(), cacheHelper.getToken()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    getTimeOutHandler(ShiftAttendanceView.this).removeCallbacksAndMessages(null);
                    dismissProgressDialogFor(ShiftAttendanceView.this);
                    if (task.isCancelled() || task.isFaulted()) {
                        return null;
                    }
                    ShiftAttendanceView.this.beaconItems = (ArrayList) task.getResult();
                    if (ShiftAttendanceView.this.beaconItems.isEmpty()) {
                        showMessage(ShiftAttendanceView.this, "No service numbers");
                        return null;
                    }
                    setBeaconList(ShiftAttendanceView.this, beaconItems);
                    // The picker gets a copy, so a later reassignment of beaconItems leaves the
                    // list on screen unchanged.
                    ArrayList serviceOrdersArrayList = new ArrayList(ShiftAttendanceView.this.beaconItems);
                    openSelectionList(ShiftAttendanceView.this, serviceOrdersArrayList, dataType);
                    return null;
                }
            });
        } else if (dataType.equalsIgnoreCase("svc")) {
            if (this.serviceOrders == null || this.serviceOrders.getID() == null || this.serviceOrders.getID().isEmpty()) {
                showToast("No SVC codes");
            } else {
                MsNavFbHelper.getServiceCodes(getContext(), this.serviceOrders.getID(), cacheHelper.getToken()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        getTimeOutHandler(ShiftAttendanceView.this).removeCallbacksAndMessages(null);
                        dismissProgressDialogFor(ShiftAttendanceView.this);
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
                openPickerDialog(arrayList, dataType);
            }
        }
    }

    /**
     * lastError holds the attendance-in QR preference. "general" or "strict" send the user to the
     * scanner first, and handleScannedQr calls performCheckIn after a valid scan. Any other value,
     * null included, checks in directly.
     */
    private void applyCheckInPolicy() {
        if (this.lastError == null || !(this.lastError.equals("general") || this.lastError.equals("strict"))) {
            performCheckIn(true);
        } else {
            requestScanPermissions(true);
        }
    }

    static void displayStatusMessage(ShiftAttendanceView shiftAttendanceView, Context context, String message) {
        shiftAttendanceView.showMessage(message);
    }

    static void dismissLoadingDialogFor(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.dismissLoadingDialog();
    }

    /**
     * Validates a scanned attendance QR. The Base64 text must decode to locationId.timestamp.hash.
     * The hash must equal the MD5 hex of locationId-timestamp-secret, using the secret kept in
     * preferences, and the timestamp must fall inside isWithinOneMinute's window. A valid code
     * goes into cachedMap as qrAttendanceObj, its location id into noteDraft, and the attempt
     * proceeds by QR mode. Each failure shows a dialog with a short code.
     */
    private void handleScannedQr(QRScannedEvent qRScannedEvent) throws NoSuchAlgorithmException {
        String resolvedQrString = qRScannedEvent.getScannedQrString();
        String decodedQr = "";
        if (resolvedQrString != null && !resolvedQrString.isEmpty()) {
            LogInstrumentation.d("resolvedQrString", resolvedQrString);
            try {
                // A decoding failure leaves decodedQr empty. Splitting that gives one part, which
                // lands in the WQ branch below.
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
                // With locationId L1, timestamp T and stored secret S, the expected value is
                // md5Hex("L1-T-S"), compared exactly with the third part of the code.
                String expectedHash = HashUtils.Companion.md5Hex(locationId + "-" + timestampString + "-" + secretKey);
                LogInstrumentation.d("resolvedQrString 2", expectedHash);
                LogInstrumentation.d("resolvedQrString 3", receivedHash);
                long qrTimestamp = 0;
                try {
                    // An unparsable timestamp stays 0, which puts the window nowhere near the
                    // current time, so the code is reported as expired (QE).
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
                    // For check-in, "strict" needs the QR location to equal the shift's location
                    // id and shows the ILM dialog otherwise, while "general" accepts any valid
                    // code. Check-out follows attendanceOutQrConfig the same way, with OLM on a
                    // mismatch.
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
                    // Expired codes are also reported to crash reporting with the user id, the
                    // device time and the QR time, both as GMT strings.
                    com.google.firebase.crashlytics.CustomKeysAndValues customKeys = new com.google.firebase.crashlytics.CustomKeysAndValues.Builder().putString("userId", Helper.getUserUid(getContext())).putString("deviceTime", new Date(time).toGMTString()).putString("QRexpiryTime", new Date(qrTimestamp).toGMTString()).build();
                    CrashReporter.CrashReporterCompanion.recordError(customKeys, new Throwable("QR Code Expired"));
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


    /**
     * Starts a check-in (true) or check-out (false) after the policy and QR steps, first arming
     * the matching enabled flag for the timeout handlers. A check-in with add-another on and no
     * checked-in user shows a toast and stops. Without Wi-Fi or mobile data, when offline
     * attendance is off or a facial check is on, a confirmation dialog appears; its positive
     * button re-runs checkInOrCheckOut for the same direction.
     */
    private void performCheckIn(boolean checkIn) {
        if (checkIn) {
            checkInEnabled = true;
            if (this.addAnotherEnabled && this.checkedInUser == null) {
                showToast(getContext().getString(R.string.less_than_minute));
                return;
            }
            // Default hint for the check-in date text when none has been set.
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

    /**
     * Check-out counterpart of applyCheckInPolicy: "general" or "strict" in attendanceOutQrConfig
     * opens the scanner, and anything else checks out directly.
     */
    private void applyCheckOutPolicy() {
        if (this.attendanceOutQrConfig == null || !(this.attendanceOutQrConfig.equals("general") || this.attendanceOutQrConfig.equals("strict"))) {
            performCheckIn(false);
        } else {
            requestScanPermissions(false);
        }
    }

    static TextView checkedInLabelOf(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.checkedInLabel;
    }

    static void showShiftSuccessDialogFor(ShiftAttendanceView shiftAttendanceView, Context context, boolean isCheckIn) {
        shiftAttendanceView.showShiftSuccessDialog(context, isCheckIn);
    }

    /**
     * Checked-in layout from an event: the check-out button, clock-out panel and timer become
     * visible, and the department or "---" is shown. Notes and special field are filled from the
     * event, and the timer restarts from its createdAt.
     */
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
            this.checkedInLabel.setText("---");
        } else {
            this.checkedInLabel.setText(this.departmentName);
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
        // Both the shift's location name and id must be non-empty; otherwise cachedMap is left
        // unchanged.
        if(cachedMap != null && shiftListItem != null && shiftListItem.getLocation() != null && !shiftListItem.getLocation().isEmpty() && shiftListItem.getLocationId() != null && !shiftListItem.getLocationId().isEmpty()){
            cachedMap.put("shiftLocationId", shiftListItem.getLocationId());
            cachedMap.put("shiftLocationName", shiftListItem.getLocation());
        }
    }

    static ServiceOrders serviceOrdersOf(ShiftAttendanceView shiftAttendanceView) {
        return shiftAttendanceView.serviceOrders;
    }

    static void showLocationErrorDialogFor(ShiftAttendanceView shiftAttendanceView, Context context, byte[] bArr) {
        shiftAttendanceView.showLocationErrorDialog(context, bArr);
    }

    static void hideInfo(ShiftAttendanceView shiftAttendanceView) {
        shiftAttendanceView.hideInfoLayout();
    }
    private AlertDialog activeDialog;
    private LinearLayout optionalLayout;
    private boolean autoCheckOutEnabled;
    private LinearLayout timeRowLayout;
    private LinearLayout locationRowLayout;
    private LinearLayout noteRowLayout;
    private Handler uiHandler;
    private TextView timeValueText;
    private TextView locationValueText;
    private TextView noteValueText;
    private RelativeLayout clockInPanel;
    private ArrayList beaconList = new ArrayList<>();
    private boolean beaconOptional = false;
    private long lastEventTime = 0L;
    private boolean eventsLoaded = false;
    private String mlConfig = "";

    /**
     * Copies organisation preferences into fields read throughout the view. timerRunning gets
     * verify-in-location, pendingCheckOut verify-out-location, checkInSuccessful strict check-in
     * and autoCheckOutEnabled strict check-out. bluetoothWasOff gets hide-clock-in-anyway,
     * isOffline the kiosk flag and busy the developer-options check. lastError and
     * attendanceOutQrConfig get the QR settings, and allowOffline the fetch-device-time flag.
     */
    private void applyPreferences(Preferences prefs) {

        beaconEnabled = prefs.getIsBeaconEnabled();
        beaconClockOutEnabled = prefs.getIsBeaconClockOutEnabled();
        attendanceMode = prefs.getSelfieConfig();
        hideTimeAddress = prefs.getIsHideTimeAddress();
        allowOffline = prefs.getIsFetchDeviceTime();
        beaconName = prefs.getTimeSpecialFieldPlaceholder();
        busy = prefs.getIsDevOptCheckReq();
        beaconOptional = prefs.getIsBeaconOptional();
        eventsLoaded = prefs.getIsSafeEntry();
        mlConfig = prefs.getMLConfig();
        timerRunning = prefs.getIsVerifyUserInLocation();
        pendingCheckOut = prefs.getIsVerifyUserOutLocation();
        checkInSuccessful = prefs.getStrictCheckIn();
        autoCheckOutEnabled = prefs.getStrictCheckOut();
        bluetoothWasOff = prefs.getHideClockInAnyway();
        facialCheck = prefs.getIsFacialCheck();
        isOffline = prefs.getIsKiosk();
        disableGps =  prefs.getDisableGPS();
        lastError = prefs.getAttendanceInQRConfig();
        attendanceOutQrConfig =  prefs.getAttendanceOutQRConfig();

        // Any beacon or location verification needs GPS, whatever the GPS setting says
        if ((prefs.getIsBeaconEnabled() ||
                prefs.getIsBeaconClockOutEnabled() ||
                prefs.getIsBeaconOptional() ||
                prefs.getIsBeaconLive() ||
                prefs.getIsVerifyUserInLocation() ||
                prefs.getIsVerifyUserOutLocation())) {
            disableGps = false;
        }


        this.preferences = prefs;


        // The camera, add-another, camera-open and service-order flags start false on every
        // preferences load, whatever the preferences hold.
        addAnotherEnabled = false;
        cameraEnabled = false;
        cameraOpen = false;
        checkOutPending = false;
    }


    private void disableUserInput() {
        specialFieldInput.setAlpha(0.4f);
        specialFieldInput.setEnabled(false);
        beaconIcon.setVisibility(INVISIBLE);
    }

    private void setKioskUser(User user) {
        cancelled = true;
        clearNotes();
        clearSpecialField();
        currentUser = user;
        String displayName = currentUser.getFirstName() + " " + currentUser.getLastName();
        hintLabel.setText(displayName);

        removeLastEventListener();
        if (user != null) {
            setKioskLastAttendanceEvent(user);
        }

        updateSpecialField();
        enableSpecialField();
        showCheckedInLayout();

        updateBeaconStatus();
    }

    private void onUserListLoaded(Task task) {
        List serverUsers = (List) task.getResult();
        if (!geofenceList.isEmpty()) {
            geofenceList.clear();
        }
    }

    private void startShiftWithBeacon(ShiftListItem item, ArrayList beaconList, KBeacon selectedBeacon){
        this.beaconList = beaconList;
        this.beacon = selectedBeacon;
        // setShiftItem, the view updates and the check-out run only after initializeView's task
        // completes, so they work on the initialized layout.
        initView().continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                setShiftItem(ShiftAttendanceView.this, item);
                clearSelectedUser(ShiftAttendanceView.this);
                updateViews(ShiftAttendanceView.this);
                runCheckOutPolicy(ShiftAttendanceView.this);
                return null;
            }
        });
    }

    private void showErrorDialog(String message){
        try {
            if (!getActivity().isFinishing()) {
                // Using androidx alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(LayoutResources.errorDialog, null);
                TextView messageText = view.findViewById(ResourceIds.messageText);
                messageText.setText(message);
                TextView okBtn = view.findViewById(ResourceIds.okButton);
                builder.setView(view);
                AlertDialog disabledAlert = builder.create();
                if (disabledAlert != null && disabledAlert.getWindow() != null) {
                    disabledAlert.setCancelable(false);
                    disabledAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    disabledAlert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disabledAlert.dismiss();
                            refreshStatus(ShiftAttendanceView.this);

                        }
                    });
                    disabledAlert.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStartShiftConfirmDialog(ShiftListItem item, ArrayList beaconList, KBeacon selectedBeacon, String message) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(LayoutResources.confirmDialog, null);
                TextView messageText = view.findViewById(ResourceIds.confirmMessageText);
                messageText.setText(message);
                TextView cancelBtn = view.findViewById(ResourceIds.cancelButton);
                TextView confirmBtn = view.findViewById(ResourceIds.confirmButton);
                builder.setView(view);
                AlertDialog confirmAlert = builder.create();
                if (confirmAlert != null && confirmAlert.getWindow() != null) {
                    confirmAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    confirmAlert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    confirmBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startShiftWithBeacon(item, beaconList, selectedBeacon);
                            confirmAlert.dismiss();
                        }
                    });
                    cancelBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmAlert.dismiss();
                        }
                    });
                    confirmAlert.show();
                }
            }
        } catch (Exception e) {
        }
    }

    private void updateSpecialFieldState(boolean isResponse) {
        if (!isResponse) {
            dateLabel.setText("");
            detailText.setText("");
            dateLabelText.setText(StringResources.dateLabelDefault);
            checkInDateText = null;
        }
        stopTimer();
    }

    private void launchSafeEntryScanner(String eventId) {
        Intent intent = new Intent(getContext(), BarCodeActivity.class);
        intent.putExtra("pageTitle", "Please scan the Safe Entry QR");
        intent.putExtra("launchURL", true);
        intent.putExtra("eventId", eventId);
        getContext().startActivity(intent);
    }

    private void showCheckInFields() {
        contentLayout.setVisibility(VISIBLE);
        checkedInLabel.setVisibility(INVISIBLE);
        timeRowLayout.setVisibility(VISIBLE);
        locationRowLayout.setVisibility(VISIBLE);
        noteRowLayout.setVisibility(VISIBLE);
        timeValueText.setVisibility(INVISIBLE);
        locationValueText.setVisibility(INVISIBLE);
        noteValueText.setVisibility(INVISIBLE);
        checkInButton.setVisibility(VISIBLE);
        checkOutButton.setVisibility(GONE);
        clockOutPanel.setVisibility(GONE);
        bottomLayout.setVisibility(GONE);
        checkedInLayout.setVisibility(GONE);
        actionLayout.setVisibility(INVISIBLE);
    }

    // Runs the delayed check for the given key after delayMillis, showing a progress dialog meanwhile
    private void scheduleDelayedCheck(String key, long delayMillis) {
        uiHandler = new Handler();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                DelayedTaskHook.instance.onRun();
                dismissProgressDialog();
                runDelayedCheck(key);
            }
        };
        uiHandler.postDelayed(pendingRunnable, delayMillis);
        showProgressDialog(getContext().getString(StringResources.waitMessage));
    }

    // The wait is over but the work may still be running: the key (the please-wait text) stays
    // on the view's message line.
    private void runDelayedCheck(String key) {
        showMessage(key);
    }

    private void hideKeyboard() {
        try {
            Config.dismissKeyboard(getActivity());
        } catch (Exception e) {
        }
    }

    // Listens for the latest cached attendance entry whose queryEvent matches queryValue
    private void listenToAttendanceCache(String queryValue, User user) {
        Query cacheRef = Helper.clientOrgRef(getContext())
                .child(user.getOrganization())
                .child("attendanceCacheData")
                .child(cacheKey);
        cacheRef.keepSynced(true);
        attendanceQuery = cacheRef.orderByChild("queryEvent").equalTo(queryValue).limitToLast(1);
        attendanceQuery.addValueEventListener(checkInListener);
    }

    private void onUserFetched(Task task) {
        checkedInUser = (User) task.getResult();

        if (preferences != null && preferences.getIsKiosk()) {
            setKioskUserDetailinExtraMap(checkedInUser);
        }
        if (checkOutPending) {
            detailsLayout.setVisibility(VISIBLE);
            listLayout.setVisibility(GONE);
        }
        if (addAnotherEnabled) {
            clearAttendanceCache(checkedInUser);
        }

        if (cameraEnabled) {
            removeKioskEventListener();
            setKioskAttendance(task);
        } else {
            setNormalAttendance((User) task.getResult());
        }

        if (lastError == null || lastError.equalsIgnoreCase("") || lastError.equalsIgnoreCase("none")) {
            if(attendanceOutQrConfig == null || attendanceOutQrConfig.equalsIgnoreCase("") || attendanceOutQrConfig.equalsIgnoreCase("none")){
                return;
            }
        }

        if(OrgConfigCache.getConfigLocations(this.getContext())!= null){
            ShiftAttendanceView o = this;
            OrgConfigCache.getConfigLocations(this.getContext()).continueWith(task1 -> {
                return o.saveOrgLocations(task1);
            });
        }

    }

    private void showInfoDialog(String title ,String message){
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(LayoutResources.infoDialog, null);

                TextView messageText = view.findViewById(ResourceIds.messageText);
                TextView titleText = view.findViewById(ResourceIds.titleText);
                titleText.setText(title);
                messageText.setText(message);

                TextView okBtn = view.findViewById(ResourceIds.closeButton);

                builder.setView(view);

                AlertDialog alExit = builder.create();

                if (alExit != null && alExit.getWindow() != null) {
                    alExit.setCancelable(false);
                    alExit.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alExit.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alExit.dismiss();

                        }
                    });

                    alExit.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog(String message) {
        try {
            if (!getActivity().isFinishing()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }

                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
        }

    }

    private void showQrScanResultDialog(String title, String message,String name, QRScannedEvent event){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        title,
                        message + "\nCode:" + name,
                        true,
                        getContext().getString(StringResources.okLabel),
                        getContext().getString(StringResources.cancelLabel),
                        false,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onCancelClicked() {
                                if (event.isCheckIn()) {
                                    setLoading(ShiftAttendanceView.this, true);
                                } else {
                                    setLoading(ShiftAttendanceView.this, false);
                                }
                            }

                            @Override
                            public void onOkClicked() {

                            }
                        }
                );
            }
        });
    }

    private void updateAddAnotherVisibility(boolean b) {
        if (addAnotherEnabled && b) {
            showAddAnother();
        } else {
            hideAddAnother();
        }
    }

    private void showAttendanceSuccessDialog( String title, String message, String fname ,String  lName) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(LayoutResources.attendanceSuccessDialog, null);



                TextView messageHeading = view.findViewById(ResourceIds.messageText);
                TextView messageText = view.findViewById(ResourceIds.departmentText);
                TextView messageText2 = view.findViewById(ResourceIds.subDepartmentText);
                TextView timeText = view.findViewById(ResourceIds.timeText);
                TextView dateTextView = view.findViewById(ResourceIds.dateText);
                TextView messageSubtitle = view.findViewById(ResourceIds.subtitleText);
                if (fname != null && !fname.isEmpty()) {
                    messageText.setVisibility(VISIBLE);
                    messageText.setText(fname);
                    if (lName != null && !lName.isEmpty()) {
                        messageText2.setVisibility(VISIBLE);
                        messageText2.setText(lName);
                    } else {
                        messageText2.setVisibility(GONE);
                    }
                } else {
                    if (fname != null && fname.isEmpty()) {
                        messageText.setVisibility(VISIBLE);
                        messageText.setText("Department -  None");
                        messageText2.setVisibility(GONE);
                    } else {
                        messageText.setVisibility(GONE);
                    }

                }

                messageHeading.setText(title);
                messageSubtitle.setText(message);
                String colonTime = android.text.format.DateFormat.format("hh:mm aaa", new Date(Calendar.getInstance().getTimeInMillis())).toString();
                colonTime = colonTime.replace("am", "AM");
                colonTime = colonTime.replace("pm", "PM");

                String dateTime = android.text.format.DateFormat.format("MMM dd", new Date(Calendar.getInstance().getTimeInMillis())).toString();

                timeText.setText(colonTime);
                dateTextView.setText(dateTime);


                TextView okBtn = view.findViewById(ResourceIds.okButton);

                builder.setView(view);

                AlertDialog alExit = builder.create();

                if (alExit != null && alExit.getWindow() != null) {
                    alExit.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alExit.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alExit.dismiss();

                        }
                    });

                    alExit.show();
                }
            }
        } catch (Exception e) {
        }
    }

    private void showCheckInPanel() {
        clockInPanel.setVisibility(VISIBLE);
        clockOutPanel.setVisibility(INVISIBLE);
        bottomLayout.setVisibility(INVISIBLE);
        checkedInLayout.setVisibility(GONE);
        actionLayout.setVisibility(INVISIBLE);
        checkInButton.setVisibility(VISIBLE);
        checkOutButton.setVisibility(GONE);
        contentLayout.setVisibility(VISIBLE);
        checkedInLabel.setVisibility(INVISIBLE);
        if (checkOutPending) {
            timeRowLayout.setVisibility(VISIBLE);
            locationRowLayout.setVisibility(VISIBLE);
            noteRowLayout.setVisibility(VISIBLE);
            timeValueText.setVisibility(INVISIBLE);
            locationValueText.setVisibility(INVISIBLE);
            noteValueText.setVisibility(INVISIBLE);
        }
    }

    private void showDialogWithCallback(String title, String message, boolean isPendingCheckout) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(LayoutResources.messageDialog, null);
                TextView messageText = view.findViewById(ResourceIds.headingText);
                TextView messageHeading = view.findViewById(ResourceIds.messageText);
                messageText.setText(title);
                messageHeading.setText(message);


                TextView okBtn = view.findViewById(ResourceIds.okButton);

                builder.setView(view);

                AlertDialog alExit = builder.create();


                if (alExit != null && alExit.getWindow() != null) {
                    alExit.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alExit.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alExit.dismiss();
                            if (isPendingCheckout) {
                                refreshStatus(ShiftAttendanceView.this);
                            }

                        }
                    });

                    alExit.show();
                }
            }
        } catch (Exception e) {
        }
    }

    private ServiceOrders selectedServiceOrder;
    private ServiceCode selectedServiceCode;
    private TextView projectDetailText;
    private LinearLayout infoLayout;
    private String checkInTimeString;
    private ImageView clearNotesIcon;
    private ImageView clearSpecialFieldIcon;
    private Project selectedProject;
    private LinearLayout projectLayout;
    private Button cancelButton;
    private LinearLayout orderNumberLayout;
    private ViewHelper viewHelper;
    private TextView projectText;
    private LinearLayout serviceCodeLayout;
    private TextView checkedInText;
    private LinearLayout turboLayout;
    private String shiftKey;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    private String checkOutMessage;
    private CheckInTimeOutHandler checkInTimeOutHandler;
    private LinearLayout extraFieldsLayout;
    private boolean serviceOrderMode;
    private String selectedProjectName;
    private TextView orderDetailsTitle;
    private TextView orderNumberText;
    private TextView serviceCodeText;
    private TextView turboText;
    private boolean messagesEnabled = false;
    private boolean permissionRequested = false;
    private boolean projectSelected = false;
    private boolean checkedIn = false;
    private boolean bluetoothRequired = false;
    private boolean beaconRequired = false;
    private boolean attendanceRecorded = false;
    private long lastScanTime = 0L;
    private boolean scanning = false;
    private String chargerCode = "";
    private boolean gpsRequired = false;
    private boolean geofenceEnabled = false;
    private boolean suppressLocationDialog = false;
    private boolean safeEntryEnabled = false;
    private String selectedProjectTitle = "";
    private boolean projectsLoaded = false;
    private boolean shiftsLoaded = false;

    private void cancelTimeout() {
        Handler timeoutHandler = this.timeoutHandler;
        if (timeoutHandler != null) {
            Runnable timeoutRunnable = this.timeoutRunnable;
            if (timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
        }
        if (alertDialog != null) alertDialog.dismiss();
    }

    static LinearLayout getLocationLayout(ShiftAttendanceView view) {
        return view.locationLayout;
    }

    static void showPickerDialog(ShiftAttendanceView view, ArrayList list, String type) {
        view.openPickerDialog(list, type);
    }

    static void runCheckOutPolicy(ShiftAttendanceView view) {
        view.applyCheckOutPolicy();
    }

    private void completeAttendance(String message, boolean checkIn, String safeEntryValue) {
        ShiftSuccessEvent event = new ShiftSuccessEvent();
        event.setShiftListItem(shiftListItem);
        EventBus.getDefault().post(event);
        clearNotes();
        clearSpecialField();
        if (safeEntryEnabled) {
            launchSafeEntryScanner(safeEntryValue);
        }
        if (checkedIn) {
            // Was checked in, so this completes a check-out
            showAttendanceSuccessDialog(getContext().getString(ResourceIds3.checked_out_title), message, checkInTimeString, getContext().getString(ResourceIds3.checked_out_message));
            selectedUser = null;
            selectedProjectName = null;
            shiftTimeText.setText(ResourceIds3.default_shift_time);
            projectNameText.setText(ResourceIds3.select_project);
            checkedInLayout.setVisibility(View.GONE);
            this.checkInButton.setVisibility(View.GONE);
            checkOutButton.setVisibility(View.GONE);
            beaconLayout.setVisibility(View.GONE);
            projectNameText.setText(ResourceIds3.select_project);
            projectSelected = false;
            selectProjectLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            hideMapView();
        } else {
            // INVISIBLE keeps the check-in area's layout height while the
            // checked-in layout is shown.
            checkInLayout.setVisibility(View.INVISIBLE);
            if (serviceOrderMode) {
                orderNumberLayout.setVisibility(View.INVISIBLE);
                serviceCodeLayout.setVisibility(View.INVISIBLE);
                turboLayout.setVisibility(View.INVISIBLE);
                orderNumberText.setVisibility(View.VISIBLE);
                serviceCodeText.setVisibility(View.VISIBLE);
                this.orderDetailsTitle.setVisibility(View.VISIBLE);
                orderNumberText.setText(selectedServiceOrder.getKey());
                serviceCodeText.setText(selectedServiceCode.getServiceCode());
                turboText.setText(chargerCode);
            }
            checkedInText.setVisibility(View.VISIBLE);
            checkedInText.setText(message);
            checkedInLayout.setVisibility(View.VISIBLE);
            this.checkInButton.setEnabled(true);
            this.checkInButton.setVisibility(View.GONE);
            checkOutButton.setVisibility(View.VISIBLE);
        }
        clearBeacons();
        if (safeEntryEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkIn) {
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        if (!ShiftAttendanceView.isCheckedIn(view)) {
                            ShiftAttendanceView.showHelpVideoDialogFor(view, view.getContext(), "checked in");
                            return;
                        }
                        ShiftAttendanceView.showShiftSuccessDialogFor(view, view.getContext(), true);
                        return;
                    }
                    ShiftAttendanceView view = ShiftAttendanceView.this;
                    ShiftAttendanceView.showShiftSuccessDialogFor(view, view.getContext(), true);
                }
            }, 2000L);
        } else if (checkIn) {
            if (!attendanceRecorded) {
                showHelpVideoDialog(getContext(), "checked in");
            } else {
                showShiftSuccessDialog(getContext(), true);
            }
        } else {
            showShiftSuccessDialog(getContext(), true);
        }
        dismissCheckInDialog();
    }

    private void showMessageDialog(String message) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.dialog_message, null);
                ((TextView) view.findViewById(ResourceIds.tv_message)).setText(message);
                View okView = (TextView) view.findViewById(ResourceIds.tv_ok);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                if (dialog != null && dialog.getWindow() != null) {
                    // A transparent background lets the inflated layout draw its own shape.
                    // FEATURE_NO_TITLE must be requested before
                    // show(), because the window rejects feature requests once content is set.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    okView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {}
    }

    static KBeacon getSelectedBeacon(ShiftAttendanceView view) {
        return view.selectedBeacon;
    }

    static User getCurrentUser(ShiftAttendanceView view) {
        return view.currentUser;
    }

    static void applyProjectData(ShiftAttendanceView view, HashMap map, String locationId) {
        view.parseProject(map, locationId);
    }

    private void finishShift() {
        dismissLoadingDialog();
        showAttendanceSuccessDialog(getContext().getString(ResourceIds3.shift_ended_title), checkOutMessage, checkInTimeString, "");
        clearNotes();
        clearSpecialField();
        locationLayout.setVisibility(View.GONE);
        projectText.setText("");
        checkInLayout.setVisibility(View.VISIBLE);
        checkedInText.setVisibility(View.INVISIBLE);
        checkOutButton.setEnabled(true);
        clearCachedMap();
        stopTimer();
        selectedUser = null;
        checkedInLayout.setVisibility(View.GONE);
        beaconLayout.setVisibility(View.GONE);
        shiftTimeText.setText(ResourceIds3.default_shift_time);
        checkInButton.setVisibility(View.GONE);
        checkOutButton.setVisibility(View.GONE);
        selectProjectLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        notesLayout.setVisibility(View.GONE);
        extraFieldsLayout.setVisibility(View.GONE);
        hideMapView();
        projectNameText.setText(ResourceIds3.select_project);
        selectedProjectName = null;
        projectSelected = false;
        clearBeacons();
    }

    private void showPermissionDialog(String message, boolean locationPermission, boolean cancelable) {
        if ((!suppressLocationDialog || !locationPermission) && !getActivity().isFinishing()) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(cancelable).setLocationPermission(locationPermission).build().showPermissionAlertDialog(getContext(), message);
        }
    }

    private void showBluetoothDialog(boolean enableRequest) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.dialog_bluetooth, null);
                TextView messageView = (TextView) view.findViewById(ResourceIds.tv_message);
                if (enableRequest) {
                    messageView.setText(getContext().getString(ResourceIds3.enable_bluetooth_message));
                } else {
                    messageView.setText(getContext().getString(ResourceIds3.bluetooth_off_message));
                }
                TextView cancelView = (TextView) view.findViewById(ResourceIds.tv_cancel);
                View turnOnView = (TextView) view.findViewById(ResourceIds.tv_turn_on);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                if (dialog != null && dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    turnOnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            dialog.dismiss();
                            ShiftAttendanceView attendanceView = ShiftAttendanceView.this;
                            if (ShiftAttendanceView.getBluetoothAdapter(attendanceView) != null) {
                                attendanceView.turnOnBluetooth();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {}
    }

    private void turnOnBluetooth() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.S && !PermissionDialogHelper.checkBluetoothPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setBluetoothPermission(true).build()
                    .showPermissionAlertDialog(getContext(),
                    getContext().getString(ResourceIds3.bluetooth_permission_message));
            return;
        }
        // Newer Android versions no longer allow apps to turn Bluetooth on directly
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            getContext().startActivity(new Intent().setAction("android.settings.BLUETOOTH_SETTINGS"));
            return;
        }
        getBluetoothAdapter(this).enable();
    }

    static EditText getNotesInput(ShiftAttendanceView view) {
        return view.notesInput;
    }

    static boolean isGeofenceEnabled(ShiftAttendanceView view) {
        return view.geofenceEnabled;
    }

    static void handleVerificationResult(ShiftAttendanceView view, HashMap map, byte[] bs, boolean checkIn) {
        view.onVerificationResult(map, bs, checkIn);
    }

    private void resetProjectSelection() {
        projectText.setText("");
        projectDetailText.setText("");
        projectNameText.setText(ResourceIds3.select_project);
        resetSummaryTexts();
        selectedProjectName = null;
        stopTimer();
    }

    private void openPickerDialog(ArrayList list, String type) {
        try {
            if (list != null && !getActivity().isFinishing()) {
                SelectionListDialog pickerDialog = new SelectionListDialog();
                pickerDialog.setClearSelectionEnabled(true);
                pickerDialog.setItems(list);
                pickerDialog.setSelectionListener(new SelectionListDialog.OnSelectionListener() {
                    @Override
                    public void onClearSelectionClicked() {
                        ShiftAttendanceView.clearFieldsFor(ShiftAttendanceView.this, type);
                    }

                    @Override
                    public void onItemSelected(Object o) {
                        if (type.equalsIgnoreCase("orderNumber")) {
                            ServiceOrders orders = ShiftAttendanceView.serviceOrdersOf(ShiftAttendanceView.this);
                            if (orders != null && !orders.getKey().equals(((ServiceOrders) o).getKey())) {
                                ShiftAttendanceView.clearFieldsFor(ShiftAttendanceView.this, "svc");
                            }
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            ServiceOrders selectedOrders = (ServiceOrders) o;
                            ShiftAttendanceView.setServiceOrder(view, selectedOrders);
                            ShiftAttendanceView.orderNumberTextOf(view).setText(selectedOrders.getKey());
                            return;
                        }
                        if (type.equalsIgnoreCase("svc")) {
                            ServiceCode code = ShiftAttendanceView.selectedServiceCodeOf(ShiftAttendanceView.this);
                            if (code != null && !code.getServiceCode().equals(((ServiceCode) o).getServiceCode())) {
                                ShiftAttendanceView.clearFieldsFor(ShiftAttendanceView.this, "turbo");
                            }
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            ServiceCode selectedCode = (ServiceCode) o;
                            ShiftAttendanceView.setServiceCode(view, selectedCode);
                            ShiftAttendanceView.getServiceCodeText(view).setText(selectedCode.getServiceCode());
                            ShiftAttendanceView attendanceView = ShiftAttendanceView.this;
                            if (ShiftAttendanceView.isCheckingOut(attendanceView) && ShiftAttendanceView.getCurrentUser(attendanceView) != null) {
                                ShiftAttendanceView.queryAttendanceCacheFor(attendanceView,
                                        ShiftAttendanceView.selectedServiceCodeOf(ShiftAttendanceView.this).getServiceCode()
                                        + ShiftAttendanceView.serviceOrdersOf(ShiftAttendanceView.this).getKey(),
                                        ShiftAttendanceView.getCurrentUser(ShiftAttendanceView.this));
                                return;
                            }
                        } else if (type.equalsIgnoreCase("turbo")) {
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            ShiftAttendanceView.setChargerCode(view, (String) o);
                            ShiftAttendanceView.getTurboText(view).setText(o.toString());
                        }
                    }
                });
                pickerDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ProjectsListDialog");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupInputListeners() {
        notesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence.toString().isEmpty()) {
                    ShiftAttendanceView.getClearNotesIcon(ShiftAttendanceView.this).setVisibility(View.GONE);
                    return;
                }
                ShiftAttendanceView.getClearNotesIcon(ShiftAttendanceView.this).setVisibility(View.VISIBLE);
            }
        });
        specialFieldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence.toString().isEmpty()) {
                    ShiftAttendanceView.getClearSpecialFieldIcon(ShiftAttendanceView.this).setVisibility(View.GONE);
                    return;
                }
                ShiftAttendanceView.getClearSpecialFieldIcon(ShiftAttendanceView.this).setVisibility(View.VISIBLE);
            }
        });
        specialFieldInput.setKeyImeChangeListener(new ListenerEditText.KeyImeChangeListener() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                // Back key pressed while the keyboard is open
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    ShiftAttendanceView view = ShiftAttendanceView.this;
                    if (!ShiftAttendanceView.isCheckOutPending(view) && ShiftAttendanceView.isCheckingOut(view)
                            && ShiftAttendanceView.getCurrentUser(view) != null) {
                        ShiftAttendanceView.queryAttendanceCacheFor(view,
                                ShiftAttendanceView.getProjectLabel(ShiftAttendanceView.this)
                                + ShiftAttendanceView.getOrderKey(ShiftAttendanceView.this),
                                ShiftAttendanceView.getCurrentUser(ShiftAttendanceView.this));
                    }
                }
            }
        });
        specialFieldInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ShiftAttendanceView.clearSelectedUser(ShiftAttendanceView.this);
                    ShiftAttendanceView attendanceView = ShiftAttendanceView.this;
                    if (!ShiftAttendanceView.isCheckOutPending(attendanceView) && ShiftAttendanceView.isCheckingOut(attendanceView)
                            && ShiftAttendanceView.getCurrentUser(attendanceView) != null) {
                        ShiftAttendanceView.queryAttendanceCacheFor(attendanceView,
                                ShiftAttendanceView.getProjectLabel(ShiftAttendanceView.this)
                                + ShiftAttendanceView.getOrderKey(ShiftAttendanceView.this),
                                ShiftAttendanceView.getCurrentUser(ShiftAttendanceView.this));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    static ListenerEditText getSpecialFieldInput(ShiftAttendanceView view) {
        return view.specialFieldInput;
    }

    static LinearLayout getBeaconLayout(ShiftAttendanceView view) {
        return view.beaconLayout;
    }

    static void onShiftSuccess(ShiftAttendanceView view, boolean checkedIn, String message) {
        view.handleShiftSuccess(checkedIn, message);
    }

    private void updateDefaultProject() {
        if (checkedIn) {
            selectedProjectName = getContext().getString(ResourceIds3.default_project);
            projectNameText.setText(getContext().getString(ResourceIds3.default_project));
            return;
        }
        projectNameText.setText(ResourceIds3.select_project);
        selectedProjectName = null;
    }

    private void parseProject(HashMap map, String locationId) {
        if (map.get("gps") != null) {
            // Gson yields LinkedTreeMap; convert it to a HashMap
            if (map.get("gps") instanceof LinkedTreeMap) {
                LinkedTreeMap gpsTreeMap = (LinkedTreeMap) map.get("gps");
                HashMap gpsMap = new HashMap<>();
                for (Map.Entry entry : (Set<Map.Entry>) gpsTreeMap.entrySet()) {
                    gpsMap.put((String) entry.getKey(), entry.getValue());
                }
                map.put("gps", gpsMap);
            }
            if (selectedProject == null) {
                selectedProject = new Project();
            }
            selectedProject.setActive(true);
            if (map.get("name") != null) {
                selectedProjectTitle = (String) map.get("name");
            }
            selectedProject.setLocationId(locationId);
            if (map.get("locationId") != null && map.get("locationId") instanceof String) {
                selectedProject.setLocId((String) map.get("locationId"));
            }
            if (map.get("hasGeoFence") != null && map.get("hasGeoFence") instanceof Boolean) {
                selectedProject.setHasGeoFence((Boolean) map.get("hasGeoFence"));
            }
            if (map.get("name") != null && map.get("name") instanceof String) {
                selectedProject.setName((String) map.get("name"));
            }
            if (map.get("hasGeoFence") != null && map.get("hasGeoFence") instanceof Boolean) {
                selectedProject.setHasGeoFence((Boolean) map.get("hasGeoFence"));
            }
            if (map.get("distance") != null && map.get("distance") instanceof Double) {
                selectedProject.setDistanceInMeters((Double) map.get("distance"));
            }
            if (map.get("distanceBtwCurrentAndGeoLoc") != null
                    && map.get("distanceBtwCurrentAndGeoLoc") instanceof Double) {
                selectedProject.setDistanceBtwCurrentAndGeoLoc((Double) map.get("distanceBtwCurrentAndGeoLoc"));
            }
            selectedProject.setGps((HashMap) map.get("gps"));
        }
    }

    private void checkAutoAttendance() {
        if (!LocationManagerCompat.isLocationEnabled((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))) {
            AttendanceRepository.getLastAttendanceEvent(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null && !((AttendanceEvent) task.getResult()).getEvent().equals("checkOut")
                            && ((AttendanceEvent) task.getResult()).isAutoAttendance()) {
                        AttendanceRepository.autoCheckOut(ShiftAttendanceView.this.getContext(), ((AttendanceEvent) task.getResult()).getKey(),
                                ((AttendanceEvent) task.getResult()).getProject());
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        ShiftAttendanceView.displayStatusMessage(view, view.getContext(), ((AttendanceEvent) task.getResult()).getProject());
                    }
                    return null;
                }
            });
            return;
        }
        // Check again in 10 seconds
        Date date = new Date(System.currentTimeMillis() + 10000L);
        AlarmScheduler.schedule(getContext(), 1, date, "com.renrirel.knownuggetssdk.intent.NETWORK_PROVIDER_ENABLED", 0);
    }

    static ImageView getClearNotesIcon(ShiftAttendanceView view) {
        return view.clearNotesIcon;
    }

    static List getBeaconList(ShiftAttendanceView view) {
        return view.beaconList;
    }

    static void beginCheckIn(ShiftAttendanceView view, byte[] bs) {
        view.startCheckIn(bs);
    }

    private void reinitialize() {
        // Reloads the view through the same path used at first setup.
        initView();
    }

    private void onVerificationResult(HashMap map, byte[] bs, boolean checkIn) {
        if (map != null) {
            boolean status = map.containsKey("status") && map.get("status") instanceof Boolean
                    ? ((Boolean) map.get("status")).booleanValue() : false;
            if (map.containsKey("message") && map.get("message") instanceof String) {
                String message = (String) map.get("message");
            }
            if (map.containsKey("userId") && map.get("userId") instanceof String) {
                String userId = (String) map.get("userId");
            }
            long code = map.containsKey("code") && map.get("code") instanceof Long ? ((Long) map.get("code")).longValue()
                    : 0L;
            if (status) {
                if (checkIn) {
                    callCheckIn(bs);
                    return;
                }
                callCheckOut(bs);
                return;
            }
            showCheckInErrorDialog(bs, checkIn, code);
        }
    }

    private void showMessage(String message) {
        if ((!checkedIn || projectSelected) && messagesEnabled) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        }
    }

    static ImageView getClearSpecialFieldIcon(ShiftAttendanceView view) {
        return view.clearSpecialFieldIcon;
    }

    static boolean isBeaconEnabled(ShiftAttendanceView view) {
        return view.beaconEnabled;
    }
    private String savedNote;
    private String pendingNote;
    private BroadcastReceiver locationReceiver;
    private Button historyButton;
    private TextView statusLabel;
    private Runnable uiRunnable;
    private TextView timeText;
    private boolean shiftStarted;
    private CheckOutTimeOutHandler checkOutTimeOutHandler;
    private CancellationTokenSource projectsCancellation;
    private boolean showShiftTimes;
    private TextView checkInTimeText;
    private TextView extraInfoText;
    private boolean kioskMode = false;
    private boolean checkInStarted = false;
    private long lastProjectsLoadTime = 0L;
    private long lastProjectListTime = 0L;
    private String pendingMessage = "";
    private HashMap<String, Object> kioskProperties = new HashMap<>();
    private boolean cacheChecked = false;

    static void retryPhotoDialog(ShiftAttendanceView shiftAttendanceView, byte[] byteArray, Context context, boolean checkInClick){
        shiftAttendanceView.showPhotoRetryDialog(byteArray, context, checkInClick);
    }

    private void loadProjects(){
        // show loading dialog
        showProgressDialog();
        if(projectsTimeOutHandler != null){
            projectsTimeOutHandler.removeCallbacksAndMessages(null);
            projectsTimeOutHandler = null;
        }
        projectsTimeOutHandler = new ProjectsTimeOutHandler(this);
        projectsTimeOutHandler.sendMessageDelayed(new Message(), 10000);
        if(projectsCancellation != null){
            projectsCancellation = null;
        }
        projectsCancellation = new CancellationTokenSource();
        Helper.getProjectNames(getContext(),projectsCancellation.getToken()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                ShiftAttendanceView.this.projectsTimeOutHandler.removeCallbacksAndMessages(null);
                dismissProgressDialogFor(ShiftAttendanceView.this);
                if(task.isCancelled() || task.isFaulted()){
                    return null;
                }
                handleProjectsResult(ShiftAttendanceView.this,task);
                return null;
            }
        });
    }

    private void showProjectsDialog(List projectList) {

        try {
            if (projectList == null || getActivity().isFinishing()) {
                return;
            }

            final SelectionListDialog dialog = new SelectionListDialog();
            dialog.setCancelable(true);
            dialog.setItems(projectList);
            dialog.setSelectionListener(new SelectionListDialog.OnSelectionListener() {
                @Override
                public void onItemSelected(Object selected) { Project project = (Project) selected;
                    setCheckInProject(ShiftAttendanceView.this,project.getName());
                    getProjectNameText(ShiftAttendanceView.this).setText(getCheckInProject(ShiftAttendanceView.this));
                    // Disable clock out on project select
                    setProjectSelected(ShiftAttendanceView.this,true);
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

            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ProjectsListDialog");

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
        shiftAttendanceView.showIdleState();
    }

    private void loadProjectsThrottled(){
        if((System.currentTimeMillis() - lastProjectsLoadTime) >= 2000){
            //load projects list
            loadProjects();
            lastProjectsLoadTime = System.currentTimeMillis();
        }
    }

    private void checkInOrCheckOut(boolean checkInClick) {
        LogInstrumentation.d("CheckIn","CheckInOrCheckOut: " + checkInClick);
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

        if(beaconEnabled && bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && checkInClick){
            showBluetoothEnableDialog(checkInClick);
            return;
        }
        if(beaconClockOutEnabled && bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && !checkInClick){
            showBluetoothEnableDialog(checkInClick);
            return;
        }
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

        checkPermissionsAndProceed(checkInClick);
    }

    private void showDeveloperOptionsDialog() {
        try {
            if (getActivity().isFinishing()) {
                return;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle(R.string.developer_options_title);
            alertDialogBuilder.setMessage(R.string.developer_options_message);
            alertDialogBuilder.setPositiveButton(getContext().getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    getContext().startActivity(intent);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialogBuilder.show();
        } catch (Exception e) {
        }
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }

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

    private String getCheckInProjectName() {
        String placeholder = getContext().getString(R.string.no_project_selected);
        if(checkInProject != null){
            placeholder = checkInProject;
        }
        return placeholder;
    }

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

    private String getSelectedProjectName() {
        String name = PrefsStore.getStringPref(getContext(), "checkInProject", "project", getContext().getString(R.string.no_project_selected));
        return name;
    }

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
        shiftAttendanceView.resetSummaryTexts();
    }

    private void showProjectSelection() {
        attendanceStarted = true;
        if (!projectsLoaded && !NetworkUtils.isNetworkConnected(getContext())) {
            showToast(getContext().getString(R.string.no_internet_connection));
        }

        if (!pendingList.isEmpty()) {
            showProjectsDialog(pendingList);
        } else {
            showToast(getContext().getString(R.string.no_projects_found));
        }
    }

    private void handleShiftSuccess(boolean checkOutClick, String result) {
        ShiftSuccessEvent shiftSuccessEvent = new ShiftSuccessEvent();
        shiftSuccessEvent.setShiftListItem(null);
        org.greenrobot.eventbus.EventBus.getDefault().post(shiftSuccessEvent);
        clearNotes();
        clearSpecialField();
        if(safeEntryEnabled){
            launchSafeEntryScanner(result);
        }
        statusLabel.setText(R.string.check_out_status);
        if(showShiftTimes){
            checkInTimeText.setText(R.string.empty_time);
            checkOutTimeText.setText(R.string.empty_time);
            totalHoursText.setText(R.string.empty_time);
        }
        checkInProject = null;
        clearBeacons();
        if (safeEntryEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(checkOutClick){
                        if(!isOfflineAllowed(ShiftAttendanceView.this)){
                            showHelpVideoDialogFor(ShiftAttendanceView.this,getContext(),"checked out");
                        }else {
                            showShiftSuccessDialogFor(ShiftAttendanceView.this,getContext(),false);
                        }
                    }else{
                        showShiftSuccessDialogFor(ShiftAttendanceView.this,getContext(),false);
                    }

                }
            }, 2000);
        } else {
            if(checkOutClick){
                if(!allowOffline){
                    showHelpVideoDialog(getContext(),"checked out");
                }else {
                    showShiftSuccessDialog(getContext(),false);
                }
            }else{
                showShiftSuccessDialog(getContext(),false);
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

    private void reloadProjectList() {
        if((System.currentTimeMillis() - lastProjectListTime) >= 1500){
            if (pendingList.isEmpty()) {
                showProjectSelection();
            } else {
                showProjectsDialog(pendingList);
            }
            lastProjectListTime = System.currentTimeMillis();
        }
    }

    private void startCheckIn(final byte[] byteArray) {
        NamedFileLogger.writeLogFile("AttendanceView before callCheckIn","know camera log.txt");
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

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIn(true, 0, byteArray);
                NamedFileLogger.writeLogFile("AttendanceView before callCheckIn","know camera log.txt");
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

    static void showHelpVideoDialogFor(ShiftAttendanceView shiftAttendanceView,Context context, String message){
        shiftAttendanceView.showHelpVideoDialog(context,message);
    }

    private void openAttendanceHistory() {
        if (attendanceListener != null) {
            //in kiosk mode the history is opened for the selected user, otherwise for the device user.
            if(kioskMode){
                if(currentUser != null){
                    attendanceListener.onViewHistoryClicked(currentUser, hideTimeAddress, addAnotherEnabled, beaconName);
                }else{ showMessageDialog(getContext().getString(R.string.user_not_found));}
            }else{
                User user = DataUtils.getUser(getContext());
                if (user != null) {
                    attendanceListener.onViewHistoryClicked(user, hideTimeAddress, addAnotherEnabled, beaconName);
                    return;
                }
            }
        }
    }

    private void showPhotoRetryDialog(byte[] byteArray, Context context, boolean checkInClick) {
        try {
            if (getActivity().isFinishing()) {
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(R.string.location_retry_title)
                    .setMessage(R.string.location_retry_message)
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
                            if (checkInClick) submitAttendanceAtLocation(ShiftAttendanceView.this,location,byteArray,true);
                            else submitLocationAttendance(ShiftAttendanceView.this,location,true,byteArray);
                            showMessage(ShiftAttendanceView.this,getContext().getString(R.string.custom_location_used));
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    private void requestScanPermissions(boolean checkInClick) {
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
        getActivity().startActivityForResult(intent, checkInClick ? 701 : 702);
    }

    static long getLastCheckTime(ShiftAttendanceView shiftAttendanceView){
        return shiftAttendanceView.checkInTime2;
    }


    static void setSelectedProject(ShiftAttendanceView shiftAttendanceView, Project selectedProject){
        shiftAttendanceView.selectedProject = selectedProject;
    }

    static void handleAttendanceEvent(ShiftAttendanceView shiftAttendanceView, AttendanceEvent event){
        shiftAttendanceView.showAttendanceEvent(event);
    }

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

    private void submitAttendance(final byte[] byteArray, final boolean checkInClick){
        scheduleDelayedCheck(getContext().getString(R.string.please_wait),20000);
        String userKey;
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
        AttendanceRecorder.uploadFacialImage(getContext(), byteArray, checkedInUser, new AttendanceView.FacialRecognitionImageUploadCallback() {
            @Override
            public void onImageUploaded(String publicUrl) {
                submitAttendanceWithImage(ShiftAttendanceView.this,userKey,checkInClick,publicUrl,byteArray);
            }
            @Override
            public void onImageUploadFailed() {
                scheduleDelayedCheck(getContext().getString(R.string.please_wait),100);
                retryPhotoDialog(ShiftAttendanceView.this,byteArray,getContext(),checkInClick);
            }
        });
    }

    private void showNotesLayout() {
        notesLayout.setVisibility(View.VISIBLE);
    }
    private boolean checkedOutFlag;
    private boolean customFieldsEnabled;
    private TextView hoursText2;
    private Query cacheRef;
    private Query attendanceCacheQuery;
    private RelativeLayout statusPanel;
    private boolean isGeofenceChecked = false;
    private boolean checkInInProgress2 = false;

    static Handler getUiHandler(ShiftAttendanceView view) {
        return view.uiHandler2;
    }

    static void setRetryFlag(ShiftAttendanceView view, boolean retryPending) {
        view.retryPending = retryPending;
    }

    static void processMessage(ShiftAttendanceView view, String message) {
        view.showMessage(message);
    }

    private void removeLastEventListener() {
        Query query = this.cacheRef;
        if (query != null) {
            query.removeEventListener(historyListener);
        }
    }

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

    static String beaconNameOf(ShiftAttendanceView view) {
        return view.beaconName;
    }

    static void setEventKey(ShiftAttendanceView view, String eventKey) {
        view.eventKey = eventKey;
    }

    static void setBeaconList(ShiftAttendanceView view, ArrayList beaconList) {
        view.scannedBeaconList(beaconList);
    }

    private void cancelLastEventTimeout() {

        Handler handler = checkOutHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    private boolean isWithinOneMinute(long currentTime, long messageTime) {
        Date currentTimeDate = new Date(currentTime - 60000L);
        Date lower = DateTimeUtils.roundDown(currentTimeDate, 60000.0);

        Date upperTimeDate = new Date(currentTime + 60000L);
        Date upper = DateTimeUtils.roundUp(upperTimeDate, 60000.0);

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

    static void checkOutWithLocationFor(ShiftAttendanceView view, byte[] photoData) {
        view.checkOutWithLocation(photoData);
    }

    private void removeKioskEventListener() {
        Query query = this.attendanceQuery;
        if (query != null) {
            query.removeEventListener(eventListener);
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

    static String eventKeyOf(ShiftAttendanceView view) {
        return view.eventKey;
    }

    static void setDepartmentName(ShiftAttendanceView view, String departmentName) {
        view.departmentName = departmentName;
    }

    static void refreshAttendance(ShiftAttendanceView view) {
        view.showIdleState();
    }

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

    static void clearCachedMapFor(ShiftAttendanceView view) {
        view.clearCachedMap();
    }

    private void removeAttendanceListener() {
        Query query = this.attendanceCacheQuery;
        if (query != null) {
            query.removeEventListener(checkInListener);
        }
    }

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

    static void handleCheckInErrorFor(ShiftAttendanceView view, Task projectsTask) {
        view.handleCheckInError(projectsTask);
    }

    private void removeQueryListener() {
        Query query = this.cacheEventQuery;
        if (query != null) {
            query.removeEventListener(childListener);
        }
    }

    private void processGeofencedProjects(Task projectsTask) {

        boolean empty = ((List) projectsTask.getResult()).isEmpty();
        int i = 0;
        if (empty) {
            autoCheckOutPending = false;
        } else {
            List allProjects = new ArrayList<>();
            for (; i < ((List) projectsTask.getResult()).size(); i++) {
                if (((List) projectsTask.getResult()).get(i) != null) {
                    allProjects.add((GeofencedProject) ((List) projectsTask.getResult()).get(i));
                }
            }
            boolean noProjects = allProjects.isEmpty();
            autoCheckOutPending = !noProjects;

            if (!noProjects) {
                clearCachedMap();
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
                builder.setMessage(getContext().getString(ResourceIds3.dialog_message_first) + "\n"
                        + getContext().getString(ResourceIds3.dialog_message_second));
                builder.setPositiveButton(ResourceIds3.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                builder.setNegativeButton(ResourceIds3.watch_video, new DialogInterface.OnClickListener() {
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
                builder.show();
            }
        } catch (Exception ignored) {
        }
    }

    static boolean addAnotherEnabledOf(ShiftAttendanceView view) {
        return view.addAnotherEnabled;
    }

    static void setCheckOutAttempts(ShiftAttendanceView view, int attemptCount) {
        view.attemptCount = attemptCount;
    }

    static void setHintText(ShiftAttendanceView view, String message) {
        view.hintText.setText(message);
    }

    private void resetSummaryTexts() {
        projectNameText.setText(getContext().getString(ResourceIds3.default_value));
        hoursText2.setText(getContext().getString(ResourceIds3.default_value));
        durationText.setText(getContext().getString(ResourceIds3.default_value));
    }

    private void checkOutAtLocation(Location location, final boolean checkIn, byte[] photo) {
        prepareCheckOut();
        if (checkedInUser != null) {
            if (multiCheckInEnabled) {
                if (customFieldsEnabled) {
                    showLoadingDialog(ResourceIds3.checking_out);
                    AttendanceRecorder.recordShiftClockOut(getContext(), eventKey, location.getLatitude(),
                            location.getLongitude(), locationAddress, photo,
                            addressText.getText().toString().trim(), beacons, beacon, checkIn, attendanceMode,
                            allowOffline, notesInput.getText().toString().trim(),
                            checkInStatusText.getText().toString(), checkOutTimeText.getText().toString().trim(),
                            cameraEnabled, null, attendanceEvent, project, cachedMap, false, null)
                            .continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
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
                } else if (getPresenter() != null) {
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
                    attendanceQuery.addValueEventListener(eventListener);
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
                showLoadingDialog(ResourceIds3.checking_out);
                AttendanceRecorder.recordShiftClockOut(getContext(), eventKey, location.getLatitude(),
                        location.getLongitude(), locationAddress, photo, projectValue, beacons, beacon, checkIn,
                        attendanceMode, allowOffline, notesInput.getText().toString().trim(), specialField, extraField,
                        cameraEnabled, shiftListItem, attendanceEvent, project, cachedMap, checkInInProgress2,
                        pendingShift).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        NamedFileLogger.writeLog("ATTENDANCE_CACHE_EVENT: ON CHECKED OUT" + (String) task.getResult(),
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
        AttendanceRecorder.shiftClockInListener = new AttendanceRecorder.ShiftClockInCallback() {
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
                onShiftCheckedIn(view, "general", true, eventKeyOf(view));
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

    private void setAttendanceCacheEventListenerQuery(User user) {
        (attendanceQuery =
                Helper.clientOrgRef(getContext())
                        .child(user.getOrganization())
                        .child("attendanceCacheData")
                        .child(cacheKey)
                        .orderByChild("createdAt")
                        .limitToLast(1)).keepSynced(true);
        attendanceQuery.removeEventListener(eventListener);
        attendanceQuery.addValueEventListener(eventListener);
    }

    private void setAttendanceEventListenerQuery(User user) {
        (attendanceQuery =
                Helper.clientOrgRef(getContext())
                        .child(user.getOrganization())
                        .child("attendanceCacheData")
                        .child(cacheKey)
                        .orderByChild("createdAt")
                        .limitToLast(1)).keepSynced(true);
        attendanceQuery.removeEventListener(eventListener);
        attendanceQuery.addValueEventListener(eventListener);
    }

    private void setDepartment(String departmentName) {
        if (departmentName.isEmpty()) {
            dateText.setText("---");
            return;
        }
        dateText.setText(departmentName);
    }

    private void setKioskAttendance(Task task) {
        checkInProject = ((User) task.getResult()).getDepartment();
        checkInHandler.postDelayed(showSuccessRunnable, 10000L);
    }

    private void setKioskAttendanceLastEventData(AttendanceEvent evt) {
        long timestamp = Long.parseLong(String.valueOf(evt.getCreatedAt()));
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

    private void setKioskLastAttendanceEvent(User user) {
        uiHandler2.removeCallbacks(timerRunnable);
        cacheRef =
                Helper.clientOrgRef(getContext())
                        .child(user.getOrganization())
                        .child("attendanceEvents")
                        .child(currentUser.getKey())
                        .orderByChild("createdAt")
                        .limitToLast(1);
        cacheRef.keepSynced(true);
        showEventLayout();

        checkOutHandler.postDelayed(loadDataRunnable, 10000L);

        cacheRef.addValueEventListener(historyListener);
    }
    private DatabaseReference assignedProjectsRef;
    private LinearLayout checkInDetailsLayout;
    private LinearLayout checkInLayout2;
    private String currentUserKey;
    private LinearLayout extraLayoutE;
    private TextView selectedProjectText;
    private TextView selectedUserText;
    private boolean checkingOut;
    private LinearLayout errorLayout;
    private Query cacheQuery;
    private Handler timerHandler = new Handler();
    private String serviceOrderId = "";
    private String turboChargerCode = "";
    ArrayList cachedUsersArray = new ArrayList<>();
    private boolean checkedOutSessionStarted = false;
    private HashMap extraMap = new HashMap<>();
    private HashMap propertiesMap = new HashMap<>();
    private boolean pendingAction = false;
    private boolean photoCaptured = false;

    private void setKioskUserDetailinExtraMap(User user) {
        HashMap map = extraMap;
        if (map != null) {
            map.put("isKiosk", Boolean.TRUE);
            extraMap.put("kioskUser", user);
            extraMap.put("kiosk", getKioskPropertyMap());
        }
    }

    private void setNormalAttendance(User user) {
        hideLoadingLayouts();
        setNormalAttendanceInitialViewStates(user);
        updateSpecialField();
        enableSpecialField();
        if (bluetoothOn) {
            hideAddAnother();
            showCheckInPanel();
            resetAttendanceFlags(this);
            clearNotes();
            clearSpecialField();
            resetSummaryTexts();
            clearFields("orderNumber");
        } else {
            setNormalAttendanceEventListener(user);
        }
    }

    private void setNormalAttendanceCheckInTime(AttendanceEvent event) {
        if (active) {
            checkInTime2 = Calendar.getInstance().getTimeInMillis();
            active = false;
        } else {
            checkInTime2 = event.getCreatedAt();
        }
    }

    private void setNormalAttendanceEventListener(User user) {
        if (addAnotherEnabled) {
            setAttendanceCacheEventListenerQuery(user);
        }
    }

    private void setNormalAttendanceInitialViewStates(User user) {
        emptyStateLayout.setVisibility(View.GONE);
        centerLayout.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.INVISIBLE);
        clockOutPanel.setVisibility(View.GONE);
        breakLayout.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        checkOutLayout2.setVisibility(View.VISIBLE);
    }

    private void setNormalAttendanceViewStatesAfterCheckedIn(AttendanceEvent event) {
        contentLayout.setVisibility(View.INVISIBLE);
        checkedInLabel.setVisibility(View.VISIBLE);
        hoursText2.setVisibility(View.VISIBLE);
        projectNameText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        checkOutButton.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        checkInLayout2.setVisibility(View.INVISIBLE);
        beaconLayout.setVisibility(View.INVISIBLE);
        extraLayoutE.setVisibility(View.INVISIBLE);
        hoursText2.setText(event.getSpecialField());
        projectNameText.setText(event.getProject());
        durationText.setText(event.getTurboCharger());

        if (event.getNotes().isEmpty()) {
            clockOutPanel.setVisibility(View.GONE);
            notesLayout.setVisibility(View.INVISIBLE);
        } else {
            clockOutPanel.setVisibility(View.GONE);
            notesLayout.setVisibility(View.GONE);
        }
    }

    private void setNotesInNotesInputField(AttendanceEvent event) {
        if (event.getNotes() != null && !event.getNotes().isEmpty()) {
            notesInput.setText(event.getNotes());
        } else {
            notesInput.setText("");
        }
    }

    private void setSpecialFieldInputField(AttendanceEvent event) {
        if (event.getSpecialField() != null && !event.getSpecialField().isEmpty()) {
            specialFieldInput.setText(event.getSpecialField());
        } else {
            specialFieldInput.setText("");
        }
    }

    private void setTurboAttendanceCheckIn(AttendanceEvent event) {
        if (checkOutPending) {
            durationText.setText(event.getTurboCharger());
        }
    }

    static boolean isCheckingOut(ShiftAttendanceView view) {
        return view.checkingOut;
    }

    static void setPhotoCaptured(ShiftAttendanceView view, boolean photoCaptured) {
        view.photoCaptured = photoCaptured;
    }

    static void setLoading(ShiftAttendanceView view, boolean loading) {
        view.loadingLayout.setVisibility(loading ? VISIBLE : GONE);
    }

    private void stopTimer() {
        autoCheck = false;
        timerText.setText("0:00:00");
        Handler timerHandler = this.timerHandler;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    private void setCheckInViewStates(AttendanceEvent event) {
        contentLayout.setVisibility(View.VISIBLE);
        checkedInLabel.setVisibility(View.INVISIBLE);
        checkInButton.setVisibility(View.VISIBLE);
        checkOutButton.setVisibility(View.GONE);
        clockOutPanel.setVisibility(View.VISIBLE);
        notesLayout.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        timerText.setText("0:00:00");
        checkInDetailsLayout.setVisibility(View.VISIBLE);
        showNotesLayout();
        setDepartment(event.getDepartment());
        setDefaultProject();
        checkInStatusText.setText(ResourceIds3.checkInLabel);
        autoCheck = false;
    }

    private void hideInfoLayout() {
        infoLayout.setVisibility(View.GONE);
    }

    static ArrayList getBeacons(ShiftAttendanceView view) {
        return view.beacons;
    }

    static void setPhotoBytes(ShiftAttendanceView view, byte[] photo) {
        view.pendingImageBytes = photo;
    }

    static void onUserListLoaded(ShiftAttendanceView view, Task task) {
        view.onUserListLoaded(task);
    }

    private void refreshNormalAttendance() {
        setNormalAttendance(checkedInUser);
    }

    private void clearAttendanceCache(User user) {
        Helper.clientOrgRef(getContext()).child(user.getOrganization()).child("attendanceCacheData").child(cacheKey).keepSynced(true);
    }

    private void updateBeaconStatus() {
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            resetBeaconViews();
            return;
        }
        if (selectedBeacon == null) {
            showMessage(getContext().getString(ResourceIds3.noBeaconSelected));
            return;
        }
        showMessage(getContext().getString(ResourceIds3.beaconSelected) + " " + selectedBeacon.getName());
    }

    static boolean isBleScanning(ShiftAttendanceView view) {
        return view.bleScanning;
    }

    static void setCheckInProject(ShiftAttendanceView view, String checkInProject) {
        view.checkInProject = checkInProject;
    }

    static void refreshState(ShiftAttendanceView view) {
        view.showActiveState();
    }

    private void resetUserSelection() {
        cancelled = false;
        resetBeaconViews();
        clearBeacons();
        selectedUserText.setText(ResourceIds3.selectUserHint);
        currentUser = null;
        refreshUsers();
    }

    // Resets the chosen value of the given field and of every field that depends on it.
    private void clearFields(String type) {
        if (type.equalsIgnoreCase("orderNumber")) {
            orderNumberText.setText(getContext().getString(ResourceIds3.selectPlaceholder));
            serviceCodeText.setText(getContext().getString(ResourceIds3.selectPlaceholder));
            turboText.setText(getContext().getString(ResourceIds3.selectPlaceholder));
            serviceOrders = null;
            serviceCode = null;
            turboChargerCode = null;
            return;
        }
        if (type.equalsIgnoreCase("svc")) {
            serviceCodeText.setText(getContext().getString(ResourceIds3.selectPlaceholder));
            turboText.setText(getContext().getString(ResourceIds3.selectPlaceholder));
            serviceCode = null;
            turboChargerCode = null;
            return;
        }
        if (type.equalsIgnoreCase("turbo")) {
            turboText.setText(getContext().getString(ResourceIds3.selectPlaceholder));
            turboChargerCode = null;
        }
    }

    private void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    static KBeacon getBeacon(ShiftAttendanceView view) {
        return view.beacon;
    }

    static void setTurboChargerCode(ShiftAttendanceView view, String turboChargerCode) {
        view.turboChargerCode = turboChargerCode;
    }

    static void processLocation(ShiftAttendanceView view, Task task) {
        view.processGeofencedProjects(task);
    }

    private Task initView() {
        bolts.TaskCompletionSource completionSource = new bolts.TaskCompletionSource();
        if (Helper.isAuthenticated(getContext()) && LayoutInflater.from(getContext()) != null) {
            if (getChildCount() == 0) LayoutInflater.from(getContext()).inflate(ResourceIds2.shiftAttendanceLayout, this, true);
            presenter = new AttendancePresenter(this);
            presenter.getSpecialField(getContext());
            initViews();
            setupInputListeners();
            showIdleState();
            KnowNuggetsSDK.getInstance().getAppInstance(getContext());
            // Preferences, then projects, then the user are loaded one after another.
            PreferencesMirror.getPreferences(getContext()).continueWithTask(new Continuation() {
                @Override
                public Task then(Task task) {
                    if (!task.isCancelled() && !task.isFaulted()) {
                        if (task.getResult() != null) {
                            ShiftAttendanceView.applyPreferencesToView(ShiftAttendanceView.this, (Preferences) task.getResult());
                            return ProjectRepository.getAssignedProjects(ShiftAttendanceView.this.getContext());
                        }
                        return null;
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            }).continueWithTask(new Continuation() {
                @Override
                public Task then(Task task) {
                    if (!task.isCancelled() && !task.isFaulted()) {
                        ArrayList list = (ArrayList) task.getResult();
                        return ProjectRepository.getGeofencedProjects(ShiftAttendanceView.this.getContext(), list);
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            }).continueWithTask(new Continuation() {
                @Override
                public Task then(Task task) {
                    if (!task.isCancelled() && !task.isFaulted()) {
                        ShiftAttendanceView.handleProjectsResult(ShiftAttendanceView.this, task);
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        return Helper.getUser(ShiftAttendanceView.getCacheKey(view), view.getContext());
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            }).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (!task.isCancelled() && !task.isFaulted()) {
                        ShiftAttendanceView.handleResult(ShiftAttendanceView.this, task);
                        if (!completionSource.getTask().isCompleted()) {
                            completionSource.setResult(null);
                        }
                        return null;
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            });
            AttendanceViewListener attendanceListener = this.attendanceListener;
            if (attendanceListener != null) {
                apiKey = attendanceListener.getApiKey();
            }
        }
        return completionSource.getTask();
    }

    private void showConfirmDialog(String type, String content, boolean isTimeOut) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View promoView = LayoutInflater.from(getContext()).inflate(ResourceIds2.confirmDialogLayout, null);
                TextView titleText = (TextView) promoView.findViewById(ResourceIds.dialogTitle);
                TextView messageText = (TextView) promoView.findViewById(ResourceIds.dialogMessage);
                titleText.setText(type);
                messageText.setText(content);
                final View positiveButton = (TextView) promoView.findViewById(ResourceIds.dialogPositiveButton);
                final View negativeButton = (TextView) promoView.findViewById(ResourceIds.dialogNegativeButton);
                builder.setView(promoView);
                final AlertDialog alertDialog = builder.create();
                if (alertDialog != null && alertDialog.getWindow() != null) {
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    positiveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isTimeOut) {
                                ShiftAttendanceView.onTimeOutConfirmed(ShiftAttendanceView.this);
                            } else {
                                ShiftAttendanceView.onConfirmed(ShiftAttendanceView.this);
                            }
                            alertDialog.dismiss();
                        }
                    });
                    negativeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void showErrorDialog() {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View promoView = LayoutInflater.from(getContext()).inflate(ResourceIds2.confirmDialogLayout, null);
                ((TextView) promoView.findViewById(ResourceIds.dialogTitle)).setText(ResourceIds3.errorTitle);
                ((TextView) promoView.findViewById(ResourceIds.dialogMessage)).setText(ResourceIds3.errorMessage);
                ((TextView) promoView.findViewById(ResourceIds.dialogPositiveButton)).setVisibility(View.GONE);
                final TextView negativeButton = (TextView) promoView.findViewById(ResourceIds.dialogNegativeButton);
                negativeButton.setText(ResourceIds3.ok);
                builder.setView(promoView);
                final AlertDialog alertDialog = builder.create();

                if (alertDialog != null && alertDialog.getWindow() != null) {
                    alertDialog.setCancelable(false);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                    negativeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            ShiftAttendanceView.clearSelectedUser(ShiftAttendanceView.this);
                        }
                    });
                    alertDialog.show();
                }
            }
        } catch (Exception ex) {
        }
    }

    static void setServiceOrders(ShiftAttendanceView view, ServiceOrders serviceOrder) {
        view.serviceOrders = serviceOrder;
    }

    static void setHeaderVisible(ShiftAttendanceView view, boolean visible) {
        view.headerContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    private void saveCheckInProject() {
        PrefsStore.putStringPref(getContext(), "checkInProject", "project", checkInProject);
    }

    // Newest service orders first.
    private void sortServiceOrders(ArrayList list) {
        Collections.sort(list, new Comparator<ServiceOrders>() {
            @Override
            public int compare(ServiceOrders first, ServiceOrders second) {
                if (first.getCreatedAt() < second.getCreatedAt()) {
                    return 1;
                }
                if (first.getCreatedAt() > second.getCreatedAt()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    private void hideLoadingLayouts() {
        hideErrorLayout();
        showIdleState();
    }

    static BluetoothAdapter getBluetoothAdapter(ShiftAttendanceView view) {
        return view.bluetoothAdapter;
    }

    static void setServiceCode(ShiftAttendanceView view, ServiceCode serviceCode) {
        view.selectedServiceCode = view.serviceCode = serviceCode;
    }

    static void showCheckInLayout(ShiftAttendanceView view) {
        view.showCheckInPanel();
    }

    private void setDefaultProject() {
        checkInProject = getContext().getString(ResourceIds3.defaultProject);
        selectedProjectText.setText(getContext().getString(ResourceIds3.defaultProject));
    }

    private void showUsersListDialog(List list) {
        try {
            if (list != null && !getActivity().isFinishing()) {
                SelectionListDialog usersListDialog = new SelectionListDialog();
                usersListDialog.setClearSelectionEnabled(true);
                usersListDialog.setItems(list);
                usersListDialog.setSelectionListener(new SelectionListDialog.OnSelectionListener() {
                    @Override
                    public void onClearSelectionClicked() {
                        ShiftAttendanceView.clearSelectedUser(ShiftAttendanceView.this);
                    }

                    @Override
                    public void onItemSelected(Object selected) { User user = (User) selected;
                        if (!NetworkUtils.isNetworkConnected(ShiftAttendanceView.this.getContext())) {
                            ShiftAttendanceView.showNoNetworkMessage(ShiftAttendanceView.this);
                            return;
                        }
                        ShiftAttendanceView.applyUser(ShiftAttendanceView.this, user);
                    }
                });
                usersListDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "UsersListDialog");
            }
        } catch (Exception ex) {
        }
    }

    private void showProgressDialog() {
        try {
            if (!getActivity().isFinishing()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }
                progressDialog.setMessage(getContext().getString(ResourceIds3.loadingMessage));
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    static ProjectsTimeOutHandler getTimeOutHandler(ShiftAttendanceView view) {
        return view.timeOutHandler;
    }

    static void setShiftListItem(ShiftAttendanceView view, ShiftListItem shiftItem) {
        view.shiftListItem = shiftItem;
    }

    static void resetCheckInForm(ShiftAttendanceView view) {
        view.showIdleState();
    }

    private void listenAssignedProjects() {
        String organization = DataUtils.getOrganization(getContext());
        assignedProjectsRef = Helper.clientOrgRef(getContext()).child(organization).child("users").child(cacheKey).child("assignedProjects");
        assignedProjectsRef.keepSynced(true);
        assignedProjectsRef.addValueEventListener(valueListener);
    }

    private void checkPermissionsAndProceed(boolean isCheckIn) {
        boolean checkLocationPermission = PermissionDialogHelper.checkLocationPermission(getContext());
        boolean checkCameraPermission = PermissionDialogHelper.checkCameraPermission(getContext());
        if (disableGps) {
            checkLocationPermission = true;
        }
        if (!checkLocationPermission && !checkCameraPermission) {
            if (isCheckIn) {
                showPermissionDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), false, false);
                return;
            }
            showPermissionDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), false, false);
            return;
        }
        if (!checkLocationPermission) {
            if (isCheckIn) {
                showPermissionDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), true, false);
                return;
            }
            showPermissionDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), true, false);
            return;
        }
        if (!checkCameraPermission) {
            if (isCheckIn) {
                showPermissionDialog(getContext().getString(ResourceIds3.checkInPermissionMessage), false, true);
                return;
            }
            showPermissionDialog(getContext().getString(ResourceIds3.checkOutPermissionMessage), false, true);
            return;
        }
        LogInstrumentation.d("checkInOrrrr", "" + checkInProject);
        if (isCheckIn) {
            AttendanceViewListener attendanceListener = this.attendanceListener;
            if (attendanceListener != null) {
                attendanceListener.onCheckInClicked(getContext(), true, this);
            }
        } else {
            AttendanceViewListener attendanceListener = this.attendanceListener;
            if (attendanceListener != null) {
                attendanceListener.onCheckOutClicked(getContext(), true, this);
            }
        }
    }

    private void showKioskView() {
        hideErrorLayout();
        showCheckInFields();
    }

    public void attach() {
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            LogInstrumentation.d("ShiftAttendanceView", "event Registered " + this);
        }
    }
    private ShiftSuccessMessageListener shiftSuccessMessageListener;
    private User user;
    private DatabaseReference databaseReference;
    private ImageView imageView;
    private boolean viewReady;
    private TextView titleText;
    private TextView subtitleText;
    private LinearLayout bodyLayout;
    private ShiftListItem selectedShift;
    private BackgroundTask asyncTask;
    private String lastError2 = "";


    public void campedONBeacon(KBeacon beacon) {
        selectedBeacon = beacon;
        showMessage(getContext().getString(R.string.known_android_sdk_let_there_be_lock) + " " + beacon.getName());
        LogHelper.logDebug("AttendanceView", "Camped beacon name : " + beacon.getName());
    }

    @Override
    public void campedOffBeacon(KBeacon beacon) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            showMessage(getContext().getString(R.string.known_android_sdk_opps));
        }
        LogHelper.logDebug("AttendanceView", "Exited beacon name : " + beacon.getName());
    }

    @Override
    public void checkedInMulti() {

    }

    @Override
    public void checkedOutMulti() {

    }

    public void waitAndDoCheckInCheckOut() {
        if (bluetoothAdapter != null && beaconEnabled && bluetoothAdapter.isEnabled()) {
            if (checkInButton != null && checkOutButton != null) {

                checkInButton.setAlpha(0.4f);
                checkOutButton.setAlpha(0.4f);
                checkInButton.setEnabled(false);
                checkOutButton.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getCheckInButton(ShiftAttendanceView.this).setAlpha(1.0f);
                        getCheckOutButton(ShiftAttendanceView.this).setAlpha(1.0f);
                        getCheckInButton(ShiftAttendanceView.this).setEnabled(true);
                        getCheckOutButton(ShiftAttendanceView.this).setEnabled(true);
                    }
                }, 1000L);
            }
        }

    }

    private interface MSNAVCONSTANTS {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onAttendanceGeoActivityEvent(AttendanceGeoActivityEvent attendanceGeoActivityEvent) {

        if (attendanceGeoActivityEvent.isCancelled()) {

            try{

                EventBus.getDefault().unregister(this);

            }catch (Exception e){

                e.printStackTrace();

            }

            return;

        } else if (attendanceGeoActivityEvent.isRetry()) {

            if (attendanceGeoActivityEvent.isCheckIn()) {

                onCheckInBtnClicked(shiftListItem, beaconList, beacon, cacheKey, attendanceEvent);

            } else {

                onCheckOutBtnClicked(shiftListItem, beaconList, beacon, cacheKey, attendanceEvent);

            }

            retryPending = true;

            return;

        } else if (attendanceGeoActivityEvent.isCheckInAnyway()) {

            checkIn();

        } else if (attendanceGeoActivityEvent.isCheckOutAnyway()) {

            checkOut();

        }

        project = null;

        checkInInProgress = true;

    }

    public void onCheckInBtnClicked(ShiftListItem item, ArrayList<KBeacon> beacons, KBeacon beacon, String key, AttendanceEvent lastEvent) {

        this.beacon = beacon;

        beaconList = beacons;

        cacheKey = key;

        attendanceEvent = lastEvent;

        checkInInProgress2 = false;

        selectedShift = item;

        // A check-in on another shift is still open: offer to check out of it first
        if (lastEvent != null && lastEvent.getEvent().equalsIgnoreCase("checkIn") && !item.getKey().equals(lastEvent.getShiftId())) {

            AlertDialogHelper.showTitleMessageDialog(getContext(), getContext().getString(R.string.checkout_previous_shift),
                    getContext().getString(R.string.checkout_previous_shift_message), true,
                    getContext().getString(R.string.checkout_previous_shift), getContext().getString(R.string.cancel),
                    false, new AlertDialogHelper.OkCancelListener() {
                        @Override
                        public void onCancelClicked() {

                        }

                        @Override
                        public void onOkClicked() {
                            ShiftListItem openShift = new ShiftListItem();
                            openShift.setKey(lastEvent.getShiftId());
                            openShift.setShiftDay(lastEvent.getShiftDay());
                            openShift.setClockin(lastEvent.getCreatedAt());
                            openShift.setLocationId(lastEvent.getLocationId());
                            setScanInProgress(ShiftAttendanceView.this, true);
                            onCheckOutBtnClicked(openShift, beacons, beacon, key, lastEvent);
                        }
                    });

            return;

        }

        // Shift state is set, selection cleared, the view refreshed and the check-in started only
        // once initialisation completes.
        initView().continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                setShiftItem(ShiftAttendanceView.this, item);
                clearSelectedUser(ShiftAttendanceView.this);
                refreshAfterAction(ShiftAttendanceView.this);
                applyCheckInPolicy();
                return null;
            }
        });

    }

    public void onCheckOutBtnClicked(ShiftListItem item, ArrayList<KBeacon> beacons, KBeacon beacon, String key, AttendanceEvent lastEvent) {

        cacheKey = key;

        if (lastEvent != null) {

            attendanceEvent = lastEvent;

            eventKey = lastEvent.getKey();

        }

        showStartShiftConfirmDialog(item, beacons, beacon,
                getContext().getString(R.string.clocked_in_at) + DateTimeUtils.formatTime12hEnglish(item.getClockin()));

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.project_layout || id == R.id.project_name || id == R.id.project_select) {

            reloadProjectList();

        } else if (id == R.id.project_load) {

            loadProjectsThrottled();

        } else if (id == R.id.check_in_button) {

            // ignore repeated taps within a second
            if (System.currentTimeMillis() - lastCheckInClick > 1000L) {

                lastCheckInClick = System.currentTimeMillis();

                onCheckInBtnClicked(shiftListItem, beaconList, beacon, cacheKey, attendanceEvent);

            }

        } else if (id == R.id.check_out_button) {

            if (System.currentTimeMillis() - endedAt > 1000L) {

                endedAt = System.currentTimeMillis();

                onCheckOutBtnClicked(shiftListItem, beaconList, beacon, cacheKey, attendanceEvent);

            }

        } else if (id == R.id.notes_reset) {

            clearNotes();

        } else if (id == R.id.view_history) {

            openAttendanceHistory();

        } else if (id == R.id.clear_notes) {

            notesInput.setText("");

        } else if (id == R.id.clear_special_field) {

            specialFieldInput.setText("");

        } else if (id == R.id.sync_button) {

            refreshAfterSync();

        } else if (id == R.id.order_number_layout) {

            loadSelectionOptions("orderNumber");

        } else if (id == R.id.svc_layout) {

            loadSelectionOptions("svc");

        } else if (id == R.id.turbo_layout) {

            loadSelectionOptions("turbo");

        }

    }

    public void onDeniedPermissions(String[] permissions, int[] grantResults) {

        for (int result : grantResults) {

            if (result != 0) {

                showPermissionAlert();

                return;

            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {

            AttendanceEvent event = (AttendanceEvent) data.getSerializableExtra("attendanceEvent");

            if (event != null && user != null) {

                eventKey = event.getKey();

                setNormalAttendanceViewStatesAfterCheckedIn(event);

                handleAttendanceEvent(this, event);

                updateAddAnotherVisibility(true);

                disableUserInput();

            }

        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        uiHandler2.removeCallbacks(timerRunnable);
        super.onDetachedFromWindow();
    }

    public boolean isDeveloperOptionOn(Context context) {

        return busy

                && Settings.Global.getString(context.getContentResolver(), "development_settings_enabled") != null

                && !Settings.Global.getString(context.getContentResolver(), "development_settings_enabled").equals("0");

    }

    public boolean isHighAccuracyLocationModeEnabled() {

        if (disableGps) {

            return true;

        }

        int locationMode;

        try {

            locationMode = Settings.Secure.getInt(getContext().getContentResolver(), "location_mode");

        } catch (Settings.SettingNotFoundException e) {

            e.printStackTrace();

            locationMode = -1;

        }

        // 3 is the high accuracy location mode
        return locationMode == 3;

    }

    @Override
    public void failedToScan() {

    }

    @Override
    public void requestPermission() {

    }

    public void showAddAnother() {

        if (actionButton != null) actionButton.setVisibility(VISIBLE);

    }

    public void hideAddAnother() {

        if (actionButton != null) actionButton.setVisibility(GONE);

    }

    public void showCheckInButton() {

    }

    public void showCheckOutButton() {

    }

    public void showSpecialField(String name) {

        beaconName = name;

        if (footerLayout != null && name != null) {

            footerLayout.setVisibility(VISIBLE);

            if (specialFieldInput != null) specialFieldInput.setHint(name);

        }

    }

    public void hideSpecialField() {

        if (footerLayout != null) {

            footerLayout.setVisibility(GONE);

        }

    }

    public void clearSpecialField() {

        if (specialFieldInput != null) specialFieldInput.setText("");

    }

    public void clearNotes() {

        if (notesInput != null) {

            notesInput.setText("");

        }

    }

    public void scannedBeaconList(ArrayList<com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon> beaconList) {


        this.beaconList = beaconList;

        LogHelper.logDebug("AttendanceView", "Ranged Beacons : " + beaconList.size());


    }

    public void setPermCallbacks(AttendanceViewPermCallbacks permCallbacks) {

        this.permCallbacks = permCallbacks;

    }

    public void setShiftAttendanceCallbacks(ShiftAttendanceCallbacks shiftAttendanceCallbacks) {

        this.attendanceCallbacks = shiftAttendanceCallbacks;

    }

    public void setShiftSuccessMessageListener(ShiftSuccessMessageListener listener) {

        this.shiftSuccessMessageListener = listener;

    }

    public void cleanUp() {

        this.active = false;

        removeAttendanceListener();

        removeQueryListener();

        removeLastEventListener();

        removeKioskEventListener();

        if (null != bluetoothReceiver) {

            getContext().unregisterReceiver(bluetoothReceiver);

        }

        if (asyncTask != null) {

            asyncTask.cancel(true);

            asyncTask = null;

        }

    }

    public void detach() {

        if (presenter != null) {

            presenter.destroy();

            presenter = null;

        }

        active = false;

            try {

                getContext().unregisterReceiver(bluetoothStateReceiver);

            }catch(Exception e){

                e.printStackTrace();

            }



        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);

            LogInstrumentation.d("ShiftAttendanceView", "event UNRegistered" + this);

        }

        removeAttendanceListener();


        cancelTimeout();

    }

    public void callCheckIn(byte[] imageInByte) {

        if (facialCheck && !isGeofenceChecked && (attendanceMode.equalsIgnoreCase("both") || attendanceMode.equalsIgnoreCase("default"))) {

            submitAttendance(imageInByte, true);

            isGeofenceChecked = false;

        } else if (lastError2 != null && !lastError2.isEmpty()) {

            Bitmap imageToRecognize = BitmapFactoryInstrumentation.decodeByteArray(imageInByte, 0, imageInByte.length);

            MaskRecognizer maskRecognizer = new MaskRecognizer();

            maskRecognizer.recognizeMask(getContext(), imageToRecognize, lastError2, new MaskRecognizer.ImageRecognitionCallback() {
                @Override
                public void onModelDownloadStarted() {
                    // The recognition result follows once the model is in.
                }

                @Override
                public void onModelDownloadFailed() {
                    attendanceCallbacks.setCheckIn();
                }

                @Override
                public void onImageRecognitionSuccess(String label, float score) {
                    startCheckIn(imageInByte);
                }

                @Override
                public void onImageRecognitionFailed(String eventKey, float score) {

                    attendanceCallbacks.setCheckIn();

                    ShiftAttendanceView.this.eventKey = eventKey;
                }
            });


        } else {
            startCheckIn(imageInByte);
        }

    }


    public void callCheckOut(byte[] imageInByte) {

        if (facialCheck && !isGeofenceChecked && attendanceMode.equalsIgnoreCase("both")) {

            submitAttendance(imageInByte, false);

            isGeofenceChecked = false;

        } else if (lastError2 != null && !lastError2.isEmpty()) {

            Bitmap imageToRecognize = BitmapFactoryInstrumentation.decodeByteArray(imageInByte, 0, imageInByte.length);

            MaskRecognizer maskRecognizer = new MaskRecognizer();

            maskRecognizer.recognizeMask(getContext(), imageToRecognize, lastError2, new MaskRecognizer.ImageRecognitionCallback() {
                @Override
                public void onModelDownloadStarted() {
                    // The recognition result follows once the model is in.
                }

                @Override
                public void onModelDownloadFailed() {
                    attendanceCallbacks.setCheckOut();
                }

                @Override
                public void onImageRecognitionSuccess(String label, float score) {
                    checkOutWithLocation(imageInByte);
                }

                @Override
                public void onImageRecognitionFailed(String eventKey, float score) {

                    attendanceCallbacks.setCheckOut();

                    ShiftAttendanceView.this.eventKey = eventKey;
                }
            });


        } else {
            checkOutWithLocation(imageInByte);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQRScanned(QRScannedEvent event) throws NoSuchAlgorithmException {

        handleScannedQr(event);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartShiftImageEvent(StartShiftImageEvent event){

        NamedFileLogger.writeLogFile("AttendanceView before on checkIn Image event", "know camera log.txt");


        NamedFileLogger.writeLogFile("AttendanceView after on checkIn Image event", "know camera log.txt");

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEndShiftImageEvent(EndShiftImageEvent event){

    }

    @Override
    public void onShiftClockIn(StartShiftImageEvent event) {

       callCheckIn(event.getImage());

    }

    @Override
    public void onShiftClockOut(EndShiftImageEvent event) {

        callCheckOut(event.getImage());

    }

    // ========== Static access to private state (the decompiler's accessor calls) ==========

    static void dismissProgressDialogFor(ShiftAttendanceView view) {
        view.dismissProgressDialog();
    }

    static CancellationTokenSource projectsCancellationOf(ShiftAttendanceView view) {
        return view.projectsCancellation;
    }

    static boolean getClockInAllowed(ShiftAttendanceView view) {
        return view.checkInEnabled;
    }

    static void onCheckInTimeout(ShiftAttendanceView view) {
        view.dismissCheckInDialog();
    }

    static boolean getClockOutEnabled(ShiftAttendanceView view) {
        return view.checkOutEnabled;
    }

    static List getUserList(ShiftAttendanceView view) {
        return view.users;
    }

    static LinearLayout getExtraLayout(ShiftAttendanceView view) {
        return view.extraLayout;
    }

    static ShiftAttendanceCallbacks getCallbacks(ShiftAttendanceView view) {
        return view.attendanceCallbacks;
    }

    static void applyCheckedInState(ShiftAttendanceView view, AttendanceEvent event) {
        view.showAttendanceEvent(event);
    }

    static void onAttendanceEvent(ShiftAttendanceView view, AttendanceEvent event) {
        view.showEventDetails(event);
    }

    static void setLoadingState(ShiftAttendanceView view, boolean busy) {
        view.busy = busy;
    }

    static void resetLoading(ShiftAttendanceView view) {
        view.hideLoadingLayouts();
    }

    static void refreshTimer(ShiftAttendanceView view) {
        view.stopTimer();
    }

    static Query attendanceQueryOf(ShiftAttendanceView view) {
        return view.attendanceQuery;
    }

    static void updateCheckButtons(ShiftAttendanceView view, boolean bleScanning) {
        view.checkInButton.setEnabled(!bleScanning);
        view.checkOutButton.setEnabled(!bleScanning);
    }

    static boolean isKioskMode(ShiftAttendanceView view) {
        return view.kioskMode;
    }

    static void refreshAfterAction(ShiftAttendanceView view) {
        view.refreshNormalAttendance();
    }

    static void resetAttendanceFlags(ShiftAttendanceView view) {
        view.checkedIn = false;
        view.checkingIn = false;
        view.checkingOut = false;
    }

    static void onHistoryLoaded(ShiftAttendanceView view) {
        view.eventsLoaded = true;
    }

    static void applyKioskLastEvent(ShiftAttendanceView view, AttendanceEvent event) {
        view.setKioskAttendanceLastEventData(event);
    }

    static void notifyAttendanceEvent(ShiftAttendanceView view, AttendanceEvent event) {
        view.setNormalAttendanceViewStatesAfterCheckedIn(event);
    }

    static void resetBeaconViewsFor(ShiftAttendanceView view) {
        view.resetBeaconViews();
    }

    static void onBluetoothEnabled(ShiftAttendanceView view) {
        view.bluetoothOn = true;
    }

    static void resetAttendanceState(ShiftAttendanceView view) {
        view.showIdleState();
    }

    static void refreshStatus(ShiftAttendanceView view) {
        view.dismissLoadingDialog();
    }

    static void resetTimeoutState(ShiftAttendanceView view) {
        view.cancelTimeout();
    }

    static RelativeLayout getCheckedInLayout(ShiftAttendanceView view) {
        return view.checkedInLayout;
    }

    static void resetCheckInState(ShiftAttendanceView view) {
        view.checkInInProgress = false;
    }

    static void refreshAttendanceViews(ShiftAttendanceView view) {
        view.refreshNormalAttendance();
    }

    static ShiftListItem getShiftListItem(ShiftAttendanceView view) {
        return view.shiftListItem;
    }

    static void applyGeofence(ShiftAttendanceView view, HashMap map, String locationId) {
        view.parseProject(map, locationId);
    }

    static void applyLocationDetails(ShiftAttendanceView view, HashMap<String, Object> map, String locationId) {
        view.parseProject(map, locationId);
    }

    /** Check-in/out may be offered outside the geofence unless the organisation asks for strict check-in. */
    static boolean isShowCheckInOutAnyway(ShiftAttendanceView view) {
        return view.preferences != null && Boolean.FALSE.equals(view.preferences.getStrictCheckIn());
    }

    static boolean shouldShowCheckInOutAnyway(ShiftAttendanceView view) {
        return isShowCheckInOutAnyway(view);
    }

    static boolean isHideClockInAnyway(ShiftAttendanceView view) {
        return view.preferences != null && Boolean.TRUE.equals(view.preferences.getHideClockInAnyway());
    }

    static boolean shouldHideClockInAnyway(ShiftAttendanceView view) {
        return isHideClockInAnyway(view);
    }

    static ShiftSuccessMessageListener getSuccessListener(ShiftAttendanceView view) {
        return view.shiftSuccessMessageListener;
    }

    static AlertDialog getAlertDialog(ShiftAttendanceView view) {
        return view.alertDialog;
    }

    static boolean hasSpecialFieldSet(ShiftAttendanceView view) {
        return !view.getSpecialFieldValue().isEmpty();
    }

    static User getCheckedInUser(ShiftAttendanceView view) {
        return view.checkedInUser;
    }

    static void setupCacheListener(ShiftAttendanceView view, User user) {
        view.setAttendanceCacheEventListenerQuery(user);
    }

    static void clearSelection(ShiftAttendanceView view) {
        view.resetUserSelection();
    }

    static void completeAttendanceFor(ShiftAttendanceView view, String message, boolean checkIn, String safeEntryValue) {
        view.completeAttendance(message, checkIn, safeEntryValue);
    }

    static void showInfoDialogFor(ShiftAttendanceView view, String title, String message) {
        view.showInfoDialog(title, message);
    }

    static void retryLocationRequest(ShiftAttendanceView view) {
        view.requestLocationForAttendance();
    }

    static void submitLocationAttendance(ShiftAttendanceView view, Location location, boolean execute, byte[] bytes) {
        view.handleCheckOutLocation(location, execute, bytes);
    }

    static void submitAttendanceAtLocation(ShiftAttendanceView view, Location location, byte[] bytes, boolean execute) {
        view.handleCheckInLocation(location, bytes, execute);
    }

    /**
     * The selfie uploaded for a facial check goes to facial recognition for the user: a match
     * records the check-in / check-out with the photo, a mismatch opens the error dialog (retry).
     */
    static void submitAttendanceWithImage(ShiftAttendanceView view, String userKey, boolean checkIn, String imageUrl, byte[] photo) {
        FacialRecognitionRequest.Companion.startRecognition(imageUrl, userKey, new FacialRecognitionCallback() {
            @Override
            public void onSuccess(HashMap<?, ?> response) {
                FacialRecognitionRequest.Companion.removeListener();
                view.dismissProgressDialog();
                if (Boolean.TRUE.equals(response.get("status"))) {
                    if (checkIn) {
                        view.startCheckIn(photo);
                    } else {
                        view.checkOutWithLocation(photo);
                    }
                } else {
                    Object code = response.get("code");
                    view.showCheckInErrorDialog(photo, checkIn, code instanceof Long ? (Long) code : 0L);
                }
            }

            @Override
            public void onFailed() {
                view.dismissProgressDialog();
                view.showMessage(view.getContext().getString(ResourceIds3.connection_error_message));
            }
        }, view.getContext());
    }

    static void openSelectionList(ShiftAttendanceView view, ArrayList list, String type) {
        view.openPickerDialog(list, type);
    }

    static void clearFieldsFor(ShiftAttendanceView view, String type) {
        view.clearFields(type);
    }

    static void setServiceOrder(ShiftAttendanceView view, ServiceOrders serviceOrder) {
        view.selectedServiceOrder = view.serviceOrders = serviceOrder;
    }

    static TextView orderNumberTextOf(ShiftAttendanceView view) {
        return view.orderNumberText;
    }

    static ServiceCode selectedServiceCodeOf(ShiftAttendanceView view) {
        return view.selectedServiceCode;
    }

    static TextView getServiceCodeText(ShiftAttendanceView view) {
        return view.serviceCodeText;
    }

    static void setChargerCode(ShiftAttendanceView view, String chargerCode) {
        view.chargerCode = chargerCode;
    }

    static TextView getTurboText(ShiftAttendanceView view) {
        return view.turboText;
    }

    static String getProjectLabel(ShiftAttendanceView view) {
        return view.selectedProjectName;
    }

    static String getOrderKey(ShiftAttendanceView view) {
        return view.serviceOrderId;
    }

    static String getCacheKeySuffix(ShiftAttendanceView view) {
        return view.serviceOrderId;
    }

    static boolean isCheckOutPending(ShiftAttendanceView view) {
        return view.checkOutPending;
    }

    static void setProjectSelected(ShiftAttendanceView view, boolean projectSelected) {
        view.projectSelected = projectSelected;
    }

    static void stopCheckTimer(ShiftAttendanceView view) {
        view.stopTimer();
    }

    static TextView getProjectNameText(ShiftAttendanceView view) {
        return view.projectNameText;
    }

    static String getCheckInProject(ShiftAttendanceView view) {
        return view.checkInProject;
    }

    static void clearCheckInTimer(ShiftAttendanceView view) {
        view.stopTimer();
    }

    static void resetSelection(ShiftAttendanceView view) {
        view.resetProjectSelection();
    }

    static void setCheckedInUser(ShiftAttendanceView view, User user) {
        view.checkedInUser = user;
    }

    static RelativeLayout getCheckOutContainer(ShiftAttendanceView view) {
        return view.clockOutPanel;
    }

    static LinearLayout getOptionalLayout(ShiftAttendanceView view) {
        return view.optionalLayout;
    }

    static String getProjectId(ShiftAttendanceView view) {
        return view.checkInProject;
    }

    static void refreshAttendanceLayouts(ShiftAttendanceView view) {
        view.showIdleState();
    }

    static void onCheckedOut(ShiftAttendanceView view, boolean checkOutClick, String result) {
        view.handleShiftSuccess(checkOutClick, result);
    }

    static void onAttendanceSaved(ShiftAttendanceView view, boolean checkIn, String result) {
        view.handleShiftSuccess(checkIn, result);
    }

    static void handleCheckedOut(ShiftAttendanceView view) {
        view.checkedOut = true;
    }

    static void dismissCheckOutProgress(ShiftAttendanceView view) {
        view.dismissLoadingDialog();
    }

    static void dismissCheckInProgress(ShiftAttendanceView view) {
        view.dismissCheckInDialog();
    }

    static boolean isCheckedIn(ShiftAttendanceView view) {
        return view.checkedIn;
    }

    static HashMap getCachedMap(ShiftAttendanceView view) {
        return view.cachedMap;
    }

    static void onBluetoothEnableConfirmed(ShiftAttendanceView view, boolean checkInClick) {
        // Turns Bluetooth on as the turn-on button of showBluetoothDialog does.
        view.turnOnBluetooth();
    }

    static void onTimeOutConfirmed(ShiftAttendanceView view) {
        view.checkInOrCheckOut(true);
    }

    static void onConfirmed(ShiftAttendanceView view) {
        view.checkInOrCheckOut(false);
    }

    static void onLocationProvidersChanged(ShiftAttendanceView view) {
        view.checkAutoAttendance();
    }

    static void onShiftCheckedIn(ShiftAttendanceView view, String message, boolean checkIn, String safeEntryValue) {
        view.completeAttendance(message, checkIn, safeEntryValue);
    }

    static void setPendingShift(ShiftAttendanceView view, ShiftListItem item) {
        view.pendingShift = item;
    }

    static void setScanInProgress(ShiftAttendanceView view, boolean scanning) {
        view.scanning = scanning;
    }

    static void setShiftItem(ShiftAttendanceView view, ShiftListItem item) {
        view.shiftListItem = item;
    }

    static void clearSelectedUser(ShiftAttendanceView view) {
        view.selectedUser = null;
    }

    static void showNoNetworkMessage(ShiftAttendanceView view) {
        view.showMessage(view.getContext().getString(R.string.no_network_message));
    }

    static void applyUser(ShiftAttendanceView view, User user) {
        view.setKioskUser(user);
    }

    static void applyPreferencesToView(ShiftAttendanceView view, Preferences preferences) {
        view.applyPreferences(preferences);
    }

    static void handleResult(ShiftAttendanceView view, Task task) {
        view.onUserFetched(task);
    }

    static void handleLoadFailure(ShiftAttendanceView view) {
        view.showErrorDialog();
    }

    static void showAttendanceSuccessDialogFor(ShiftAttendanceView view, String title, String message, String firstName, String lastName) {
        view.showAttendanceSuccessDialog(title, message, firstName, lastName);
    }

    static void queryAttendanceCacheFor(ShiftAttendanceView view, String queryValue, User user) {
        view.listenToAttendanceCache(queryValue, user);
    }

    static void showErrorDialog(ShiftAttendanceView view, String title, String message) {
        view.showInfoDialog(title, message);
    }

    /**
     * Re-reads the organisation's users: the old list is dropped and childListener, which keeps
     * the list in sync, is attached to the users node again.
     */
    private void refreshUsers() {
        if (usersQuery != null) {
            usersQuery.removeEventListener(childListener);
        }
        users.clear();
        usersQuery = Helper.clientOrgRef(getContext()).child(DataUtils.getOrganization(getContext())).child("users");
        usersQuery.addChildEventListener(childListener);
    }

    /** The location for the check-out has arrived: the 15-second location timeout is no longer needed. */
    private void prepareCheckOut() {
        if (checkOutTimeout != null) {
            checkOutTimeout.removeCallbacksAndMessages(null);
            checkOutTimeout = null;
        }
    }

    public static class MsNavFbHelper {

        public static Task getServiceOrders(final Context context, final bolts.CancellationToken cancellationToken) {
            final bolts.TaskCompletionSource completionSource = new bolts.TaskCompletionSource();
            final List<ServiceOrders> serviceOrders = new ArrayList<>();
            String clientKey = DataUtils.getOrganization(context);
            final Query ref = Helper.clientOrgRef(context).child(clientKey).child("config").child("serviceOrders").child("activeOrders");
            ref.orderByChild("createdAt");
            ref.keepSynced(true);
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    ref.removeEventListener(this);
                    if (cancellationToken != null && cancellationToken.isCancellationRequested()){
                        completionSource.setCancelled();
                    } else {
                        if (snapshot.getValue() != null) {
                            for (DataSnapshot shotshot : snapshot.getChildren()) {
                                try {
                                    ServiceOrders myServiceOrders = shotshot.getValue(ServiceOrders.class);
                                    if (myServiceOrders != null) {
                                        myServiceOrders.setKey(shotshot.getKey());
                                        serviceOrders.add(myServiceOrders);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            completionSource.setResult(serviceOrders);
                        } else {

                            completionSource.setResult(serviceOrders);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    completionSource.setCancelled();
                }
            });
            return completionSource.getTask();
        }

        public static Task getServiceCodes(final Context context, String type, final bolts.CancellationToken cancellationToken) {
            final bolts.TaskCompletionSource completionSource = new bolts.TaskCompletionSource();
            final List<ServiceCode> serviceCodes = new ArrayList<>();
            String clientKey = DataUtils.getOrganization(context);
            final DatabaseReference ref = Helper.clientOrgRef(context).child(clientKey).child("config").child("serviceOrders").child("serviceCodes").child(type);
            ref.keepSynced(true);
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    ref.removeEventListener(this);
                    if (cancellationToken != null && cancellationToken.isCancellationRequested()){
                        completionSource.setCancelled();
                    } else {
                        if (snapshot.getValue() != null) {
                            for (DataSnapshot shotshot : snapshot.getChildren()) {
                                try {
                                    ServiceCode serviceCode = shotshot.getValue(ServiceCode.class);
                                    serviceCodes.add(serviceCode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            completionSource.setResult(serviceCodes);
                        } else {

                            completionSource.setResult(serviceCodes);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    completionSource.setCancelled();
                }
            });
            return completionSource.getTask();
        }
    }
}
