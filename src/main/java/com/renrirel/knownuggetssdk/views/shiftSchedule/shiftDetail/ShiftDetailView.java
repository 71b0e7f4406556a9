/*
 * Shows one shift's details inside an activity and lets the current user drop the shift, accept it
 * when it is open, or clock in and out. initView inflates the layout and reads the launch extras.
 * setShiftDetail then stores the shift and user, loads preferences, waits for the latest
 * attendance cache entry, starts a beacon scan when one is enabled, binds the shift and subscribes
 * to the daily staff updates. Firebase listeners keep the shift node, the staff list and the
 * attendance event current. Button states follow from the owner, the leave type, today's date and
 * that event. Beacon scan results arrive through BeaconApiHelper callbacks and go with the shift
 * to a ShiftAttendanceView on each clock press, and onDetachedFromWindow removes the staff and
 * cache listeners and both receivers.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import app.theme.ColorUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.customViews.ReadMoreTextView;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftDetailUserListItem;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PreferencesMirror;
import com.renrirel.knownuggetssdk.views.attendance.view.ShiftAttendanceView;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.renrirel.knownuggetssdk.views.shiftSchedule.dataHelper.ShiftListItemDataHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;

/**
 * The host context must be an AppCompatActivity that implements ShiftDetailViewListener. For clock
 * presses it must also implement ShiftAttendanceView's permission and success-message callbacks,
 * since onClick casts the context to each of them.
 */
