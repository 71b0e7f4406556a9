package com.renrirel.knownuggetssdk.views.attendance.view;

import androidx.appcompat.app.AlertDialog;
import bolts.CancellationTokenSource;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import background.BackgroundTask;
import shared.SharedState;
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

/*
 * Shift-based attendance widget.
 */
@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    /**
     * Told which action the view now offers: setCheckOut while the user is checked in, setCheckIn
     * otherwise.
     */
    public interface ShiftAttendanceCallbacks {
        void setCheckIn();

        void setCheckOut();
    }

    public interface ShiftSuccessMessageListener {
        void onCloseClicked();
    }

    public interface AttendanceViewPermCallbacks {
        void requestLocPerm();

        void requestCamPerm();

        void requestLocCamPerm();

        void openPermSettings();
    }

    /**
     * The host handles the actual check-in and check-out; the camera flags tell it whether a photo
     * is needed, and the callback receives the result.
     */
    public interface AttendanceViewListener {

        void onCheckInClicked(Context context, boolean enableCameraCheck, ShiftCameraCallback callback);

        void onCheckOutClicked(Context context, boolean enableCameraCheckOut, ShiftCameraCallback callback);

        void onViewHistoryClicked(User user, boolean showShift, boolean enableEdit, String userFilter);

        String getApiKey();
    }

    /**
     * Holds the view weakly, so a delayed timeout message does not keep a detached view in memory.
     */
    private static class ProjectsTimeOutHandler extends Handler {

        private WeakReference viewRef;

        ProjectsTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // The view may already be gone by the time the message arrives; in that case the
            // message does nothing.
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            if (view != null) {
                // On a project fetch timeout, the state is refreshed first, then a message is
                // shown, then any pending work is cancelled through the dialog helper.
                refreshStateAfterFetch(view);
                showMessage(view, view.getContext().getString(SdkStrings.projects_timeout_message));
                CancellationTokenSource dialogHelperNew = getDialogHelper(view);
                if (dialogHelperNew != null) {
                    dialogHelperNew.cancel();
                }
            }
        }
    }

    private static class CheckInTimeOutHandler extends Handler {

        private WeakReference viewRef;

        CheckInTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            // The check-in timeout acts only while clock-in is still allowed, then turns the
            // button back on and resets the shared state.
            if (view != null && getClockInAllowed(view)) {
                onCheckInTimeout(view);
                getCheckInButton(view).setEnabled(true);
                SharedState.getInstance().reset();
            }
        }

    }

    private static class CheckOutTimeOutHandler extends Handler {

        private WeakReference viewRef;

        CheckOutTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            // The check-out timeout acts only while clock-out is enabled, then turns the button
            // back on and resets the shared state.
            if (view != null && getClockOutEnabled(view)) {
                resetDisplay(view);
                getCheckOutButton(view).setEnabled(true);
                SharedState.getInstance().reset();
            }
        }

    }

    private ProgressDialog progressDialog;
    private ServiceOrders serviceOrders;
    private ProgressDialog checkInDialog;
    private ServiceCode serviceCode;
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
    private String checkInProject;
    private LinearLayout actionLayout;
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
    private String apiKey;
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
    /**
     * Zero means no check-in time has been recorded yet.
     */
    private long checkInTime = 0L;
    private Handler handler = new Handler();
    /**
     * The elapsed-time runnable keeps reposting itself only while this is true.
     */
    private boolean autoCheck = true;
    private ArrayList beacons = new ArrayList();
    private ArrayList nearbyBeacons = new ArrayList();
    /**
     * Taken once when the view is built; it is null on a device without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private List geofenceList = new ArrayList();
    private boolean cancelled = false;
    private boolean retryPending = false;
    private boolean beaconSelected = false;
    private boolean geofenceVerified = false;
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;
    private boolean busy = false;
    private List users = new ArrayList();
    private boolean hideTimeAddress = false;
    private boolean attendanceStarted = false;
    private boolean timerRunning = false;
    private boolean bleScanning = false;
    private boolean cameraOpen = false;
    private boolean checkInSuccessful = false;
    private boolean disableGps = false;
    private KBeacon selectedBeacon = null;
    private Handler checkInHandler = new Handler();
    private Handler checkOutHandler = new Handler();
    private boolean isOffline = false;
    private boolean active = false;
    private String attendanceMode = "default";
    private long startedAt = 0L;
    private long endedAt = 0L;
    private boolean bluetoothWasOff = false;
    private String checkOutNote = "";
    private String lastUserName = "";
    private String cachedNotes = "";
    private String noteDraft = "";
    private boolean pendingCheckOut = false;
    private boolean firstLoadDone = false;
    private boolean addAnotherEnabled = false;
    private boolean retryCancelled = false;
    private String lastError = "none";
    private String attendanceOutQrConfig = "none";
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
    private int checkInAttempts = 0;
    private int attemptCount = 0;
    private String statusMessage = "";
    private boolean allowOffline = false;
    private byte[] photoBytes = null;

    private ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // Auto check-out is marked pending only when the location holds a value with at least
            // one child; no value or a cancelled read clears the mark.
            if (dataSnapshot.h() != null) {

                if (dataSnapshot.e() > 0)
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
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot.h() != null) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    user.setKey(dataSnapshot.f());
                    // contains() keeps the same user from being added twice, which depends on how
                    // User defines equality.
                    if (!getUserList(ShiftAttendanceView.this).contains(user)) {
                        // A user is listed when the first name is non-empty, with or without a
                        // last name; kiosk and inactive users are never added.
                        if (user.getFirstName() != null && user.getLastName() != null && !user.getFirstName().isEmpty() && !user.getLastName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive())
                                getUserList(ShiftAttendanceView.this).add(user);
                        } else if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive())
                                getUserList(ShiftAttendanceView.this).add(user);
                        }

                        // The list is sorted by name again after each add, so it stays in order as
                        // children arrive one at a time.
                        DataUtils.sortUsersByName(getUserList(ShiftAttendanceView.this));
                    }
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot.h() != null) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    user.setKey(dataSnapshot.f());
                    // A user already listed is replaced in place while still eligible and removed
                    // once it turns kiosk or inactive; a user not yet listed is added here if now
                    // eligible.
                    if (getUserList(ShiftAttendanceView.this).contains(user)) {
                        if (user.getFirstName() != null && user.getLastName() != null && !user.getFirstName().isEmpty() && !user.getLastName().isEmpty()) {
                            if (!user.isIsKiosk() && user.isIsActive()) {
                                int index = getUserList(ShiftAttendanceView.this).indexOf(user);
                                getUserList(ShiftAttendanceView.this).set(index, user);
                            } else {
                                // A user with an empty first name is neither replaced nor removed
                                // by this branch, so an old entry for that user stays listed.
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

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (dataSnapshot.h() != null) {
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {
                    // The key is set before remove() so the removed user matches the listed entry
                    // under the same equality.
                    user.setKey(dataSnapshot.f());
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

    private ValueEventListener checkInListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The extra layout is hidden before each snapshot is applied, so it never lingers from
            // an earlier state.
            getExtraLayout(ShiftAttendanceView.this).setVisibility(GONE);

            if (dataSnapshot.h() != null) {
                // Every child is applied in turn, so the last child whose event maps decides
                // whether the view ends up checked in or ready to check in.
                for (DataSnapshot userSnapshot : dataSnapshot.d()) {
                    AttendanceEvent attendanceEvent = userSnapshot.getValue(AttendanceEvent.class);
                    if (attendanceEvent != null) {
                        setAttendanceEvent(ShiftAttendanceView.this, attendanceEvent);
                        // The event name is compared as an exact, case-sensitive string; any other
                        // value, even an unknown one, counts as not checked in.
                        if (attendanceEvent.getEvent().equals("checkIn")) {
                            // The callbacks are optional, so the view still updates its own state
                            // when none is set.
                            if (getCallbacks(ShiftAttendanceView.this) != null)
                                getCallbacks(ShiftAttendanceView.this).setCheckOut();
                            setUserId(ShiftAttendanceView.this, userSnapshot.f());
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
            // On cancel only the query listener is removed; the layout keeps whatever state it had
            // before.
            removeQueryListener(ShiftAttendanceView.this);
        }


    };

    private ValueEventListener eventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // Detaches itself first, so it handles one snapshot only; later changes at this
            // location no longer reach it.
            getDatabase(ShiftAttendanceView.this).w(this);
            if (dataSnapshot.h() != null) {
                // Clears the checked-out flag before any event is read, so each child below starts
                // from the same state.
                setCheckedOutFlag(ShiftAttendanceView.this, false);
                for (DataSnapshot userSnapashot : dataSnapshot.d()) {
                    AttendanceEvent attendanceEvent = null;
                    // A snapshot that will not map to AttendanceEvent ends the whole pass, so the
                    // events after it in the same snapshot are skipped.
                    try {
                        attendanceEvent = userSnapashot.getValue(AttendanceEvent.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (attendanceEvent != null) {

                        if (attendanceEvent.getEvent().equals("checkIn")) {

                            setUserId(ShiftAttendanceView.this, userSnapashot.f());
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
                updateCheckButtons(ShiftAttendanceView.this, isBleScanning(ShiftAttendanceView.this));
                setLoadingState(ShiftAttendanceView.this, false);
                refreshTimer(ShiftAttendanceView.this);

                // Only in kiosk mode, during a check-out with a non-blank special field, does an
                // empty result also clear the flag and refresh after the action.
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

    private ValueEventListener historyListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // Flags and check-in state are reset before the snapshot is read, so an empty or
            // cancelled result leaves the view in its reset state.
            resetAttendanceFlags(ShiftAttendanceView.this);
            refreshCheckInState(ShiftAttendanceView.this);

            if (dataSnapshot.h() != null) {
                ArrayList events = new ArrayList();
                for (DataSnapshot userSnapshot : dataSnapshot.d()) {
                    // The user id ends up set to the key of the last child looped over, even when
                    // that child does not map to an event.
                    setUserId(ShiftAttendanceView.this, userSnapshot.f());
                    AttendanceEvent attendanceEvent = userSnapshot.getValue(AttendanceEvent.class);
                    if (attendanceEvent != null) {
                        events.add(attendanceEvent);
                    }
                }

                // Children that do not map to AttendanceEvent are dropped, so a snapshot holding
                // only such children is treated like no history at all.
                if (!events.isEmpty()) {
                    onHistoryLoaded(ShiftAttendanceView.this);

                    // The first child is taken as the latest event, so the ordering of the history
                    // query decides which event drives the state.
                    applyKioskLastEvent(ShiftAttendanceView.this, (AttendanceEvent) events.get(0));

                    // A last event of "checkIn" means the user is still checked in; any other
                    // event is handled as the close of a session.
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

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra gives -1, which matches no case, so the broadcast is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogHelper.logDebug("AttendanceView", "Turned off BT");
                        refreshKioskState(ShiftAttendanceView.this);
                        // When Bluetooth goes off, the selected beacon is cleared, so a new beacon
                        // must be chosen once it comes back.
                        setSelectedBeacon(ShiftAttendanceView.this, null);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogHelper.logDebug("AttendanceView", "Turning off BT");
                        refreshKioskState(ShiftAttendanceView.this);

                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogHelper.logDebug("AttendanceView", "Turned on BT");
                        onBluetoothEnabled(ShiftAttendanceView.this);
                        showStatusText(ShiftAttendanceView.this, getContext().getString(SdkStrings.bluetooth_enabled_message));
                        // Both the turning-on and the on states retry the pending check-in or
                        // check-out, so the attempt can run twice during one switch-on.
                        waitAndDoCheckInCheckOut();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogHelper.logDebug("AttendanceView", "Turning on BT");
                        refreshKioskState(ShiftAttendanceView.this);
                        waitAndDoCheckInCheckOut();
                        break;
                }
            }
        }
    };

    // Updates the elapsed-time text and reposts itself while the timer is on.
    private Runnable timerRunnable = new Runnable() {
        private long elapsedMillis() {
            long checkInTime = getLastCheckTime(ShiftAttendanceView.this);
            // If the clock reads earlier than the last check time, the start is taken as now, so
            // the elapsed time shows 0 rather than a negative span.
            long startTime = System.currentTimeMillis() < getLastCheckTime(ShiftAttendanceView.this)
                    ? System.currentTimeMillis() : checkInTime;
            return System.currentTimeMillis() - startTime;
        }

        @Override
        public void run() {
            getTimeText(ShiftAttendanceView.this).setText(Helper.formatMillis(elapsedMillis()));
            if (isAutoCheckEnabled(ShiftAttendanceView.this)) {
                Handler handler = getUiHandler(ShiftAttendanceView.this);
                if (handler != null) {
                    // Reposts with no delay, so the text is redrawn on every pass of the message
                    // queue for as long as auto check stays on.
                    handler.postDelayed(this, 0L);
                }
                return;
            }
            // Once auto check is off, the text drops back to zero and the runnable is not posted
            // again, which stops the loop.
            getTimeText(ShiftAttendanceView.this).setText("0:00:00");
        }
    };
}
