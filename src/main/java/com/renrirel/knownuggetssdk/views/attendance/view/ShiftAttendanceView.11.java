package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.bus.events.AttendanceGeoActivityEvent;
import com.renrirel.knownuggetssdk.bus.events.EndShiftImageEvent;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.bus.events.StartShiftImageEvent;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.TimeFormatter;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.calmenia.MaskRecognizer;
import tasks.BackgroundTask;
import tracking.Tracker;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract , ShiftCameraCallback  {

    private ShiftAttendanceCallbacks attendanceCallbacks;
    private ShiftSuccessMessageListener shiftSuccessMessageListener;
    private ShiftListItem shiftListItem;
    private User user;
    private AttendancePresenterContract presenter;
    private DatabaseReference databaseReference;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private ImageView imageView;
    private boolean viewReady;
    private Button checkInButton;
    private BroadcastReceiver bluetoothReceiver;
    private Project project;
    private Button checkOutButton;
    private Button actionButton;
    private TextView titleText;
    private TextView subtitleText;
    private String eventKey;
    private String cacheKey;
    private AttendanceEvent attendanceEvent;
    private Runnable pendingRunnable;
    private LinearLayout headerLayout;
    private Preferences preferences;
    private LinearLayout bodyLayout;
    private LinearLayout footerLayout;
    private ShiftListItem selectedShift;
    private TextView infoText;
    private Query attendanceQuery;
    private TextView detailText;
    private KBeacon beacon;
    private String beaconName;
    private ArrayList beaconList = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean beaconEnabled = false;
    private boolean busy = false;
    private boolean active = false;
    private BackgroundTask asyncTask;
    private KBeacon selectedBeacon = null;
    private String attendanceMode = "default";
    private boolean bleScanning = false;
    private String cachedNotes = "";
    private boolean checkInInProgress = false;
    private boolean retryPending = false;
    private boolean disableGps = false;
    private String lastError = "none";
    private long lastCheckInClick = 0;
    private long endedAt = 0;
    private ProgressDialog progressDialog;
    private String lastError2 = "";
    private HashMap attendanceExtras = new HashMap();
    private boolean facialCheck = false;
    private boolean isGeofenceChecked = false;
    private int attemptCount = 0;
    private boolean checkInInProgress2 = false;


    public void campedONBeacon(KBeacon beacon) {
        selectedBeacon = beacon;
        updateStatusText(getContext().getString(R.string.known_android_sdk_let_there_be_lock) + " " + beacon.getName());
        LogHelper.logDebug("AttendanceView", "Camped beacon name : " + beacon.getName());
    }

    @Override
    public void campedOffBeacon(KBeacon beacon) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            updateStatusText(getContext().getString(R.string.known_android_sdk_opps));
        }
        LogHelper.logDebug("AttendanceView", "Exited beacon name : " + beacon.getName());
    }

    @Override
    public void checkedInMulti() {

    }

    @Override
    public void checkedOutMulti() {

    }

    /**
     * With beacon attendance active and Bluetooth on, both buttons are greyed and disabled for one
     * second so beacon ranging can settle before an action.
     */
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

    public interface ShiftAttendanceCallbacks {

        void setCheckIn();

        void setCheckOut();
    }

    public interface ShiftSuccessMessageListener {
        void onCloseClicked();
    }

    public interface AttendanceViewPermCallbacks {

        void requestLocCamPerm();

        void requestCamPerm();

        void requestLocPerm();

        void openPermSettings();
    }

    private interface MSNAVCONSTANTS {
    }

    private AttendanceViewPermCallbacks permCallbacks;

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onAttendanceGeoActivityEvent(AttendanceGeoActivityEvent attendanceGeoActivityEvent) {

        // Cancelling unregisters this view from the event bus, so no further attendance, QR or
        // image events reach it until it registers again.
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

            // Set after the handler runs, so the handler itself sees the previous value.
            retryPending = true;

            return;

        } else if (attendanceGeoActivityEvent.isCheckInAnyway()) {

            checkIn();

        } else if (attendanceGeoActivityEvent.isCheckOutAnyway()) {

            checkOut();

        }

        // Reached on cancel-less paths only: after "anyway" actions or an event with no recognised
        // flag, the project is cleared and check-in is marked in progress.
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
                    false, new AlertDialogHelper.DialogClickListener() {
                        @Override
                        public void onCancelClicked() {

                        }

                        @Override
                        public void onOkClicked() {
                            // Builds a shift item from the open event so check-out can run against
                            // the shift that was actually clocked into, not the one tapped.
                            ShiftListItem openShift = new ShiftListItem();
                            openShift.setKey(lastEvent.getShiftId());
                            openShift.setShiftDay(lastEvent.getShiftDay());
                            openShift.setClockin(lastEvent.getCreatedAt());
                            openShift.setLocationId(lastEvent.getLocationId());
                            // Scan is marked in progress before check-out so the scan flow treats
                            // this as an active action.
                            setScanInProgress(ShiftAttendanceView.this, true);
                            onCheckOutBtnClicked(openShift, beacons, beacon, key, lastEvent);
                        }
                    });

            // The tapped shift is not checked into here; the user must tap again after the
            // previous shift is closed.
            return;

        }

        // Shift state is set, selection cleared and the view refreshed only once initialisation
        // completes.
        initializeView().i(new Continuation() {
            @Override
            public Object then(Task task) {
                setShiftItem(ShiftAttendanceView.this, item);
                clearSelectedUser(ShiftAttendanceView.this);
                refreshAfterAction(ShiftAttendanceView.this);
                return null;
            }
        });

    }

    public void onCheckOutBtnClicked(ShiftListItem item, ArrayList<KBeacon> beacons, KBeacon beacon, String key, AttendanceEvent lastEvent) {

        cacheKey = key;

        // Without a last event the previously stored event and key are kept.
        if (lastEvent != null) {

            attendanceEvent = lastEvent;

            eventKey = lastEvent.getKey();

        }

        // Uses the item's clock-in time in the dialog text, so the item must carry a clock-in
        // value.
        showConfirmDialog(item, beacons, beacon,
                getContext().getString(R.string.clocked_in_at) + TimeFormatter.formatTime(item.getClockin()));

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

            // Check-out taps are throttled to one per second using endedAt as the last tap time.
            if (System.currentTimeMillis() - endedAt > 1000L) {

                endedAt = System.currentTimeMillis();

                onCheckOutBtnClicked(shiftListItem, beaconList, beacon, cacheKey, attendanceEvent);

            }

        } else if (id == R.id.notes_reset) {

            resetNotes();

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

            // Any result other than 0 (PERMISSION_GRANTED) shows the alert once and stops; an
            // empty array shows nothing.
            if (result != 0) {

                showPermissionAlert();

                return;

            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {

            // Only an intent carrying an attendanceEvent and a known user updates the view;
            // otherwise the result is ignored.
            AttendanceEvent event = (AttendanceEvent) data.getSerializableExtra("attendanceEvent");

            if (event != null && user != null) {

                eventKey = event.getKey();

                setNormalAttendanceViewStatesAfterCheckedIn(event);

                handleAttendanceEvent(event);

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
        super.onDetachedFromWindow();
    }

    /**
     * Holds the view weakly so a delayed timeout message cannot keep a detached view alive; if the
     * view is gone the message does nothing.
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
                // On timeout the fetch state is reset first, then the user is told, then the
                // dialog helper is dismissed if one exists.
                refreshStateAfterFetch(view);
                showMessage(view, view.getContext().getString(R.string.projects_load_timeout));
                CancellationTokenSource dialogHelper = getDialogHelper(view);
                if (dialogHelper != null)
                    dialogHelper.a();
            }
        }

    }

    public boolean isDeveloperOptionOn(Context context) {

        // Returns true only while busy and when the developer settings flag is present and not
        // "0".
        return busy

                && Settings.Global.getString(context.getContentResolver(), "development_settings_enabled") != null

                && !Settings.Global.getString(context.getContentResolver(), "development_settings_enabled").equals("0");

    }

    public boolean isHighAccuracyLocationModeEnabled() {

        // With GPS disabled the high accuracy requirement is treated as met.
        if (disableGps) {

            return true;

        }

        int locationMode;

        try {

            locationMode = Settings.Secure.getInt(getContext().getContentResolver(), "location_mode");

        } catch (Settings.SettingNotFoundException e) {

            e.printStackTrace();

            // A missing setting counts as not high accuracy.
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

    /**
     * Replaces the stored list with the latest ranging result; the next check-in or check-out uses
     * it.
     */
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

        // Unregistering a receiver that was never registered throws, so this relies on
        // bluetoothReceiver being set only once registered.
        if (null != bluetoothReceiver) {

            getContext().unregisterReceiver(bluetoothReceiver);

        }

        // The background task is cancelled and dropped so its result cannot update a cleaned-up
        // view.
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

            // Unregister can throw if the receiver was never registered; the error is logged and
            // detach continues.
            try {

                getContext().unregisterReceiver(bluetoothStateReceiver);

            }catch(Exception e){

                e.printStackTrace();

            }



        // Guarded because unregistering a subscriber that is not registered throws on the event
        // bus.
        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);

            LogInstrumentation.d("ShiftAttendanceView", "event UNRegistered" + this);

        }

        removeAttendanceListener();


        cancelKioskTimeout();

    }

    public void callCheckIn(byte[] imageInByte) {

        // Facial check with geofence not yet checked submits the image directly in "both" or
        // "default" mode; check-out does this only in "both".
        if (facialCheck && !isGeofenceChecked && (attendanceMode.equalsIgnoreCase("both") || attendanceMode.equalsIgnoreCase("default"))) {

            submitAttendance(imageInByte, true);

            isGeofenceChecked = false;

        } else if (lastError2 != null && !lastError2.isEmpty()) {

            Bitmap imageToRecognize = BitmapFactoryInstrumentation.decodeByteArray(imageInByte, 0, imageInByte.length);

            MaskRecognizer maskRecognizer = new MaskRecognizer();

            maskRecognizer.recognizeMask(getContext(), imageToRecognize, lastError2, new MaskRecognizer.CallBack() {
                @Override
                public void onSuccess() {
                    startCheckIn(imageInByte);
                }

                @Override
                public void onFailure(String eventKey) {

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

            maskRecognizer.recognizeMask(getContext(), imageToRecognize, lastError2, new MaskRecognizer.CallBack() {
                @Override
                public void onSuccess() {
                    checkOutWithLocation(imageInByte);
                }

                @Override
                public void onFailure(String eventKey) {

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

        FileLogger.writeLogFile("AttendanceView before on checkIn Image event", "know camera log.txt");


        FileLogger.writeLogFile("AttendanceView after on checkIn Image event", "know camera log.txt");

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


    public interface AttendanceViewListener {

        String getApiKey();

        void onViewHistoryClicked(User user, boolean showActivityCard, boolean showSubmit, String continueSession);

        void onCheckInClicked(Context context, boolean useCamera, ShiftCameraCallback qrScanner);
        void onCheckOutClicked(Context context, boolean useCamera, ShiftCameraCallback qrScanner);

    }

    public static class MsNavFbHelper {

        /**
         * Loads the organisation's active service orders once, ordered by createdAt, and completes
         * the returned task with the list; the list is empty when the node has no value.
         */
        public static Task getServiceOrders(final Context context, final CancellationToken cancellationToken) {
            final TaskCompletionSource completionSource = new TaskCompletionSource();
            final List<ServiceOrders> serviceOrders = new ArrayList<>();
            String clientKey = DataUtils.getOrganization(context);
            final Query ref = Helper.clientOrgRef(context).K(clientKey).K("config").K("serviceOrders").K("activeOrders");
            ref.t("createdAt");
            ref.q(true);
            ref.d(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Detaching inside the first callback makes this a single read; without it
                    // every later change would call setResult on an already completed task.
                    ref.w(this);
                    // Cancellation is checked only after the data arrives, so the read still
                    // happens and its result is dropped.
                    if (cancellationToken != null && cancellationToken.a()){
                        completionSource.b();
                    } else {
                        if (snapshot.h() != null) {
                            for (DataSnapshot shotshot : snapshot.d()) {
                                try {
                                    ServiceOrders myServiceOrders = shotshot.i(ServiceOrders.class);
                                    if (myServiceOrders != null) {
                                        // The snapshot key is copied onto the model because the
                                        // stored value does not carry its own key; later selection
                                        // relies on it.
                                        myServiceOrders.setKey(shotshot.f());
                                        serviceOrders.add(myServiceOrders);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            completionSource.d(serviceOrders);
                        } else {

                            completionSource.d(serviceOrders);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Database errors surface as a failed task with no list.
                    completionSource.b();
                }
            });
            return completionSource.a();
        }

        public static Task getServiceCodes(final Context context, String type, final CancellationToken cancellationToken) {
            final TaskCompletionSource completionSource = new TaskCompletionSource();
            // Reads every service code under the given type key with keepSynced on; unlike
            // getServiceOrders there is no ordering, no key copied onto each item, and a child
            // that maps to null is still added to the list.
            final List<ServiceCode> serviceCodes = new ArrayList<>();
            String clientKey = DataUtils.getOrganization(context);
            final DatabaseReference ref = Helper.clientOrgRef(context).K(clientKey).K("config").K("serviceOrders").K("serviceCodes").K(type);
            ref.q(true);
            ref.d(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The listener is removed on the first callback, so this behaves as a one-shot
                    // read and later changes at this path are not delivered.
                    ref.w(this);
                    // A cancelled token fails the task even though data arrived; callers must
                    // treat cancellation and a database error the same way.
                    if (cancellationToken != null && cancellationToken.a()){
                        completionSource.b();
                    } else {
                        // An empty or missing node still completes with an empty list rather than
                        // failing, so callers only see failure on cancellation or a database
                        // error.
                        if (snapshot.h() != null) {
                            for (DataSnapshot shotshot : snapshot.d()) {
                                try {
                                    ServiceCode serviceCode = shotshot.i(ServiceCode.class);
                                    serviceCodes.add(serviceCode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            completionSource.d(serviceCodes);
                        } else {

                            completionSource.d(serviceCodes);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    completionSource.b();
                }
            });
            return completionSource.a();
        }
    }

    /**
     * Re-enables the check-out button after a timeout, but only while clock-out is still enabled
     * for the view, and stops tracking.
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
                resetDisplay(view);
                getCheckOutButton(view).setEnabled(true);
                Tracker.getInstance().stop();
            }
        }
    }

    /**
     * Same as the check-out timeout, guarded by whether clock-in is still allowed for the view.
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
                refreshStatus2(view);
                getCheckInButton(view).setEnabled(true);
                Tracker.getInstance().stop();

            }
        }
    }


}