@Instrumented
public class ShiftDetailView extends RelativeLayout implements
        View.OnClickListener, ShiftAttendanceView.ShiftAttendanceCallbacks, BeaconApiHelper.BeaconApiListener {
    private Toolbar toolbar;
    private TextView titleText;
    private TextView roleText;
    private TextView clockText;
    private TextView dateText;
    private TextView shiftNameText;
    private TextView locationText;
    private Button dropButton;
    private Button acceptButton;
    private Button checkInButton;
    private Button checkOutButton;
    private TextView staffCountText;
    private RecyclerView staffRecycler;
    private ConstraintLayout shiftContainer;
    private ShiftUserListAdapter staffAdapter;
    /**
     * Holds ShiftDetailUserListItem entries for the staff recycler. attendanceListener fills it,
     * and entries are matched by key on change or removal.
     */
    private ArrayList staffList = new ArrayList<>();
    private boolean fromSuperHome;
    private String userId;
    private ShiftListItem shiftItem;
    private String shiftTag = "";
    private ShiftDetailViewListener listener;
    /**
     * These flags start false and hold preference values only after applyPreferences has run.
     */
    private Boolean isDropEnabled = false;
    private Boolean hideAttendance = false;
    private ArrayList attendanceViews = new ArrayList<>();
    private ShiftAttendance attendanceView;
    private Boolean beaconEnabled = false;
    private Boolean beaconClockOutEnabled = false;
    private Boolean beaconOptional = false;
    private BeaconApiHelper beaconApiHelper;
    private LinearLayout beaconBanner;
    private TextView beaconStatusText;
    /**
     * These are static, so every instance shares them until detach, Bluetooth off or leaving a
     * beacon clears them. scannedBeaconList replaces the list object itself.
     */
    public static ArrayList beaconList = new ArrayList<>();
    public static KBeacon connectedBeacon = null;
    private LinearLayout clickableRow;
    /**
     * Holds the elapsedRealtime of the last accepted click. onClick ignores any click within 2000
     * ms of it.
     */
    private long lastClickTime = 0;
    private LinearLayout durationRow;
    private TextView durationText;
    private LinearLayout breakRow;
    private TextView breakText;
    private LinearLayout notesRow;
    private ReadMoreTextView notesText;
    private TextView maskText;
    private int staffCount = 0;
    private BroadcastReceiver locationReceiver;
    /**
     * listenShiftDayStatus sets this from whether the shift node exists, and clock-in is refused
     * while it is false.
     */
    private boolean canCheckIn = true;
    /**
     * Holds the newest entry of the user's attendance cache, ordered by createdAt. It stays null
     * until fetchAttendanceCache sees data.
     */
    private AttendanceEvent attendanceEvent;
    /**
     * Null on devices without Bluetooth; the location receiver and setShiftDetail check for that
     * before calling isEnabled.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    private Handler progressHandler;
    private Runnable dismissRunnable;
    private Handler loadingHandler;
    private Runnable loadingRunnable;
    /**
     * Taken from the isFromSuperHome extra. When true, revealing the clock-in or clock-out button
     * presses it 700 ms later.
     */
    private boolean autoClick = false;
    private boolean isKiosk = false;
    /**
     * Debounces cache snapshots. It is replaced on every snapshot and cancelled on detach.
     */
    private Timer timer = new Timer();
    private boolean autoEndShift;
    /**
     * Keeping these references lets a new subscription or onDetachedFromWindow remove the listener
     * that is currently attached.
     */
    private DatabaseReference dailyUpdateRef;
    private Query cacheQuery;
    private ValueEventListener cacheListener;

    /**
     * Every constructor funnels into initView. With a context that is not a
     * ShiftDetailViewListener, the view stays empty and its child fields stay null.
     */
    public ShiftDetailView(Context context) {
        super(context);
        initView(context, null);
    }

    public ShiftDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ShiftDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    // Package access for the transaction handlers of this package
    static ShiftDetailViewListener listenerOf(ShiftDetailView view) {
        return view.listener;
    }

    static String userIdOf(ShiftDetailView view) {
        return view.userId;
    }

    /**
     * Delegates to the private instance method, which catches and logs any exception thrown by
     * Toast.
     */
    static void showToast(ShiftDetailView view, String message) {
        view.showToast(message);
    }

    private void updateRoleLabel() {
        if (roleText == null || shiftItem == null || shiftItem.getShiftMap() == null) {
            if (roleText != null) {
                roleText.setVisibility(GONE);
            }
            return;
        }

        // ShiftDetailHelper reads the role out of the shift map; a null or empty answer hides the
        // label instead of showing blank text.
        String role = ShiftDetailHelper.Companion.getShiftRoleName(
                shiftItem.getShiftMap()
        );

        if (role == null || role.isEmpty()) {
            // Hide if not available
            roleText.setVisibility(GONE);
            return;
        }

        roleText.setVisibility(VISIBLE);
        roleText.setText(role);
    }

    /**
     * The adapter is created once and reused. It is handed the same staffList object that
     * attendanceListener later fills and sorts.
     */
    private void setupStaffList() {
        staffRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        if (staffAdapter == null) {
            staffAdapter = new ShiftUserListAdapter();
        }
        staffRecycler.setAdapter(staffAdapter);
        staffAdapter.setShiftDetailUserListItems(staffList, false, false);
    }

    private void setupToolbar() {
        try {
            // The cast to AppCompatActivity and the toolbar calls sit inside a try, so a failure
            // leaves the screen without an up button instead of crashing.
            getAppCompactActivity().setSupportActionBar(toolbar);

            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);

                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }

            // Keeps the soft keyboard hidden when the screen opens.
            if (getAppCompactActivity().getWindow() != null) {
                getAppCompactActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                );
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Each call posts a new 7000 ms auto-dismiss before showing the dialog, so it closes even when
     * no beacon result arrives. The dialog object is created once and reused.
     */
    private void showLoadingDialog() {
        try {
            if (!((Activity) getContext()).isFinishing()) {

                scheduleLoadingDismiss();

                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(getContext());

                }

                loadingDialog.setMessage(getContext().getString(R.string.loading_wait));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the cached event is a check-in for this shift. Drop is hidden, any attached
     * attendance view is detached, and the clock label is refreshed without a clock-out time.
     */
    private void showCheckOutState() {
        hideDropButton();
        if (checkOutButton != null) checkOutButton.setVisibility(View.VISIBLE);
        detachAttendanceViews();
        updateClockText();

        // With autoClick set, clock-out is pressed 700 ms later through callOnClick, so onClick's
        // 2000 ms guard still applies.
        if (autoClick) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkOutButton != null) {
                        checkOutButton.callOnClick();
                    }
                }
            }, 700);
        }
    }

    /**
     * Reads the clock-in the same way as updateClockTimes but ignores clock-out, so a clock-in
     * shows as "status | <time> - NOW". A missing clockin reads as 0 and leaves the time off.
     */
    private void updateClockText() {
        if (clockText == null) return;

        long clockTime = 0L;
        String clockInTime = "";

        if (shiftItem != null && shiftItem.getShiftMap() != null) {
            clockTime = shiftItem.getShiftMap().get("clockin") != null
                    ? (long) shiftItem.getShiftMap().get("clockin") : 0L;

            if (clockTime != 0) {
                // Copying the map value into the item's clockin field is what getStatusText
                // compares against the start time.
                shiftItem.setClockin(clockTime);
                clockInTime = DateTimeUtils.formatTime12hEnglish(clockTime);
            }
        }

        // Only the shift's owner sees the status label; for anyone else it is hidden.
        if (!shiftItem.getUserId().equalsIgnoreCase(userId)) {
            clockText.setVisibility(GONE);
            return;
        }
        clockText.setVisibility(VISIBLE);
        if (clockInTime.isEmpty()) {
            clockText.setText(getStatusText(shiftItem));
        } else {
            clockText.setText(getStatusText(shiftItem) + " | " + clockInTime + " - NOW");
        }
    }

    /**
     * Chooses the buttons from the cached event. A check-in for this shift offers clock-out. A
     * check-in for another shift offers clock-in only if this shift is today. Any other event, or
     * none, offers clock-in when the shift is today, belongs to the user and attendance is not
     * hidden; otherwise every button is hidden.
     */
    private void updateAttendanceButtons() {
        if (attendanceEvent != null) {
            if (attendanceEvent.getEvent().equalsIgnoreCase("checkIn")) {
                // For example, an event checkIn whose shiftId equals this key, ignoring case,
                // means the user is clocked in here.
                if (attendanceEvent.getShiftId().equalsIgnoreCase(shiftItem.getKey())) {
                    showCheckOutState();
                    return;
                }
                if (isShiftToday()) {
                    showClockInButton();
                } else {
                    hideShiftButtons();
                }
                return;
            }
            if (isShiftToday() &&
                    shiftItem.getUserId().equalsIgnoreCase(userId)) {
                if (!hideAttendance) {
                    showClockInButton();
                } else {
                    hideShiftButtons();
                }
                return;
            }
            hideShiftButtons();
            return;
        }
        if (isShiftToday() &&
                shiftItem.getUserId().equalsIgnoreCase(userId)) {
            if (!hideAttendance) {
                showClockInButton();
            } else {
                hideShiftButtons();
            }
            return;
        }
        hideShiftButtons();
    }

    /**
     * Filters out a missing shift, a missing or empty owner and open shifts before
     * updateAttendanceButtons runs, because that method compares a real owner id against userId.
     */
    private void refreshShiftButtons() {
        if (shiftItem == null) {
            hideShiftButtons();
            return;
        }

        if (shiftItem.getUserId() == null || shiftItem.getUserId().isEmpty()) {
            hideShiftButtons();
            return;
        }

        if (shiftItem.getUserId().equalsIgnoreCase("open-shift")) {
            hideShiftButtons();
            return;
        }

        updateAttendanceButtons();
    }

    private void showClockInButton() {
        // The drop button survives only while isFirstClockin is true; otherwise revealing clock-in
        // hides it.
        if (!shiftItem.isFirstClockin()) hideDropButton();
        if (checkInButton != null) checkInButton.setVisibility(View.VISIBLE);
        detachAttendanceViews();

        if (autoClick) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkInButton != null) {
                        checkInButton.callOnClick();
                    }
                }
            }, 700);
        }
    }

    /**
     * The dismiss runs after 7000 ms. The runnable then clears every pending post on the current
     * progressHandler.
     */
    private void scheduleProgressDismiss() {
        progressHandler = new Handler();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                cancelProgressTimeout();
            }
        };
        progressHandler.postDelayed(dismissRunnable, 7000);
    }

    private void scheduleLoadingDismiss() {
        loadingHandler = new Handler();
        loadingRunnable = new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                cancelLoadingTimeout();
            }
        };
        loadingHandler.postDelayed(loadingRunnable, 7000);
    }

    /**
     * removeCallbacksAndMessages(null) drops all pending posts on that handler, not only the
     * dismiss runnable.
     */
    private void cancelProgressTimeout() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Does nothing until scheduleLoadingDismiss has created both the handler and the runnable.
     */
    private void cancelLoadingTimeout() {
        if (loadingRunnable != null && loadingHandler != null) {
            loadingHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Compares two epoch-millisecond times with Joda's DateTimeComparator, using minuteOfHour as
     * its lower limit. Seconds and milliseconds are ignored and the result is -1, 0 or 1; for
     * example, 9:00:59 and 9:00:01 compare as equal, while 9:01:00 is after 9:00:59.
     */
    private int compareMinutes(long time1Millis, long time2Millis) {
        return DateTimeComparator.getInstance(
                DateTimeFieldType.minuteOfHour()
        ).compare(time1Millis, time2Millis);
    }

    /**
     * Inflates the layout and reads the launch extras. The endShift extra makes the view press
     * clock-out after 1500 ms. The press is skipped unless the shift is bound and the button is
     * visible by then; the leave-type check in onClick still applies.
     */
    private void initView(Context context, AttributeSet attrs) {
        // The method returns before inflating, so every view field stays null and the view shows
        // nothing.
        if (!(context instanceof ShiftDetailViewListener)) {
            LogHelper.logError("ShiftDetailView", "Activity or fragment must implement ShiftDetailViewListener");
            return;
        }
        listener = (ShiftDetailViewListener) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater == null) return;
        View view = inflater.inflate(R.layout.shift_detail_view, this, true);
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        if (view == null) return;
        bindViews(view);
        setupToolbar();
        // The cast requires an activity context. With no extras, autoClick and autoEndShift both
        // stay false.
        if (((Activity) context).getIntent().getExtras() == null) return;
        BaseBundle data = ((Activity) context).getIntent().getExtras();
        // isFromSuperHome sets autoClick only; the fromSuperHome field comes later from
        // setShiftDetail.
        autoClick = data.getBoolean("isFromSuperHome", false);
        autoEndShift = data.getBoolean("endShift", false);

        if (autoEndShift) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkOutButton != null && shiftItem != null
                            && checkOutButton.getVisibility() == View.VISIBLE) {
                        checkOutButton.callOnClick();
                    }
                }
            }, 1500);
        }
    }

    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        titleText = view.findViewById(R.id.shift_title_text);
        roleText = view.findViewById(R.id.shift_role);
        clockText = view.findViewById(R.id.clock_status_text);
        dateText = view.findViewById(R.id.shift_date_text);
        shiftNameText = view.findViewById(R.id.shift_name);
        locationText = view.findViewById(R.id.location_text);
        dropButton = view.findViewById(R.id.drop_btn);
        acceptButton = view.findViewById(R.id.accept_btn);
        checkInButton = view.findViewById(R.id.clock_in_btn);
        checkOutButton = view.findViewById(R.id.clock_out_btn);
        staffCountText = view.findViewById(R.id.staff_count_text);
        staffRecycler = view.findViewById(R.id.staff_recycler);

        shiftContainer = view.findViewById(R.id.shift_Container);
        // The shift container stays hidden until setShiftDetail has bound the shift.
        shiftContainer.setVisibility(GONE);

        durationText = view.findViewById(R.id.duration_text);
        durationRow = view.findViewById(R.id.timing_row);
        breakRow = view.findViewById(R.id.timing_row_break);
        breakText = view.findViewById(R.id.break_text);
        notesRow = view.findViewById(R.id.notes_row);
        notesText = view.findViewById(R.id.notes_text);
        maskText = view.findViewById(R.id.mask_status_text);
        beaconBanner = view.findViewById(R.id.status_container);
        beaconStatusText = view.findViewById(R.id.status_text_banner);
        clickableRow = view.findViewById(R.id.shift_status);

        // The view handles all four buttons itself in onClick, telling them apart by id.
        dropButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        checkOutButton.setOnClickListener(this);
        setupStaffList();
        ColorUtils.setTextColorForTheme(getContext(), titleText);
    }

    /**
     * setShiftDetail applies these before binding. setMyShift reads isDropEnabled synchronously
     * and applies a second load later, so drop visibility depends on the first load.
     */
    private void applyPreferences(Preferences preferences) {
        beaconEnabled = preferences.getIsBeaconEnabled();
        beaconClockOutEnabled = preferences.getIsBeaconClockOutEnabled();
        beaconOptional = preferences.getIsBeaconOptional();
        isDropEnabled = preferences.getIsDropShiftEnabled();
        hideAttendance = preferences.getHideShiftAttendance();
    }

    /**
     * Replaces the entry with the same key in place, so the sort order is not redone. A change for
     * a key that is not in the list is ignored rather than added.
     */
    private void updateStaffItem(ShiftDetailUserListItem item) {
        if (item == null || item.getKey() == null) return;

        int index = -1;
        for (int i = 0; i < staffList.size(); i++) {
            if (item.getKey().equals(((ShiftDetailUserListItem) staffList.get(i)).getKey())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            staffList.set(index, item);
            if (staffAdapter != null) {
                staffAdapter.notifyDataSetChanged();
            }
            setStaffCount(staffList.size());
        }
    }

    /**
     * When the helper rejects the shift map against the user's map, a toast shows and the activity
     * finishes. bindShift still runs its remaining steps in this pass.
     */
    private void validateOpenShift(ShiftListItem shiftListItem) {
        if (!ShiftDetailHelper.Companion.isValidOpenShift(shiftListItem.getShiftMap(), DataUtils.getUser(getContext()).getUserMap())) {
            showToast(getContext().getString(R.string.this_shift_does_not_exist_anymore));
            getAppCompactActivity().finish();
        }
    }

    /**
     * Fills the static rows first, then subscribes to the shift node. The owner then decides the
     * buttons: the user's own shift goes to setMyShift, someone else's hides drop and accept, and
     * an open or unowned shift goes to setOpenShift.
     */
    private void bindShift(ShiftListItem shift, String shiftDay) {
        validateOpenShift(shift);
        setShiftTimings(shift);
        setShiftName(shift);
        setBreakDuration(shift);
        setShiftDuration(shift);
        setShiftLocation(shift);
        // updateClockTimes reads the stored shiftItem rather than the parameter, so the caller
        // must have stored it first.
        updateClockTimes();
        setShiftNotes(shift);
        setShiftMask(shift);
        listenShiftDayStatus();
        updateRoleLabel();

        // A null, empty or "open-shift" owner is treated as open, the same rule the accept
        // transaction applies.
        if (shift.getUserId() != null && !shift.getUserId().isEmpty() &&
                !shift.getUserId().equalsIgnoreCase("open-shift")) {
            if (shift.getUserId().equalsIgnoreCase(userId)) {
                setMyShift(shift);
            } else {
                if (dropButton != null) dropButton.setVisibility(GONE);
                if (acceptButton != null) acceptButton.setVisibility(GONE);
            }
        } else {
            setOpenShift(shift);
        }
    }

    /**
     * Posts a drop request under shiftRPC/drop/request, then at once removes the shift's node from
     * the client day list and tells the listener. Neither write is awaited, and no failure is
     * reported.
     */
    private void sendDropRequest(String reason) {
        String orgId = DataUtils.getOrganization(getContext());
        TimeZone tz = TimeZone.getDefault();
        // The offset is for the current instant, daylight saving included; for example, UTC+5:30
        // gives 19800 seconds.
        int offsetInSeconds = tz.getOffset(new Date().getTime()) / 1000;

        DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference()
                .child("shiftRPC").child("drop").child("request");

        HashMap<String, Object> map = new HashMap<>();
        map.put("organization", orgId);
        map.put("shiftId", shiftItem.getKey());
        map.put("shiftDay", shiftItem.getShiftDay());
        map.put("userId", userId);
        map.put("tzOffset", offsetInSeconds);
        map.put("tz", tz.getID());
        // In kiosk mode, Helper's user uid is sent as kioskUser alongside the shift owner's
        // userId.
        if (isKiosk) map.put("kioskUser", Helper.getUserUid(getContext()));
        map.put("reason", reason);
        // The full shift map goes with the request, since the node itself is removed below.
        map.put("shiftDetails", shiftItem.getShiftMap());

        ref.push().setValue(map);
        LogInstrumentation.d("drop_request", "" + map);

        DatabaseReference clientOrgRef;
        clientOrgRef = Helper.clientOrgRef(getContext()).child(orgId).child("shifts")
                .child("days")
                .child(shiftItem.getShiftDay())
                .child(shiftItem.getKey());

        // Removing the node makes listenShiftDayStatus receive null and set canCheckIn to false.
        clientOrgRef.removeValue();

        if (listener != null) {
            listener.onMyShiftDrop();
        }
    }

    /**
     * Attaches attendanceListener to one day, location and slot under daily-user-updates. Removing
     * it from the previous ref first keeps a single attached subscription.
     */
    private void listenDailyUpdates(String days, String locationId, String shiftSlotId) {
        String orgId = DataUtils.getOrganization(getContext());

        DatabaseReference clientDailyUpdateRef = Helper.clientOrgRef(getContext())
                .child(orgId)
                .child("shifts")
                .child("daily-user-updates")
                .child(days)
                .child(locationId)
                .child(shiftSlotId);

        if (dailyUpdateRef != null) dailyUpdateRef.removeEventListener(attendanceListener);
        dailyUpdateRef = clientDailyUpdateRef;
        clientDailyUpdateRef.addChildEventListener(attendanceListener);
    }

    /**
     * On API 31 (S) and above, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Below that it
     * needs both fine and coarse location.
     */
    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns shiftSlot.id, or an empty string when the slot map or id is missing, of the wrong
     * type or empty.
     */
    private String getShiftSlotId(ShiftListItem shift) {
        if (shift != null && shift.getShiftMap() != null && shift.getShiftMap().get("shiftSlot") instanceof HashMap) {
            HashMap shiftSlotMap = (HashMap) shift.getShiftMap().get("shiftSlot");
            if (shiftSlotMap != null) {
                String id = (String) shiftSlotMap.get("id");
                if (id != null && !id.isEmpty()) return id;
            }
        }
        return "";
    }

    /**
     * Keeps the shift node synced, tracks whether it still exists and takes its fields into the
     * shift's map. The listener is never removed.
     */
    private void listenShiftDayStatus() {
        if (shiftItem == null || shiftItem.getShiftDay() == null || shiftItem.getKey() == null)
            return;

        String orgId = DataUtils.getOrganization(getContext());

        Query ref = Helper.clientOrgRef(getContext()).child(orgId)
                .child("shifts").child("days").child(shiftItem.getShiftDay()).child(shiftItem.getKey());
        // keepSynced keeps this node cached and current even while nothing else reads it.
        ref.keepSynced(true);

        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A deleted node, for example after a drop, blocks clock-in.
                if (snapshot.getValue() == null) {
                    canCheckIn = false;
                } else {
                    canCheckIn = true;
                    // The clockin that the check-in writes to this node is what the clock-out confirmation shows.
                    shiftItem.getShiftMap().putAll((HashMap<String, Object>) snapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Mirrors one slot's daily-user-updates into staffList. Each child is one staff entry keyed by
     * its snapshot key, and missing or wrongly typed fields fall back to an empty string or 0.
     */
    ChildEventListener attendanceListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            HashMap event = (HashMap) dataSnapshot.getValue();
            if (event == null) return;
            ShiftDetailUserListItem item = new ShiftDetailUserListItem();
            item.setKey(dataSnapshot.getKey());
            item.setAvatar(event.get("avatar") != null && event.get("avatar") instanceof String
                    ? (String) event.get("avatar") : "");
            item.setUserName(event.get("userName") != null && event.get("userName") instanceof String
                    ? (String) event.get("userName") : "");
            // Only Long values are read, the type the database returns for whole numbers. A Double
            // or any other type falls back to 0.
            item.setClockIn(event.get("clockIn") != null && event.get("clockIn") instanceof Long
                    ? (long) event.get("clockIn") : 0L);
            item.setClockOut(event.get("clockOut") != null && event.get("clockOut") instanceof Long
                    ? (long) event.get("clockOut") : 0L);
            item.setEndTime(event.get("endTime") != null && event.get("endTime") instanceof Long
                    ? (long) event.get("endTime") : 0L);
            item.setStartTime(event.get("startTime") != null && event.get("startTime") instanceof Long
                    ? (long) event.get("startTime") : 0L);
            item.setLeaveType(event.get("leaveType") != null && event.get("leaveType") instanceof String
                    ? (String) event.get("leaveType") : "");
            item.setHalfDayLeaveType(event.get("hDLT") != null && event.get("hDLT") instanceof String
                    ? (String) event.get("hDLT") : "");
            // The entry is appended before the adapter check, so while no adapter exists it waits
            // in the list unsorted.
            staffList.add(item);

            if (staffAdapter == null) return;
            // Sorts by userName text, ignoring case; for example, "amy" sorts before "Bob".
            Collections.sort(staffList, new Comparator<ShiftDetailUserListItem>() {
                @Override
                public int compare(ShiftDetailUserListItem o1, ShiftDetailUserListItem o2) {
                    String name1 = o1.getUserName();
                    String name2 = o1.getUserName();
                    String fullName1 = name1 + " " + name2;
                    String otherName1 = o2.getUserName();
                    String otherName2 = o2.getUserName();
                    String otherFullName2 = otherName1 + " " + otherName2;
                    return fullName1.compareToIgnoreCase(otherFullName2);
                }
            });
            // The list is handed over again and the count label is updated on every add.
            staffAdapter.setShiftDetailUserListItems(staffList, false, false);
            setStaffCount(staffList.size());
            staffAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            HashMap event = (HashMap) dataSnapshot.getValue();
            if (event == null) return;
            ShiftDetailUserListItem item = new ShiftDetailUserListItem();
            item.setKey(dataSnapshot.getKey());
            item.setAvatar(event.get("avatar") != null && event.get("avatar") instanceof String
                    ? (String) event.get("avatar") : "");
            item.setUserName(event.get("userName") != null && event.get("userName") instanceof String
                    ? (String) event.get("userName") : "");
            item.setClockIn(event.get("clockIn") != null && event.get("clockIn") instanceof Long
                    ? (long) event.get("clockIn") : 0L);
            item.setClockOut(event.get("clockOut") != null && event.get("clockOut") instanceof Long
                    ? (long) event.get("clockOut") : 0L);
            item.setEndTime(event.get("endTime") != null && event.get("endTime") instanceof Long
                    ? (long) event.get("endTime") : 0L);
            item.setStartTime(event.get("startTime") != null && event.get("startTime") instanceof Long
                    ? (long) event.get("startTime") : 0L);
            item.setLeaveType(event.get("leaveType") != null && event.get("leaveType") instanceof String
                    ? (String) event.get("leaveType") : "");
            item.setHalfDayLeaveType(event.get("hDLT") != null && event.get("hDLT") instanceof String
                    ? (String) event.get("hDLT") : "");
            // A changed child replaces its entry by key.
            updateStaffItem(item);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            HashMap event = (HashMap) dataSnapshot.getValue();
            // A removed child with a null value is ignored; otherwise the entry with that key is
            // removed.
            if (event == null) return;
            removeStaffItem(dataSnapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * key must not be null. An unknown key leaves the list unchanged.
     */
    private void removeStaffItem(String key) {
        int index = -1;
        for (int i = 0; i < staffList.size(); i++) {
            if (key.equals(((ShiftDetailUserListItem) staffList.get(i)).getKey())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            staffList.remove(index);
            if (staffAdapter != null) {
                staffAdapter.notifyDataSetChanged();
            }
            setStaffCount(staffList.size());
        }
    }

    /**
     * Picks the status text and, as a side effect, the label's background and colour. Leave type
     * wins first. A clock-in at or before the start minute is on time, and a later one is late.
     * With no clock-in, the shift is upcoming while its end is after now and missed once the end
     * has passed. An end in the current minute returns an empty string.
     */
    private String getStatusText(ShiftListItem item) {
        if (!getLeaveType(item).isEmpty()) {
            if (clockText != null) {
                clockText.setBackground(ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.bg_shift_status_neutral
                ));
                clockText.setTextColor(Color.parseColor("#BB2222"));
            }
            return getLeaveType(item);
        }
        // For example, with a 9:00 start, a clock-in at 9:00:40 compares equal and counts as on
        // time, while one at 9:01:05 is late.
        if (item.getClockin() != 0L && (compareMinutes(item.getClockin(), item.getStartTime()) == -1 ||
                compareMinutes(item.getClockin(), item.getStartTime()) == 0)) {
            if (clockText != null) {
                clockText.setBackground(ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.bg_shift_status_on_time
                ));
                clockText.setTextColor(Color.parseColor("#069B87"));
            }
            return getContext().getString(R.string.on_time);
        } else if (compareMinutes(item.getClockin(), item.getStartTime()) == 1) {
            if (clockText != null) {
                clockText.setBackground(ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.bg_shift_status_late
                ));
                clockText.setTextColor(Color.parseColor("#FA6400"));
            }
            return getContext().getString(R.string.late);
        } else if (item.getClockin() == 0L) {
            if (compareMinutes(item.getEndTime(), Calendar.getInstance().getTimeInMillis()) == 1) {
                if (clockText != null) {
                    clockText.setBackground(ContextCompat.getDrawable(
                            getContext(),
                            R.drawable.bg_shift_status_neutral
                    ));
                    clockText.setTextColor(Color.parseColor("#7A7A7A"));
                }
                return getContext().getString(R.string.upcoming);
            } else if (compareMinutes(item.getEndTime(), Calendar.getInstance().getTimeInMillis()) == -1) {
                if (clockText != null) {
                    clockText.setBackground(ContextCompat.getDrawable(
                            getContext(),
                            R.drawable.bg_shift_status_missed
                    ));
                    clockText.setTextColor(Color.parseColor("#E02020"));
                }
                return getContext().getString(R.string.missed);
            }
        }
        return "";
    }

    /**
     * Locks the status row for 2000 ms, the same window as the onClick guard. The Handler posts on
     * the current looper, so runOnUiThread runs the re-enable directly when called from the main
     * thread.
     */
    private void disableClicksTemporarily() {
        if (clickableRow != null) {
            clickableRow.setClickable(false);
            LogInstrumentation.d("shiftDetail", "disabled");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableRowClicks();
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * Each call posts a fresh 7000 ms auto-dismiss; the dialog object is created once and reused.
     */
    private void showProgressDialog(String message) {
        try {
            if (!((Activity) getContext()).isFinishing()) {

                scheduleProgressDismiss();

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());

                }

                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws ClassCastException for any context that is not an AppCompatActivity.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }


    /**
     * Returns the slot name found under shiftSlot.slot.name, or an empty string when any level is
     * missing or not the expected type.
     */
    public static String getShiftName(ShiftListItem item) {
        if (item == null || item.getShiftMap() == null) {
            return "";
        }

        HashMap<String, Object> shiftMap = item.getShiftMap();

        // Navigate through nested structure: shiftSlot -> slot -> name
        if (shiftMap.containsKey("shiftSlot") && shiftMap.get("shiftSlot") instanceof HashMap) {
            HashMap shiftSlot = (HashMap) shiftMap.get("shiftSlot");
            if (shiftSlot != null && shiftSlot.containsKey("slot") && shiftSlot.get("slot") instanceof HashMap) {
                HashMap slot = (HashMap) shiftSlot.get("slot");
                if (slot != null && slot.containsKey("name") && slot.get("name") instanceof String) {
                    return (String) slot.get("name");
                }
            }
        }
        return "";
    }

    /**
     * A non-empty leaveType marks the shift as leave. It hides the clock buttons, the duration and
     * the time range, and it supplies the status text.
     */
    private String getLeaveType(ShiftListItem item) {
        if (item == null || item.getShiftMap() == null) {
            return "";
        }

        Object leaveTypeObj = item.getShiftMap().get("leaveType");
        if (leaveTypeObj != null && leaveTypeObj instanceof String) {
            return (String) leaveTypeObj;
        }

        return "";
    }

    /**
     * Writes the backend request, then marks this user "inprogress" on the shift, then tells the
     * listener. None of these waits for a write to finish.
     */
    private void sendAcceptRequest() {
        TimeZone tz = TimeZone.getDefault();
        int offsetInSeconds = tz.getOffset(new Date().getTime()) / 1000;
        String orgId = DataUtils.getOrganization(getContext());

        //1st sending request to backend to process open shifts
        DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference()
                .child("shiftRPC")
                .child("accept")
                .child("request");

        HashMap<String, Object> map = new HashMap<>();
        map.put("organization", orgId);
        map.put("shiftId", shiftItem.getKey());
        map.put("shiftDay", shiftItem.getShiftDay());
        map.put("tzOffset", offsetInSeconds);
        map.put("tz", tz.getID());
        if (isKiosk) map.put("kioskUser", Helper.getUserUid(getContext()));
        map.put("userId", userId);
        ref.push().setValue(map);

        //then marking the event inprogress
        DatabaseReference clientShiftRef = Helper.clientOrgRef(getContext())
                .child(orgId)
                .child("shifts")
                .child("days")
                .child(shiftItem.getShiftDay())
                .child(shiftItem.getKey())
                .child("events")
                .child(userId);
        // setOpenShift reads this marker under events/<userId> to dim and disable the accept
        // button on the next bind.
        clientShiftRef.setValue("inprogress");
        if (listener != null) {
            listener.onOpenShiftAccept();
        }

    }


    /**
     * Shows the banner with a fixed prefix followed by msg. A null msg leaves the banner as it is.
     */
    private void showBeaconStatus(String msg) {
        try {
            if (beaconBanner != null && beaconStatusText != null && msg != null) {
                beaconBanner.setVisibility(View.VISIBLE);
                beaconStatusText.setText(getContext().getString(R.string.punchcardview_nearbybeacon_subheader_text) + " " + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void enableRowClicks() {
        if (clickableRow != null) {
            clickableRow.setClickable(true);
            LogInstrumentation.d("shiftDetail", "enabled");
        }
    }

    private void showToast(String message) {
        try {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides both clock buttons and the banner. Drop stays visible only while isFirstClockin is
     * true.
     */
    private void hideShiftButtons() {
        if (!shiftItem.isFirstClockin()) hideDropButton();
        if (checkInButton != null) checkInButton.setVisibility(GONE);
        if (checkOutButton != null) checkOutButton.setVisibility(GONE);
        if (beaconBanner != null) beaconBanner.setVisibility(GONE);
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private void hideDropButton() {
        if (dropButton != null) dropButton.setVisibility(GONE);
    }

    private void hideBeaconBanner() {
        if (beaconBanner != null) beaconBanner.setVisibility(GONE);
    }

    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the shared BeaconApiHelper once per view; later calls do nothing while
     * beaconApiHelper is set. If permissions are missing, it requests them. With permissions
     * granted but every beacon preference off, nothing happens.
     */
    private void startBeaconScan() {
        if (hasBluetoothPermissions() && (beaconEnabled || beaconClockOutEnabled || beaconOptional)) {
            if (beaconApiHelper == null) {
                showBeaconStatus("Scanning...");
                beaconApiHelper = BeaconApiHelper.Companion.getInstance();
                beaconApiHelper.attachBeaconApiListener(this);

                try {
                    beaconApiHelper.initBeaconStac(getContext(), false, false, false, 10L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (!hasBluetoothPermissions()) {
            requestPermission();
        }
    }

    /**
     * Both the GPS and network providers must be on; with only one on, beacon scans are not
     * started.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return gps_enabled && network_enabled;
    }


    private void setBreakDuration(ShiftListItem item) {
        // For example, a break of 30 shows "30 Min", while 0 hides the whole break row.
        String breakDuration = ShiftListItemDataHelper.getBreakTime(item.getShiftMap()) + " Min";
        if (ShiftListItemDataHelper.getBreakTime(item.getShiftMap()) != 0) {
            if (breakText != null) breakText.setText(breakDuration);
        } else {
            if (breakRow != null) breakRow.setVisibility(GONE);
        }
    }

    /**
     * Reloads preferences in the background and may then start a scan and show the loading dialog.
     * The rest of the method runs at once, using the flags setShiftDetail already applied.
     */
    private void setMyShift(ShiftListItem shift) {
        PreferencesMirror.getPreferences(getContext())
                .continueWithTask(new Continuation<Preferences, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Preferences> task) {
                        if (task.isCancelled() || task.isFaulted()) {
                            // Returning null from continueWithTask completes that step with a null
                            // result, so the scan step below still runs after a failed load.
                            return null;
                        }

                        // Apply the loaded preferences
                        if (task.getResult() != null) {
                            applyPreferences(task.getResult());
                        }
                        return null;
                    }
                })
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {

                        if ((beaconEnabled || beaconClockOutEnabled || beaconOptional)
                                && bluetoothAdapter.isEnabled()
                                && isLocationEnabled()) {
                            // Skipped when setShiftDetail was called with isFromSuperHome set to
                            // true.
                            if (!fromSuperHome) {
                                startBeaconScan();
                                showLoadingDialog();
                            }
                        }
                        return null;
                    }
                });
        // A leave shift hides the whole detail container and both action buttons, and it skips the
        // clock buttons.
        if (!getLeaveType(shift).isEmpty()) {
            if (shiftContainer != null) shiftContainer.setVisibility(GONE);
            if (dropButton != null) dropButton.setVisibility(GONE);
            if (acceptButton != null) acceptButton.setVisibility(GONE);
            return;
        }
        // Past the end time, drop is hidden. Before it, drop is shown only when enabled; otherwise
        // its visibility is left unchanged.
        if (Calendar.getInstance().getTimeInMillis() > shift.getEndTime()) {
            if (dropButton != null) dropButton.setVisibility(GONE);
        } else if (isDropEnabled) {
            if (dropButton != null) dropButton.setVisibility(VISIBLE);
        }
        if (acceptButton != null) acceptButton.setVisibility(GONE);
        refreshShiftButtons();
    }

    private void setOpenShift(ShiftListItem shift) {
        if (dropButton != null) dropButton.setVisibility(GONE);
        if (checkInButton != null) checkInButton.setVisibility(GONE);
        if (checkOutButton != null) checkOutButton.setVisibility(GONE);
        if (beaconBanner != null) beaconBanner.setVisibility(GONE);

        // When the user has no event, eventStatus stays null. A missing events map throws inside
        // the try and is caught.
        HashMap<String, Object> events = shift.getEvents();
        String eventStatus = "";
        try {
            eventStatus = (String) events.get(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After the end, the accept button is hidden. Before it, an "inprogress" or "accepted"
        // event for this user leaves the button visible but dimmed to 0.4 and unclickable.
        if (shift.getEndTime() < new Date().getTime()) {
            //shift ended
            acceptButton.setClickable(false);
            acceptButton.setAlpha(0.4f);
            acceptButton.setVisibility(GONE);
        } else {
            if ((eventStatus != null && eventStatus.equalsIgnoreCase("inprogress")) ||
                    (eventStatus != null && eventStatus.equalsIgnoreCase("accepted"))) {
                acceptButton.setClickable(false);
                acceptButton.setAlpha(0.4f);
            }

        }
    }

    private void setShiftDate(ShiftListItem shift) {
        if (dateText != null) {
            String shiftStartDate = DateTimeUtils.formatWeekdayDayMonth(shift.getStartTime());
            dateText.setText(shiftStartDate);
        }
    }

    private void setShiftDuration(ShiftListItem item) {
        String durationTText = DateTimeUtils.formatMinutesDuration(item.getDurationMin());
        // The duration row is hidden for a zero duration or a leave shift.
        if (item.getDurationMin() != 0 && getLeaveType(item).isEmpty()) {
            if (durationText != null) durationText.setText(durationTText);
        } else {
            if (durationRow != null) durationRow.setVisibility(GONE);
        }
    }

    private void setShiftLocation(ShiftListItem shift) {
        if (locationText != null) locationText.setText(shift.getLocation());
    }

    /**
     * mlDetails.label equal to "mask", ignoring case, shows the mask text, and any other string
     * label shows no-mask. A non-string label shows nothing, and a non-map mlDetails throws
     * ClassCastException, which the catch below handles.
     */
    private void setShiftMask(ShiftListItem shift) {
        if (shift == null) return;
        if (maskText == null) return;
        if (shift.getShiftMap() == null ||
                shift.getShiftMap().isEmpty()) return;
        if (!shift.getShiftMap().containsKey("mlDetails")) return;
        try {
            HashMap ml = (HashMap) shift.getShiftMap().get("mlDetails");
            if (ml == null) return;

            if (ml.containsKey("label") &&
                    ml.get("label") instanceof String) {

                if (((String) ml.get("label")).equalsIgnoreCase("mask")) {
                    maskText.setVisibility(VISIBLE);
                    maskText.setText(getContext().getString(R.string.mask_detected));
                } else {
                    maskText.setVisibility(VISIBLE);
                    maskText.setText(getContext().getString(R.string.no_mask));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setShiftName(ShiftListItem shift) {
        if (shiftNameText != null && (!getShiftName(shift).isEmpty()))
            shiftNameText.setText(getShiftName(shift));
    }

    private void setShiftNotes(ShiftListItem shift) {
        if (shift == null) return;

        // Notes collapse to three lines with see more and show less toggles. Null or empty notes
        // hide the row.
        if (shift.getNotes() != null && !shift.getNotes().isEmpty()) {
            if (notesText != null) {
                notesText.setShowingLine(3);
                notesText.setShowMoreText("see more");
                notesText.setShowLessText("show less");
                notesText.setText(shift.getNotes());
            }
        } else {
            if (notesRow != null) notesRow.setVisibility(GONE);
        }
    }

    /**
     * Formats the start and end as "h:mm a", for example "9:00 AM - 5:00 PM". The row shows the
     * date followed by that range, or only the date for a leave shift. A formatting failure leaves
     * that side blank.
     */
    private void setShiftTimings(ShiftListItem shift) {
        Calendar startCal = Calendar.getInstance(Locale.ENGLISH);
        Calendar endCal = Calendar.getInstance(Locale.ENGLISH);

        String startTime = "";
        String endTime = "";

        try {
            startCal.setTimeInMillis(shift.getStartTime());
            startTime = DateTimeUtils.formatWithPattern(startCal.getTimeInMillis(), "h:mm a");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            endCal.setTimeInMillis(shift.getEndTime());
            endTime = DateTimeUtils.formatWithPattern(endCal.getTimeInMillis(), "h:mm a");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String shiftTimeRange = startTime + " - " + endTime;
        if (dateText != null) {
            String shiftStartDate = DateTimeUtils.formatWeekdayDayMonth(shift.getStartTime());
            dateText.setText(shiftStartDate + ", " + shiftTimeRange);
            if (getLeaveType(shift).isEmpty()) {
                dateText.setText(shiftStartDate + ", " + shiftTimeRange);
            } else {
                dateText.setText(shiftStartDate);
            }
        }
    }

    private void setStaffCount(int count) {
        if (staffCountText != null) {
            staffCountText.setText(count + "");
        }
    }

    /**
     * True when, within the start's year, today is the start day or the end day and now is not
     * past the end, including before the start. For example, a 22:00 to 06:00 shift counts all of
     * its start day and the next morning up to 06:00.
     */
    private boolean isShiftToday() {
        Calendar currentCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTimeInMillis(shiftItem.getStartTime());
        endCal.setTimeInMillis(shiftItem.getEndTime());

        if (currentCal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR)) {
            if (currentCal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR)) {
                return currentCal.getTimeInMillis() <= shiftItem.getEndTime();
            } else if (currentCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                return currentCal.getTimeInMillis() <= shiftItem.getEndTime();
            }
        }

        return false;
    }

    private void acceptOpenShift() {
        sendAcceptRequest();
    }

    /**
     * A blank or whitespace-only reason keeps the dialog open and shows a toast. Otherwise the
     * trimmed reason is sent and the dialog closes.
     */
    private void showDropReasonDialog() {
        try {
            if (!getAppCompactActivity().isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view = LayoutInflater.from(getContext()).inflate(R.layout.drop_shift_dialog, null);

                TextView cancel = view.findViewById(R.id.shift_cancel);
                TextView submit = view.findViewById(R.id.shift_submit);
                EditText reason = view.findViewById(R.id.edit);

                builder.setView(view);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();

                if (dialog != null && dialog.getWindow() != null) {
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // requestFeature is called after create but before show, which is when a
                    // window still accepts it.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    submit.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (reason.getText().toString().trim().isEmpty()) {
                                showToast("Please enter reason");
                            } else {
                                sendDropRequest(reason.getText().toString().trim());
                                dialog.dismiss();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver object is created once per view. On a provider change, with any beacon
     * preference on and Bluetooth enabled, it shows the loading dialog and calls startBeaconScan,
     * which does nothing once a helper exists.
     */
    private void registerLocationReceiver() {
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || intent.getAction() == null) return;

                    if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                        if (beaconEnabled || beaconClockOutEnabled || beaconOptional) {
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                showLoadingDialog();
                                startBeaconScan();
                            }
                        }
                    }
                }
            };
            getContext().registerReceiver(locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
    }

    /**
     * Detaches and removes every non-null view. Because onClick calls this before adding a new
     * view, at most one attendance view stays attached after a press.
     */
    private void detachAttendanceViews() {
        Iterator iterator = attendanceViews.iterator();
        while (iterator.hasNext()) {
            ShiftAttendanceView view = (ShiftAttendanceView) iterator.next();
            if (view != null) {
                view.detach();
                iterator.remove();
            }
        }
    }

    /**
     * Watches the user's newest attendanceCacheData entry by createdAt. Each snapshot restarts a
     * 500 ms timer, and the surviving snapshot is logged and parsed into attendanceEvent on the UI
     * thread. The returned task completes on the first such pass or on cancel; later snapshots
     * keep updating attendanceEvent.
     */
    private Task<Void> fetchAttendanceCache() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(getContext());
        Query ref = Helper.clientOrgRef(getContext())
                .child(orgId)
                .child("attendanceCacheData")
                .child(userId)
                .orderByChild("createdAt").limitToLast(1);
        ref.keepSynced(true);

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {

                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                // Debounce: only the last snapshot within 500 ms is applied
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (timer != null) {
                            timer.cancel();
                        }
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NamedFileLogger.writeLogToDocuments(
                                        "ATTENDANCE_CACHE_EVENT: DetailView DS " +
                                                ds.getValue(),
                                        "KNOW_ATTENDANCE.txt",
                                        getContext());
                                if (ds.getValue() != null) {
                                    // limitToLast(1) yields at most one child, so the loop stores
                                    // that entry. An empty result keeps the previous
                                    // attendanceEvent.
                                    for (DataSnapshot ds1 : ds.getChildren()) {
                                        AttendanceEvent event = ds1.getValue(AttendanceEvent.class);
                                        event.setKey(ds1.getKey());
                                        attendanceEvent = event;
                                    }
                                }
                                // Only the first pass completes the task, because setResult on an
                                // already completed source throws.
                                if (!source.getTask().isCompleted()) {
                                    source.setResult(null);
                                }
                            }
                        });
                    }
                }, 500);


            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read still completes the task, so setShiftDetail goes on to bind the
                // shift.
                if (!source.getTask().isCompleted()) {
                    source.setResult(null);
                }
            }
        };
        // The listener was just created and never added, so this removal does nothing; the one
        // from an earlier call is removed below.
        ref.removeEventListener(listener);
        // Swapping in the new query and listener keeps one live cache listener per view, which
        // onDetachedFromWindow removes.
        if (cacheQuery != null && cacheListener != null) cacheQuery.removeEventListener(cacheListener);
        cacheQuery = ref;
        cacheListener = listener;
        ref.addValueEventListener(listener);

        return source.getTask();
    }

    /**
     * Copies clockin and clockout from the map into the item's fields. For example, the owner sees
     * "status | <in> - NOW | " while clocked in, and "status | <in> - <out>" after clock-out.
     */
    private void updateClockTimes() {
        if (clockText == null) return;

        long clockTime = 0L;
        String clockInTime = "";
        String clockOutTime = "";

        if (shiftItem != null && shiftItem.getShiftMap() != null) {
            clockTime = shiftItem.getShiftMap().get("clockin") != null ?
                    (long) shiftItem.getShiftMap().get("clockin") : 0L;

            if (clockTime != 0) {
                shiftItem.setClockin(clockTime);
                clockInTime = DateTimeUtils.formatTime12hEnglish(clockTime);
            }
        }

        if (shiftItem != null && shiftItem.getShiftMap() != null) {
            long clockOutTimestamp = shiftItem.getShiftMap().get("clockout") != null ?
                    (long) shiftItem.getShiftMap().get("clockout") : 0L;
            if (clockOutTimestamp != 0) {
                shiftItem.setClockout(clockOutTimestamp);
                clockOutTime = DateTimeUtils.formatTime12hEnglish(clockOutTimestamp);
            }
        }

        if (shiftItem.getUserId().equalsIgnoreCase(userId)) {
            clockText.setVisibility(VISIBLE);
            if (clockInTime.isEmpty()) {
                clockText.setText(getStatusText(shiftItem));
            } else {
                clockText.setText(getStatusText(shiftItem) + " | " + clockInTime + " - " +
                        (clockOutTime.isEmpty() ? "NOW | " : clockOutTime));
            }
        } else {
            clockText.setVisibility(GONE);
        }
    }


    @Override
    public void campedONBeacon(KBeacon kBeacon) {
        // The next clock press passes this static beacon on. A null beacon clears it but leaves
        // the banner text unchanged.
        connectedBeacon = kBeacon;
        if (kBeacon != null) {
            showBeaconStatus(kBeacon.getName());
        }
    }

    @Override
    public void campedOffBeacon(KBeacon kBeacon) {
        // Leaving a beacon clears the shared list and shows the loading text in the banner.
        beaconList.clear();
        connectedBeacon = null;
        showBeaconStatus(getContext().getString(R.string.punchcardview_loading_text));
    }

    @Override
    public void failedToScan() {

    }

    @Override
    protected void onAttachedToWindow() {
        // Both receivers are registered on every attach and unregistered on detach. The location
        // receiver object itself is created only once.
        super.onAttachedToWindow();
        getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerLocationReceiver();
    }

    public void onBackPressed() {
        try {
            getAppCompactActivity().finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        // This runs before the guard, so even an ignored click locks the status row for another
        // 2000 ms. For example, taps at 0 ms and 1500 ms act once, and a tap at 2100 ms acts
        // again.
        disableClicksTemporarily();
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) return;
        lastClickTime = SystemClock.elapsedRealtime();
        if (view.getId() == R.id.drop_btn) {
            if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                showDropReasonDialog();
            } else {
                showToast(getContext().getString(R.string.please_make_sure_internet_available));
            }
        } else if (view.getId() == R.id.accept_btn) {
            if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                acceptOpenShift();
            } else {
                showToast(getContext().getString(R.string.please_make_sure_internet_available));
            }
        } else if (view.getId() == R.id.clock_in_btn) {
            // Clock-in needs the shift to be today and not leave. When the shift node is gone, a
            // toast shows and the screen closes.
            if (isShiftToday() && getLeaveType(shiftItem).isEmpty()) {
                if (canCheckIn) {
                    detachAttendanceViews();
                    // Each press builds a new attendance view and gives it the shift, the shared
                    // beacon list, the camped beacon, the user and the cached event.
                    attendanceView = new ShiftAttendance(getContext());
                    attendanceView.setPermCallbacks((ShiftAttendanceView.AttendanceViewPermCallbacks) getContext());
                    attendanceView.setShiftSuccessMessageListener((ShiftAttendanceView.ShiftSuccessMessageListener) getContext());
                    attendanceView.attach();
                    attendanceViews.add(attendanceView);
                    attendanceView.onCheckInBtnClicked(shiftItem, beaconList, connectedBeacon, userId, attendanceEvent);

                } else {
                    showToast(getContext().getString(R.string.you_cannot_clock_in));
                    onBackPressed();
                }
            } else {
                hideShiftButtons();
            }
        } else if (view.getId() == R.id.clock_out_btn) {
            // Clock-out checks neither the date nor canCheckIn; only a leave shift is refused.
            if (getLeaveType(shiftItem).isEmpty()) {
                detachAttendanceViews();
                attendanceView = new ShiftAttendance(getContext());
                attendanceView.setPermCallbacks((ShiftAttendanceView.AttendanceViewPermCallbacks) getContext());
                attendanceView.setShiftSuccessMessageListener((ShiftAttendanceView.ShiftSuccessMessageListener) getContext());
                attendanceView.attach();
                attendanceViews.add(attendanceView);
                attendanceView.onCheckOutBtnClicked(shiftItem, beaconList, connectedBeacon, userId, attendanceEvent);
            } else {
                hideShiftButtons();
            }


        }
    }

    @Override
    public void setCheckIn() {

    }

    @Override
    public void setCheckOut() {

    }

    /**
     * All steps share one try, so an exception in one skips the steps after it. The shift-node
     * listener from listenShiftDayStatus is not touched here, and clearing the static beacon state
     * affects every instance.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (dailyUpdateRef != null) dailyUpdateRef.removeEventListener(attendanceListener);
            if (cacheQuery != null && cacheListener != null) cacheQuery.removeEventListener(cacheListener);
            if (timer != null) timer.cancel();
            getContext().unregisterReceiver(stateReceiver);
            getContext().unregisterReceiver(locationReceiver);
            detachAttendanceViews();
            if (beaconList != null) {
                beaconList.clear();
            }
            connectedBeacon = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests both location permissions when either is missing. On API 31 and above it also shows
     * a message and requests BLUETOOTH_CONNECT and BLUETOOTH_SCAN. The results go to the activity.
     */
    @Override
    public void requestPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2398);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED) {
                AlertDialogHelper.showMessageDialog(getContext(), getContext().getString(R.string.please_enable_bluetooth_permission));
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.BLUETOOTH_SCAN}, 1);
            }
        }
    }

    @Override
    public void scannedBeaconList(ArrayList<KBeacon> Devices) {
        // The static list becomes the scan result as given. With results, the loading dialog
        // closes and the banner ends on the last non-null beacon name, since each pass overwrites
        // it.
        beaconList = Devices;
        if (Devices != null && Devices.size() > 0) {
            dismissLoadingDialog();
            try {
                for (KBeacon dev : (ArrayList<KBeacon>) beaconList) {
                    if (dev != null) showBeaconStatus(dev.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both attendance callbacks do nothing. onClick creates one instance per press and tracks it
     * in attendanceViews.
     */
    private class ShiftAttendance extends ShiftAttendanceView implements ShiftAttendanceView.ShiftAttendanceCallbacks {

        public ShiftAttendance(Context context) {
            super(context);
            // attendanceView is the outer field; during construction it still refers to the
            // instance from the previous press, or null on the first.
            if (attendanceView != null) {
                attendanceView.setShiftAttendanceCallbacks(ShiftAttendance.this);
            }
        }

        @Override
        public void setCheckIn() {

        }

        @Override
        public void setCheckOut() {

        }
    }

    /**
     * STATE_OFF clears the shared beacon state and hides the banner. TURNING_OFF detaches the
     * helper's listener. TURNING_ON shows a progress dialog. STATE_ON dismisses it and, with a
     * beacon preference on and location enabled, shows the loading dialog and calls
     * startBeaconScan.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    case BluetoothAdapter.STATE_OFF:
                        connectedBeacon = null;
                        beaconList.clear();
                        hideBeaconBanner();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BeaconApiHelper.Companion.getInstance().detachBeaconApiListener();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        dismissProgressDialog();
                        showToast("Bluetooth turned on");
                        if ((beaconEnabled || beaconClockOutEnabled || beaconOptional) && isLocationEnabled()) {
                            showLoadingDialog();
                            startBeaconScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        showProgressDialog("Turning On bluetooth..");
                        break;
                }
            }
        }
    };

    /**
     * Implemented by the host context. These calls fire right after the accept or drop requests
     * are written, and from the transaction handlers once their work commits.
     */
    public interface ShiftDetailViewListener {
        public void onOpenShiftAccept();

        public void onMyShiftDrop();
    }

    /**
     * Call this after construction. Every branch of the first step returns fetchAttendanceCache,
     * so binding waits for the first debounced cache snapshot, or a cancel, whatever the
     * preference outcome.
     */
    public void setShiftDetail(ShiftListItem shiftItem, String shiftDay, boolean isFromSuperHome, String userId, boolean isKiosk) {
        this.shiftTag = shiftDay;
        this.shiftItem = shiftItem;
        this.fromSuperHome = isFromSuperHome;
        this.userId = userId;
        this.isKiosk = isKiosk;
        LogInstrumentation.d("ShiftDetailView", "userId: " + this.userId);
        PreferencesMirror.getPreferences(getContext())
                .continueWithTask(new Continuation<Preferences, Task<Object>>() {
                    @Override
                    public Task<Object> then(Task<Preferences> task) {
                        if (task.isCancelled() || task.isFaulted()) {
                            return (Task) fetchAttendanceCache();
                        }
                        if (task.getResult() != null) {
                            applyPreferences(task.getResult());
                            return (Task) fetchAttendanceCache();
                        } else {
                            return (Task) fetchAttendanceCache();
                        }
                    }
                }).continueWith(new Continuation<Object, Object>() {

                    @Override
                    public Object then(Task<Object> task) {
                        if ((beaconEnabled || beaconClockOutEnabled || beaconOptional) && bluetoothAdapter != null &&
                                bluetoothAdapter.isEnabled() && isLocationEnabled()) {
                            startBeaconScan();
                        }
                        // Binding comes after the cache wait, so updateAttendanceButtons sees
                        // attendanceEvent when it chooses between clock-in and clock-out.
                        bindShift(shiftItem, shiftDay);
                        if (shiftContainer != null) shiftContainer.setVisibility(VISIBLE);
                        // Subscribes the staff list by the shift's day, location and slot id; the
                        // slot id is an empty string when the shift has none.
                        listenDailyUpdates(shiftItem.getShiftDay(), shiftItem.getLocationId(), getShiftSlotId(shiftItem));
                        return null;
                    }
                });
    }
}
