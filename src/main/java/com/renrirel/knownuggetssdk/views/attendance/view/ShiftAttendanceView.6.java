package com.renrirel.knownuggetssdk.views.attendance.view;
import bolts.Continuation;
import bolts.Task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.OrgConfigCache;
import hooks.DelayedTaskHook;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringResources;
import com.renrirel.knownuggetssdk.activities.barcode.BarCodeActivity;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    private ServiceCode serviceCode;
    private ProgressDialog progressDialog;
    private ShiftAttendanceCallbacks attendanceCallbacks;
    private ShiftSuccessMessageListener successListener;
    private ShiftListItem shiftListItem;
    private AlertDialog activeDialog;
    private User currentUser;
    private User checkedInUser;
    private TextView detailText;
    private LinearLayout optionalLayout;
    private String checkInProject;
    private LinearLayout actionLayout;
    private String checkOutProject;
    private LinearLayout beaconLayout;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private boolean timerRunning;
    private boolean pendingCheckOut;
    private ImageView beaconIcon;
    private boolean checkInSuccessful;
    private boolean autoCheckOutEnabled;
    private Button checkInButton;
    private LinearLayout detailsLayout;
    private Project project;
    private Button checkOutButton;
    private LinearLayout listLayout;
    private LinearLayout timeRowLayout;
    private TextView dateLabel;
    private LinearLayout locationRowLayout;
    private String beaconName;
    private TextView checkedInLabel;
    private LinearLayout noteRowLayout;
    private String cacheKey;
    private Handler uiHandler;
    private TextView dateLabelText;
    private Runnable pendingRunnable;
    private TextView hintLabel;
    private LinearLayout contentLayout;
    private Preferences preferences;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private KBeacon beacon;
    private boolean addAnotherEnabled;
    private boolean cameraOpen;
    private boolean checkOutPending;
    private String checkInDateText;
    private TextView timeValueText;
    private Query attendanceQuery;
    private TextView locationValueText;
    private TextView noteValueText;
    private RelativeLayout clockInPanel;
    private RelativeLayout clockOutPanel;
    private RelativeLayout checkedInLayout;
    private RelativeLayout bottomLayout;
    private ProgressDialog loadingDialog;
    private ArrayList beaconList = new ArrayList<>();
    private List geofenceList = new ArrayList<>();
    private boolean beaconEnabled = false;
    private boolean beaconClockOutEnabled = false;
    private boolean beaconOptional = false;
    private boolean busy = false;
    private boolean checkInEnabled = true;
    private boolean checkOutEnabled = true;
    private boolean attendanceStarted = false;
    private boolean cancelled = false;
    private boolean cameraEnabled = false;
    private boolean isOffline = false;
    private KBeacon selectedBeacon = null;
    private Handler checkInHandler = new Handler();
    private Handler checkOutHandler = new Handler();
    private boolean hideTimeAddress = false;
    private boolean allowOffline = false;
    private String attendanceMode = "default";
    private long checkInTime = 0L;
    private long checkOutTime = 0L;
    private String cachedNotes = "";
    private boolean bluetoothWasOff = false;
    private boolean disableGps = false;
    private String lastError = "none";
    private String attendanceOutQrConfig = "none";
    private long lastEventTime = 0L;
    ArrayList beaconItems = new ArrayList<>();
    ArrayList checkOutEvents = new ArrayList<>();
    private boolean eventsLoaded = false;
    private String mlConfig = "";
    private HashMap attendanceExtras = new HashMap<>();
    private HashMap cachedMap = new HashMap<>();
    private boolean facialCheck = false;
    private boolean checkInInProgress = false;

    /**
     * Callbacks the host implements to switch between check-in and check-out.
     */
    public interface ShiftAttendanceCallbacks {
        void setCheckIn();

        void setCheckOut();
    }

    /**
     * Notified when the success message's close action is taken.
     */
    public interface ShiftSuccessMessageListener {
        void onCloseClicked();
    }

    /**
     * Copies each preference into its matching field. Some fields take preferences whose names
     * differ from the field names, so read the getter, not the field name, to see what a flag
     * holds.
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


        // Stored only after the derived fields are set, including the GPS override above.
        this.preferences = prefs;


        // These four flags are reset on every call, whatever the preferences say. Any code that
        // turns them on has to run after applyPreferences.
        addAnotherEnabled = false;
        cameraEnabled = false;
        cameraOpen = false;
        checkOutPending = false;
    }


    /**
     * Dimmed to 40% opacity and disabled together, so the field looks and acts inactive. The
     * beacon icon keeps its space but is hidden.
     */
    private void disableUserInput() {
        specialFieldInput.setAlpha(0.4f);
        specialFieldInput.setEnabled(false);
        beaconIcon.setVisibility(INVISIBLE);
    }

    private void setKioskUser(User user) {
        // Set before the fields are cleared and repopulated for the new user.
        cancelled = true;
        clearNotes();
        clearSpecialField();
        currentUser = user;
        // The display name is built from currentUser before the null check below.
        String displayName = currentUser.getFirstName() + " " + currentUser.getLastName();
        hintLabel.setText(displayName);

        // The previous last-event listener is removed before a new one is attached for this user,
        // so events from the earlier kiosk user stop arriving.
        removeLastEventListener();
        if (user != null) {
            setKioskLastAttendanceEvent(user);
        }

        updateSpecialField();
        enableSpecialField();
        // The checked-in state is refreshed after the special field has been updated and
        // re-enabled.
        showCheckedInState();

        // Bluetooth is checked last, once the view reflects the new user.
        checkBluetoothState();
    }

    private void onUserListLoaded(Task task) {
        List serverUsers = (List) task.getResult();
        // Clears any previous geofences when a user list arrives. The loaded list itself is not
        // used here.
        if (!geofenceList.isEmpty()) {
            geofenceList.clear();
        }
    }

    private void startShiftWithBeacon(ShiftListItem item, ArrayList beaconList, KBeacon selectedBeacon){
        // The beacon list and the selected beacon are stored before initialization starts, so
        // updateViews sees them.
        this.beaconList = beaconList;
        this.beacon = selectedBeacon;
        // setShiftItem and the view updates run only after initializeView's task completes, so
        // they work on the initialized layout.
        initializeView().continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                setShiftItem(item);
                clearSelectedUser();
                updateViews();
                return null;
            }
        });
    }

    private void showErrorDialog(String message){
        try {
            // Dialogs are built only while the activity is not finishing. Any exception, including
            // from getActivity, is caught and the dialog is skipped.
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
                // The dialog is configured and shown only when both it and its window exist.
                // Otherwise nothing is shown, and no error is raised.
                if (disabledAlert != null && disabledAlert.getWindow() != null) {
                    // Not cancelable, so the only way out is the OK button, which always leads to
                    // refreshStatus.
                    disabledAlert.setCancelable(false);
                    disabledAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // The title feature is requested after create but before show, which is the
                    // point where a window feature can still be set.
                    disabledAlert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disabledAlert.dismiss();
                            // The status is refreshed after the dialog is dismissed, so the view
                            // reloads once the user has acknowledged the error.
                            refreshStatus();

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
                            // The shift starts before the dialog is dismissed. Cancel only
                            // dismisses it and starts nothing.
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
        // The date and detail labels are cleared only when isResponse is false. The timer is reset
        // in both cases.
        if (!isResponse) {
            dateLabel.setText("");
            detailText.setText("");
            dateLabelText.setText(StringResources.dateLabelDefault);
            // Nulled together with the labels, so the stored check-in date and the displayed text
            // stay in step.
            checkInDateText = null;
        }
        resetTimer();
    }

    private void launchSafeEntryScanner(String eventId) {
        // The scanner gets a fixed title, the launchURL flag and the event id as extras, and it
        // starts from this view's context.
        Intent intent = new Intent(getContext(), BarCodeActivity.class);
        intent.putExtra("pageTitle", "Please scan the Safe Entry QR");
        intent.putExtra("launchURL", true);
        intent.putExtra("eventId", eventId);
        getContext().startActivity(intent);
    }

    /**
     * The row containers are shown while their value texts stay invisible, so the layout is ready
     * before the values arrive.
     */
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
        // Each call replaces both uiHandler and pendingRunnable, so these fields only ever refer
        // to the most recent scheduled check.
        uiHandler = new Handler();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // The hook is notified before the dialog is hidden and before the check itself
                // runs.
                DelayedTaskHook.instance.onRun();
                hideProgressDialog();
                runDelayedCheck(key);
            }
        };
        uiHandler.postDelayed(pendingRunnable, delayMillis);
        // The progress dialog is shown right after the post. The runnable hides it before running
        // the check, so it stays up for the whole delay.
        showProgressDialog(getContext().getString(StringResources.waitMessage));
    }

    private void hideKeyboard() {
        try {
            Config.dismissKeyboard(getActivity());
        } catch (Exception e) {
        }
    }

    // Listens for the latest cached attendance entry whose queryEvent matches queryValue
    private void listenToAttendanceCache(String queryValue, User user) {
        // Builds the path organization / attendanceCacheData / cacheKey, so cacheKey must be set
        // before this runs.
        Query cacheRef = Helper.clientOrgRef(getContext())
                .K(user.getOrganization())
                .K("attendanceCacheData")
                .K(cacheKey);
        cacheRef.q(true);
        attendanceQuery = cacheRef.t("queryEvent").l(queryValue).s(1);
        // The listener is attached only after the query has been fully built.
        attendanceQuery.d(attendanceCacheListener);
    }

    private void onUserFetched(Task task) {
        checkedInUser = (User) task.getResult();

        // The kiosk extras are filled in only when preferences are loaded and kiosk mode is on.
        if (preferences != null && preferences.getIsKiosk()) {
            setKioskUserDetailinExtraMap(checkedInUser);
        }
        // With a pending check-out, the details layout replaces the list.
        if (checkOutPending) {
            detailsLayout.setVisibility(VISIBLE);
            listLayout.setVisibility(GONE);
        }
        // The cache is cleared for the fetched user before the attendance state is set below.
        if (addAnotherEnabled) {
            clearAttendanceCache(checkedInUser);
        }

        // When cameraEnabled is set, the kiosk state is reset and the kiosk path is used.
        // Otherwise the normal path gets the fetched user.
        if (cameraEnabled) {
            resetKioskState();
            setKioskAttendance(task);
        } else {
            setNormalAttendance((User) task.getResult());
        }

        // The org locations are loaded only when at least one of the in or out QR configs is set.
        // If both are null, empty or "none" (any case), the method returns here and skips that
        // load.
        if (lastError == null || lastError.equalsIgnoreCase("") || lastError.equalsIgnoreCase("none")) {
            // Reached only when the in-QR config is unset, so the out-QR config alone decides
            // whether to go on.
            if(attendanceOutQrConfig == null || attendanceOutQrConfig.equalsIgnoreCase("") || attendanceOutQrConfig.equalsIgnoreCase("none")){
                return;
            }
        }

        if(OrgConfigCache.getConfigLocations(this.getContext())!= null){
            // Keeps a reference to this view so the continuation below can hand the config task to
            // saveOrgLocations.
            ShiftAttendanceView o = this;
            // getConfigLocations is called a second time here, so the task used is the one this
            // call returns, not the one null-checked above.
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
                // One ProgressDialog is created lazily and reused. Later calls only change its
                // message and show it again.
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
        // Posted to the main looper so the dialog is built on the UI thread, whichever thread
        // delivered the scan event.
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
                                // On cancel, the loading state follows the event direction: true
                                // for a check-in event, false otherwise. OK does nothing.
                                if (event.isCheckIn()) {
                                    setLoading(true);
                                } else {
                                    setLoading(false);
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
        // The add-another control is shown only when the feature is enabled and the caller passes
        // true. Every other combination hides it.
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
                // There are three cases. A non-empty first value is shown, and the second line
                // appears only if the last value is also non-empty. An empty first value shows the
                // fixed "Department -  None" text. A null first value hides the line.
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
                // The "hh:mm aaa" pattern gives a 12-hour time. The two replace calls then
                // upper-case the marker, so "09:05 am" becomes "09:05 AM".
                String colonTime = android.text.format.DateFormat.format("hh:mm aaa", new Date(Calendar.getInstance().getTimeInMillis())).toString();
                colonTime = colonTime.replace("am", "AM");
                colonTime = colonTime.replace("pm", "PM");

                // "MMM dd" gives a short month and a two-digit day, for example "Mar 07".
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
        // INVISIBLE keeps the out-panel's space in the layout, while the checked-in layout is
        // removed entirely with GONE.
        clockOutPanel.setVisibility(INVISIBLE);
        bottomLayout.setVisibility(INVISIBLE);
        checkedInLayout.setVisibility(GONE);
        actionLayout.setVisibility(INVISIBLE);
        checkInButton.setVisibility(VISIBLE);
        checkOutButton.setVisibility(GONE);
        contentLayout.setVisibility(VISIBLE);
        checkedInLabel.setVisibility(INVISIBLE);
        // With a pending check-out, the time, location and note rows keep their space but their
        // values stay hidden until filled.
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
                    // This dialog stays cancelable, unlike the error and info dialogs.
                    alExit.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alExit.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alExit.dismiss();
                            // Only a pending check-out triggers a status refresh after dismissal.
                            // Other messages just close.
                            if (isPendingCheckout) {
                                refreshStatus();
                            }

                        }
                    });

                    alExit.show();
                }
            }
        } catch (Exception e) {
        }
    }

}
