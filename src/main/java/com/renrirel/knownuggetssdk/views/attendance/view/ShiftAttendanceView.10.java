package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.PreferencesMirror;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenter;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import background.BackgroundTask;
import dialogs.UsersListDialog;
import init.SdkInitializer;
import org.greenrobot.eventbus.EventBus;
import project.ProjectRepository;
import userlist.UsersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    private ServiceOrders serviceOrders;
    private ServiceCode serviceCode;
    private ShiftListItem shiftListItem;
    private User currentUser;
    private User checkedInUser;
    private TextView checkInStatusText;
    private AttendancePresenterContract presenter;
    private DatabaseReference assignedProjectsRef;
    private LinearLayout infoLayout;
    private LinearLayout notesLayout;
    private LinearLayout checkInDetailsLayout;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private Button checkInButton;
    private Button checkOutButton;
    private AttendanceViewPermCallbacks permCallbacks;
    private Button actionButton;
    private LinearLayout checkInLayout2;
    private BackgroundTask backgroundTask;
    private TextView dateText;
    private LinearLayout beaconLayout;
    private String currentUserKey;
    private TextView checkedInLabel;
    private LinearLayout extraLayoutE;
    private String cacheKey;
    private TextView timerText;
    private TextView selectedProjectText;
    private boolean bluetoothOn;
    private TextView selectedUserText;
    private boolean checkingOut;
    private LinearLayout contentLayout;
    private LinearLayout checkOutLayout2;
    private LinearLayout breakLayout;
    private AttendanceViewListener attendanceListener;
    private LinearLayout errorLayout;
    private ProjectsTimeOutHandler timeOutHandler;
    private KBeacon beacon;
    private boolean addAnotherEnabled;
    private boolean checkOutPending;
    private String checkInProject;
    private TextView orderNumberText;
    private TextView serviceCodeText;
    private TextView turboText;
    private Query attendanceQuery;
    private TextView hoursText2;
    private Query cacheQuery;
    private TextView projectNameText;
    private TextView durationText;
    private RelativeLayout emptyStateLayout;
    private RelativeLayout checkedInLayout;
    private RelativeLayout centerLayout;
    private RelativeLayout clockOutPanel;
    private RelativeLayout bottomLayout;
    private ProgressDialog progressDialog;
    private long checkInTime2 = 0L;
    private Handler timerHandler = new Handler();
    private boolean autoCheck = true;
    private ArrayList beacons = new ArrayList<>();
    private ArrayList beaconList = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean busy = false;
    private boolean beaconEnabled = false;
    private boolean beaconOptional = false;
    private boolean attendanceStarted = false;
    private boolean cancelled = false;
    private boolean active = false;
    private KBeacon selectedBeacon = null;
    private Handler checkInHandler = new Handler();
    private Handler checkOutHandler = new Handler();
    private boolean bleScanning = false;
    private String apiKey = "";
    private String checkOutNote = "";
    private String serviceOrderId = "";
    private String turboChargerCode = "";
    private boolean disableGps = false;
    ArrayList cachedUsersArray = new ArrayList<>();
    private boolean checkedOutSessionStarted = false;
    private HashMap extraMap = new HashMap<>();
    private HashMap propertiesMap = new HashMap<>();
    private boolean pendingAction = false;
    private boolean photoCaptured = false;
    private byte[] photoBytes = null;

    public interface AttendanceViewListener {
        String getApiKey();

        void onCheckInClicked(Context context, boolean hasPermissions, ShiftCameraCallback callback);

        void onCheckOutClicked(Context context, boolean hasPermissions, ShiftCameraCallback callback);

        void onViewHistoryClicked(User user, boolean showSectionHeader, boolean disableSectionHeader, String currentProject);
    }

    /**
     * Posts to a view through a WeakReference so a pending timeout message does not keep the view
     * alive; once the view is collected the message does nothing.
     */
    private static class ProjectsTimeOutHandler extends Handler {

        private WeakReference viewRef;

        ProjectsTimeOutHandler(ShiftAttendanceView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShiftAttendanceView view = (ShiftAttendanceView) viewRef.get();
            if (view != null) {
                ShiftAttendanceView.stopProjectsLoading(view);
                ShiftAttendanceView.showMessage(view, view.getContext().getString(ResourceIds3.projectsTimeoutMessage));
                CancellationTokenSource dialogHelper = ShiftAttendanceView.getDialogHelper(view);
                if (dialogHelper != null) {
                    dialogHelper.cancel();
                }
            }
        }
    }

    /**
     * Does nothing if extraMap is null. Otherwise it marks the attendance as kiosk and stores the
     * kiosk user and properties.
     */
    private void setKioskUserDetailinExtraMap(User user) {
        HashMap map = extraMap;
        if (map != null) {
            map.put("isKiosk", Boolean.TRUE);
            extraMap.put("kioskUser", user);
            extraMap.put("kiosk", getKioskPropertyMap());
        }
    }

    /**
     * While bluetoothOn is true, the check-in form is reset with the order-number chain cleared.
     * Otherwise the cache listener is attached only when addAnotherEnabled is true.
     */
    private void setNormalAttendance(User user) {
        hideLoadingLayouts();
        setNormalAttendanceInitialViewStates(user);
        updateSpecialField();
        enableSpecialField();
        if (bluetoothOn) {
            hideAddAnother();
            showCheckInLayout();
            resetCheckInFlags();
            clearNotes();
            clearSpecialField();
            resetStatusTexts();
            clearFields("orderNumber");
        } else {
            setNormalAttendanceEventListener(user);
        }
    }

    /**
     * The active flag means the check-in just happened on this device, so the clock starts now and
     * the flag is used up. Otherwise the event's own creation time is used, so the timer carries
     * on from the stored check-in.
     */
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

        // With empty notes, the notes layout is INVISIBLE and still takes up space. With notes, it
        // is GONE. getNotes() must not be null here.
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
        view.setLoading(loading);
    }

    /**
     * Clears autoCheck and removes the pending timer callback so the display stays at zero.
     */
    private void stopTimer() {
        autoCheck = false;
        timerText.setText("0:00:00");
        Handler timerHandler = this.timerHandler;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * Resets the form to its not-checked-in state: the timer reads zero, the project goes back to
     * the default, and autoCheck is turned off.
     */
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
        view.photoBytes = photo;
    }

    static void onUserListLoaded(ShiftAttendanceView view, Task task) {
        view.onUserListLoaded(task);
    }

    private void refreshNormalAttendance() {
        setNormalAttendance(checkedInUser);
    }

    /**
     * Removes this user's entry under attendanceCacheData for the current cacheKey.
     */
    private void clearAttendanceCache(User user) {
        Helper.clientOrgRef(getContext()).K(user.getOrganization()).K("attendanceCacheData").K(cacheKey).q(true);
    }

    /**
     * When Bluetooth is off, the status shows the Bluetooth state instead of the beacon state. A
     * null adapter falls through to the beacon message.
     */
    private void updateBeaconStatus() {
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            updateBluetoothViews();
            return;
        }
        if (selectedBeacon == null) {
            setStatusMessage(getContext().getString(ResourceIds3.noBeaconSelected));
            return;
        }
        setStatusMessage(getContext().getString(ResourceIds3.beaconSelected) + " " + selectedBeacon.getName());
    }

    static boolean isBleScanning(ShiftAttendanceView view) {
        return view.bleScanning;
    }

    static void setCheckInProject(ShiftAttendanceView view, String checkInProject) {
        view.checkInProject = checkInProject;
    }

    static void refreshState(ShiftAttendanceView view) {
        view.refreshState();
    }

    /**
     * The order matters: the beacon selection and the current user are cleared before refreshUsers
     * reloads the list.
     */
    private void resetUserSelection() {
        cancelled = false;
        updateBluetoothViews();
        resetBeaconSelection();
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
            // Turbo is reset to null, not "", so code that reads turboChargerCode must handle
            // null.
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
        view.processLocation(task);
    }

    /**
     * Builds the view and starts the async load. The returned task completes only after the whole
     * chain succeeds.
     */
    private Task initView() {
        bolts.TaskCompletionSource completionSource = new bolts.TaskCompletionSource();
        if (Helper.isAuthenticated(getContext()) && LayoutInflater.from(getContext()) != null) {
            LayoutInflater.from(getContext()).inflate(ResourceIds2.shiftAttendanceLayout, this, true);
            presenter = new AttendancePresenter(this);
            presenter.getSpecialField(getContext());
            bindViews();
            setListeners();
            setupViews();
            SdkInitializer.initialize(getContext());
            // Preferences, then projects, then the user are loaded one after another.
            PrefsStore.getPreferences(getContext()).l(new Continuation() {
                @Override
                public Task then(Task task) {
                    // A null preferences result ends the chain quietly with no failure handling,
                    // and projects are never requested.
                    if (!task.isCancelled() && !task.isFaulted()) {
                        if (task.getResult() != null) {
                            ShiftAttendanceView.applyPreferencesToView(ShiftAttendanceView.this, (Preferences) task.getResult());
                            return ProjectRepository.getProjectKeys(ShiftAttendanceView.this.getContext());
                        }
                        return null;
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            }).l(new Continuation() {
                @Override
                public Task then(Task task) {
                    if (!task.isCancelled() && !task.isFaulted()) {
                        ArrayList list = (ArrayList) task.getResult();
                        return ProjectRepository.getProjects(ShiftAttendanceView.this.getContext(), list);
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            }).l(new Continuation() {
                @Override
                public Task then(Task task) {
                    // The user is looked up by cacheKey, so cacheKey must be set before this stage
                    // runs.
                    if (!task.isCancelled() && !task.isFaulted()) {
                        ShiftAttendanceView.handleProjectsResult(ShiftAttendanceView.this, task);
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        return Helper.getUser(ShiftAttendanceView.getCacheKey(view), view.getContext());
                    }
                    ShiftAttendanceView.handleLoadFailure(ShiftAttendanceView.this);
                    return null;
                }
            }).i(new Continuation() {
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
            // The API key is read right after the chain is started, before any of its stages have
            // run. It stays empty when no listener is attached yet.
            AttendanceViewListener attendanceListener = this.attendanceListener;
            if (attendanceListener != null) {
                apiKey = attendanceListener.getApiKey();
            }
        }
        // If the user is not authenticated, nothing is inflated and the returned task never
        // completes.
        return completionSource.getTask();
    }

    /**
     * The confirm button sends the action to the timeout handler or the normal handler depending
     * on isTimeOut, then dismisses the dialog. Nothing is shown when the activity is finishing or
     * the dialog has no window, and exceptions are swallowed.
     */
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
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    // requestFeature must run before show() because the window's content is built
                    // at that point.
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

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which also clears the selected
     * user.
     */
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
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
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

    static ArrayList getBeaconList(ShiftAttendanceView view) {
        return view.beaconList;
    }

    static void setServiceOrders(ShiftAttendanceView view, ServiceOrders serviceOrder) {
        view.serviceOrders = serviceOrder;
    }

    static void setHeaderVisible(ShiftAttendanceView view, boolean visible) {
        view.setHeaderVisible(visible);
    }

    private void saveCheckInProject() {
        PreferencesMirror.saveValue(getContext(), "checkInProject", "project", checkInProject);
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
        switchToNormalLayout();
    }

    static BluetoothAdapter getBluetoothAdapter(ShiftAttendanceView view) {
        return view.bluetoothAdapter;
    }

    static void setServiceCode(ShiftAttendanceView view, ServiceCode serviceCode) {
        view.serviceCode = serviceCode;
    }

    static void showCheckInLayout(ShiftAttendanceView view) {
        view.showCheckInLayout();
    }

    /**
     * The stored project and the visible label are both set to the same default string so they
     * match.
     */
    private void setDefaultProject() {
        checkInProject = getContext().getString(ResourceIds3.defaultProject);
        selectedProjectText.setText(getContext().getString(ResourceIds3.defaultProject));
    }

    /**
     * A null list shows nothing. Picking a user without network shows a message and leaves the
     * selection as it is.
     */
    private void showUsersListDialog(List list) {
        try {
            if (list != null && !getActivity().isFinishing()) {
                UsersListDialog usersListDialog = new UsersListDialog();
                usersListDialog.setShowClearSelection(true);
                usersListDialog.setUsers(list);
                usersListDialog.setListener(new UsersAdapter.UserClickListener() {
                    @Override
                    public void onClearSelectionClicked() {
                        ShiftAttendanceView.clearSelectedUser(ShiftAttendanceView.this);
                    }

                    @Override
                    public void onUserItemClicked(User user) {
                        if (!NetworkUtils.isNetworkAvailable(ShiftAttendanceView.this.getContext())) {
                            ShiftAttendanceView.showNoNetworkMessage(ShiftAttendanceView.this);
                            return;
                        }
                        ShiftAttendanceView.applyUser(ShiftAttendanceView.this, user);
                    }
                });
                // Assumes the context is an AppCompatActivity. Any other context throws, and the
                // exception is swallowed, so no dialog appears.
                usersListDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "UsersListDialog");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reuses one ProgressDialog across calls and only updates its message. The user can cancel it.
     */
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
        view.resetCheckInForm();
    }

    /**
     * Keeps the assignedProjects node of this user synced, then attaches the listener. cacheKey
     * must already be set.
     */
    private void listenAssignedProjects() {
        String organization = DataUtils.getOrganization(getContext());
        assignedProjectsRef = Helper.clientOrgRef(getContext()).K(organization).K("users").K(cacheKey).K("assignedProjects");
        assignedProjectsRef.keepSynced(true);
        assignedProjectsRef.d(assignedProjectsListener);
    }

    /**
     * When GPS is disabled, location permission counts as granted. The two flags passed to the
     * permission dialog say which permission is missing: (false,false) means both, (true,false)
     * means location only, and (false,true) means camera only. The listener is called only when
     * both permissions are granted.
     */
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
        switchToKioskLayout();
    }

    /**
     * Registers the receiver on every call, but registers with EventBus only once. Calling attach
     * twice adds a second receiver.
     */
    public void attach() {
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            LogInstrumentation.d("ShiftAttendanceView", "event Registered " + this);
        }
    }
}
