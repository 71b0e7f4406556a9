/*
 * Shows the users booked for one location and day, whether on a shift or on leave, keeps that list
 * live from the Realtime Database, and lets an admin edit a shift, remove it, or edit attendance.
 * The host calls setShiftItem, which attaches one shared child listener to the daily-user-updates
 * nodes of the selected day and the days either side. The listener turns each user entry into an
 * item, keeps only items whose start falls on the selected day, and refreshList then sorts them,
 * recounts shifts and leaves, and hands the list to the adapter. A tap opens an options sheet
 * whose actions lead to CreateShiftActivity, a checked-in test followed by deletion, or a
 * checked-in test followed by EditShiftAttendanceActivity. A successful delete or a returning
 * activity finishes the host activity and posts AllShiftDetailEvent; detaching the view removes
 * every listener.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.detailview;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;


import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.ResourceIdsGroupB;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.activities.editShiftAttendance.EditShiftAttendanceActivity;
import com.renrirel.knownuggetssdk.activities.shiftSchedule.CreateShiftActivity;
import com.renrirel.knownuggetssdk.bus.events.AllShiftDetailEvent;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftDetailUserListItem;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftLocation;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftSlot;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PreferencesMirror;
import com.renrirel.knownuggetssdk.views.shiftSchedule.createShift.CreateShiftHelper;
import com.renrirel.knownuggetssdk.views.shiftSchedule.createShift.CreateShiftView;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail.ShiftUserListAdapter;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import calendar.CalendarDay;

import app.theme.ColorUtils;

import ui.AppBottomSheetDialog;

/**
 * A LinearLayout that inflates its own layout and takes item taps from ShiftUserListAdapter
 * through onShiftItemClicked. Its context must be an AppCompatActivity, because toolbar setup,
 * launching activities and finishing all cast getContext() to that type.
 */
@Instrumented
public class AllShiftDetailView extends LinearLayout implements ShiftUserListAdapter.ShiftListItemClickListener {
    /**
     * Request code used for both launched activities; onActivityResult reacts only to this value.
     */
    private static int REQUEST_CODE = 801;
    private TextView shiftLocationText, dateText, titleText;
    private TextView shiftCountText;
    private TextView leaveCountText;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter: the listener callbacks add, replace and remove entries
     * in place, and every refresh passes this same list back to the adapter.
     */
    private ArrayList<ShiftDetailUserListItem> userItems = new ArrayList<>();
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private ShiftUserListAdapter adapter;
    private LinearLayout sortLayout;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    /**
     * Day key that an item's start time must match, as produced by getDateFromTimeStamp, to be
     * shown; it stays empty until setShiftItem runs.
     */
    String selectedDate = "";
    /**
     * Time of the last accepted item tap, in elapsedRealtime milliseconds, used to ignore taps
     * within two seconds of it.
     */
    private long lastClickTime = 0;
    /**
     * Roster value read once at construction; onShiftItemClicked compares it with fixed thresholds
     * to decide which options appear.
     */
    long roster;
    User user;
    /**
     * Set from the tapped item's start and end times on each tap and not read elsewhere in this
     * class.
     */
    Calendar startCalendar;
    Calendar endCalendar;
    long currentTime;
    /**
     * Counts keyed by user name and rebuilt by updateUserMaps; their sizes are shown as the shift
     * and leave totals.
     */
    private HashMap shiftIdsByUser = new HashMap<>();
    private HashMap leaveIdsByUser = new HashMap<>();
    /**
     * Location and day of the current selection, copied into each item built by the listener, so
     * items read from an adjacent day still carry the selected day.
     */
    private String locationId, day;

    /**
     * All three constructors run the same initView, so a view created from code or from XML ends
     * up in the same state.
     */
    public AllShiftDetailView(Context context) {
        super(context);
        initView(context);
    }

    public AllShiftDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AllShiftDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Prepares the view for use.
     */
    private void initView(Context context) {
        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // returned view is this view itself.
        View inflatedView = LayoutInflater.from(context).inflate(ResourceIds2.all_shift_detail_view, this, true);
        roster = DataUtils.getRoster(getContext());
        user = DataUtils.getUser(getContext());
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // Binding must come before toolbar and list setup, since both use the views found here.
        bindViews(inflatedView);
        setupToolbar();
        setupRecyclerView();

        // Loads preferences asynchronously; the list is already set up and works before the result
        // arrives.
        loadPreferences();
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(ResourceIds.shift_user_list);
        toolbar = view.findViewById(ResourceIds.toolbar);

        shiftLocationText = view.findViewById(ResourceIds.shift_location_text);
        dateText = view.findViewById(ResourceIds.shift_date_text);
        shiftCountText = view.findViewById(ResourceIds.shift_count_text);
        leaveCountText = view.findViewById(ResourceIds.leave_count_text);
        sortLayout = view.findViewById(ResourceIds.sort_layout);
        searchEditText = view.findViewById(ResourceIds.search_edit_text);
        clearSearchButton = view.findViewById(ResourceIds.clear_search_button);
        titleText = view.findViewById(ResourceIds.title_text);
        setupSearch();
        sortLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });
        // The title colour follows the current theme once all views are bound.
        ColorUtils.setTextColorForTheme(getContext(), titleText);
    }

    private void applyPreferences(Preferences preferences) {
        // Only this flag is taken from the preferences; it stays false if loading fails or yields
        // nothing.
        fetchDeviceTime = preferences.getIsFetchDeviceTime();
    }

    private void openCreateShift(ShiftDetailUserListItem item) {
        startCreateShiftActivity(item);
    }

    private void showItemOptions(ShiftDetailUserListItem item, boolean showEdit, boolean showEditAttendance) {

        // Every option in the sheet needs the network, so the sheet is not shown at all when
        // offline.
        if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
            Toast.makeText(getContext(), StringResourceIds.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Taps less than 2000 ms after the last accepted one are dropped. For example, a tap at
        // 10,000 ms is accepted, a second at 11,500 ms is ignored, and one at 12,100 ms is
        // accepted. elapsedRealtime is monotonic, so wall-clock changes do not affect this.
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
            return;
        }
        // The time is recorded before the sheet is built, so a failure in building it still starts
        // the two-second window.
        lastClickTime = SystemClock.elapsedRealtime();
        try {
            // Any exception while inflating or showing the sheet is printed and the tap then has
            // no effect.
            final AppBottomSheetDialog dialog = new AppBottomSheetDialog(getAppCompactActivity(), ResourceIds3.bottom_sheet_dialog_style);

            View itemView = LayoutInflater.from(getContext()).inflate(ResourceIds2.shift_item_options_sheet, null);

            LinearLayout createShiftView = itemView.findViewById(ResourceIds.create_shift_option);
            LinearLayout removeShiftView = itemView.findViewById(ResourceIds.remove_shift_option);
            LinearLayout editAttendanceView = itemView.findViewById(ResourceIds.edit_attendance_option);
            TextView editAttendanceTitle = itemView.findViewById(ResourceIds.edit_attendance_title);
            TextView editAttendanceSubtitle = itemView.findViewById(ResourceIds.edit_attendance_subtitle);
            LinearLayout cancelView = itemView.findViewById(ResourceIds.cancel_option);

            // Create and remove are hidden together, while edit attendance has its own flag;
            // cancel is always shown.
            if (!showEdit) {
                createShiftView.setVisibility(GONE);
                removeShiftView.setVisibility(GONE);
            }
            if (!showEditAttendance) {
                editAttendanceView.setVisibility(GONE);
            }
            // Each action dismisses the sheet after starting its work; the fetch and delete steps
            // behind remove and attendance complete later and report back through dialogs or
            // toasts.
            createShiftView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreateShift(item);
                    dialog.dismiss();
                }
            });
            removeShiftView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveItem(item);
                    dialog.dismiss();
                }
            });
            editAttendanceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAttendanceThenEdit(item);
                    dialog.dismiss();
                }
            });
            cancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(itemView);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads shifts/days/<day>/<shiftId> once and resolves the task with the stored map. It
     * resolves with null when the node is absent or the value is not a HashMap. The isCompleted
     * guards make any later callbacks harmless. onCancelled completes the task as cancelled, and
     * the continuations then stop without taking any action.
     */
    private Task fetchShiftDay(String day, String shiftId) {
        // The path is organisation id, then shifts, days, the day key and the shift id; the shift
        // id is built by the caller in the same way as in the other shift-id builders of this
        // class.
        String clientId = DataUtils.getOrganization(getContext());
        final TaskCompletionSource tcs = new TaskCompletionSource();
        Helper.clientOrgRef(getContext()).child(clientId).child("shifts").child("days").child(day).child(shiftId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                if (!tcs.getTask().isCompleted()) {
                    tcs.setCancelled();
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A value that is present but not a map makes the cast throw, which lands in the
                // catch and resolves with null, the same result as a missing node.
                HashMap shiftDayData = null;
                if (snapshot.getValue() != null) {
                    try {
                        shiftDayData = (HashMap) snapshot.getValue();
                        LogInstrumentation.d("shiftDayData", "" + shiftDayData);

                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(shiftDayData);
                        }

                    } catch (Exception e) {
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(null);
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (!tcs.getTask().isCompleted()) {
                        tcs.setResult(shiftDayData);
                    }
                }
            }
        });
        return tcs.getTask();
    }

    /**
     * Safe to call when no progress dialog was ever created; the dialog object is kept and reused
     * by showProgress.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showSortMenu(View view) {

        // The popup is anchored to the sort row and offers five keys; any other menu id returns
        // false so the event is not consumed.
        PopupMenu wmOverflow = new PopupMenu(getContext(), view);
        wmOverflow.getMenuInflater().inflate(ResourceIdsGroupB.sort_menu, wmOverflow.getMenu());
        wmOverflow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == ResourceIds.sort_name) {
                    sortItems("name");
                    return true;
                } else if (id == ResourceIds.sort_designation) {
                    sortItems("designation");
                    return true;
                } else if (id == ResourceIds.sort_department) {
                    sortItems("department");
                    return true;
                } else if (id == ResourceIds.sort_shift_name) {
                    sortItems("shiftName");
                    return true;
                } else if (id == ResourceIds.sort_job_type) {
                    sortItems("jobType");
                    return true;
                } else {
                    return false;
                }
            }
        });
        wmOverflow.show();
    }

    private void checkAttendanceThenEdit(ShiftDetailUserListItem item) {
        String shiftId;
        // The shift id is the stored one when present; otherwise it is built as
        // day-locationId-leaveId-key for a leave, or day-locationId-slotId-key for a slot. With
        // day "d", location "L", slot "S" and user key "u", it becomes "d-L-S-u". The same rule
        // appears in the removal and activity-launch paths and must stay identical there.
        if (item.getShiftId() != null && !item.getShiftId().isEmpty()) {
            shiftId = item.getShiftId();
        } else if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
            shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getLeaveId() + "-" + item.getKey();
        } else {
            shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getSlotId() + "-" + item.getKey();
        }

        // continueWith without an executor runs the continuation where the task completed, which
        // is inside the database listener callback, so the dialog and activity calls here run
        // there too.
        fetchShiftDay(item.getDay(), shiftId).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // A cancelled read does nothing at all: no dialog and no attendance screen.
                if (task.isCancelled()) {
                    return null;
                }
                if (task.getResult() != null) {
                    HashMap shiftMap = (HashMap) task.getResult();
                    if (shiftMap != null) {
                        long clockIn = 0L;
                        String attInRefKey = "";

                        // Each field is taken only if it is present with the expected type;
                        // otherwise it keeps its default of zero or empty.
                        if (shiftMap.containsKey("clockin") && shiftMap.get("clockin") instanceof Long) {
                            clockIn = (long) shiftMap.get("clockin");
                        }
                        if (shiftMap.containsKey("attInRefKey") && shiftMap.get("attInRefKey") instanceof String) {
                            attInRefKey = (String) shiftMap.get("attInRefKey");
                        }

                        // Only a Boolean true counts as checked in; a missing key, another type or
                        // false all lead to the attendance screen.
                        boolean isCheckedIn = shiftMap.containsKey("isCheckedIn") && shiftMap.get("isCheckedIn") instanceof Boolean && (boolean) shiftMap.get("isCheckedIn");

                        if (isCheckedIn) {
                            String userName = "User";
                            if (item.getUserName() != null) {
                                userName = item.getUserName();
                            }
                            String msg = "";

                            // A zero clock-in time omits the time part, so the message just says
                            // the user has already clocked in.
                            if (clockIn != 0) {
                                try {
                                    // Formats as hour, minute and am or pm, then day, month and
                                    // year; the replacements turn lowercase markers into capitals,
                                    // so "09:30 am" becomes "09:30 AM".
                                    CharSequence s = DateFormat.format("hh:mm aaa, dd MMM yyy", clockIn);
                                    msg = " at " + s.toString().replace("am", "AM").replace("pm", "PM");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The dialog only informs the user; editing attendance is not offered
                            // for someone who is already clocked in.
                            AlertDialogHelper.showTitleMessageDialog(getContext(),
                                    getContext().getString(StringResourceIds.already_clocked_in_title),
                                    userName + " has already clocked in" + msg + getContext().getString(StringResourceIds.already_clocked_in_message_suffix),
                                    false, false,
                                    null);

                        } else {
                            // A stored shift that is not checked in, a missing node and a non-map
                            // value all open the attendance editor with the item's details.
                            startEditAttendanceActivity(item);
                        }
                    } else {
                        startEditAttendanceActivity(item);
                    }
                } else {
                    startEditAttendanceActivity(item);
                }
                return null;
            }
        });
    }

    /**
     * Removes every item with this slot id whose user is one of the removed slot's users, and
     * does nothing when none matches. The list and the shift and leave counters are refreshed
     * after a removal.
     */
    private void removeItemBySlot(String key, HashMap slotUsers) {

        boolean removed = false;
        // Iterating from the end lets entries be removed by index without skipping the element
        // that slides into the freed position.
        for (int i = userItems.size() - 1; i >= 0; i--) {
            ShiftDetailUserListItem item = userItems.get(i);

            // Matches need both the slot id and a user key that appears in the removed slot's map,
            // so items from other slots of the same user are kept.
            if (key.equals(item.getSlotId()) && slotUsers.containsKey(item.getKey())) {
                userItems.remove(i);
                removed = true;
            }
        }

        // The refresh re-sorts and recounts only when something was removed, so an unrelated slot
        // removal leaves the list untouched.
        if (removed) {
            refreshList();
        }
    }


    /**
     * Keys are user names, so each counter counts distinct names and not entries. A user with
     * several shifts counts once, and an item with a leave id counts only as leave. The maps are
     * rebuilt from the current list on every call.
     */
    private void updateUserMaps() {
        // Both maps are cleared first, so a user who left the list drops out of the counts.
        shiftIdsByUser.clear();
        leaveIdsByUser.clear();
        if (userItems != null) {
            for (int i = 0; i < userItems.size(); i++) {
                ShiftDetailUserListItem item = userItems.get(i);
                // Leave is tested first, so an item with both a leave id and a shift id is counted
                // as leave only; an item with neither is not counted.
                if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
                    leaveIdsByUser.put(item.getUserName(), item.getLeaveId());
                } else if (item.getShiftId() != null && !item.getShiftId().isEmpty()) {
                    shiftIdsByUser.put(item.getUserName(), item.getShiftId());
                }
            }
        }
    }

    /**
     * Builds a confirmation message, asks the user, and on confirmation checks the stored shift
     * before deleting it through CreateShiftHelper.
     */
    private void confirmRemoveItem(ShiftDetailUserListItem item) {
        String msg = "";

        // A leave item names only the leave type; a shift item names the slot, the start and end
        // times in "dd MMM hh:mm a" form and the location. Both names come from the location file
        // and fall back to empty strings.
        if (item.getLeaveType() != null && !item.getLeaveType().isEmpty()) {
            msg = item.getLeaveType() + " will be removed for " + item.getUserName();
        } else {
            msg = item.getUserName() + " will be removed from " + getSlotNameForLocation(item.getLocationId(),
                    item.getSlotId()) + "(" + DateTimeUtils.formatWithPattern(item.getStartTime(),
                    "dd MMM hh:mm a") + " - " + DateTimeUtils.formatWithPattern(item.getEndTime(), "dd MMM " +
                    "hh:mm a") + "), " + getLocationName(item.getLocationId());
        }

        // The removal is wired to onCancelClicked and onOkClicked does nothing, so which button
        // deletes depends on how AlertDialogHelper maps its two button labels to these callbacks.
        AlertDialogHelper.showTitleMessageDialog(getContext(), getContext().getString(StringResourceIds.remove_shift_title), msg, true,
                getContext().getString(StringResourceIds.remove_dialog_button_one),
                getContext().getString(StringResourceIds.remove_dialog_button_two),
                true, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {

                    }

                    @Override
                    public void onCancelClicked() {

                        // Same shift-id rule as checkAttendanceThenEdit and the activity
                        // launchers.
                        String shiftId;
                        if (item.getShiftId() != null && !item.getShiftId().isEmpty()) {
                            shiftId = item.getShiftId();
                        } else if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
                            shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getLeaveId() + "-" + item.getKey();
                        } else {
                            shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getSlotId() + "-" + item.getKey();
                        }

                        // Nothing happens, not even the progress dialog, when the item has no day
                        // key.
                        if (item.getDay() != null && !item.getDay().isEmpty()) {

                            if (shiftId != null && !shiftId.isEmpty()) {

                                // The progress dialog is dismissed on the checked-in path, on a
                                // cancelled fetch and in every delete callback.
                                showProgress();

                                // A final copy is needed because the anonymous continuation and
                                // listeners capture it.
                                String finalShiftId = shiftId;
                                fetchShiftDay(item.getDay(), shiftId).continueWith(new Continuation() {
                                    @Override
                                    public Object then(Task task) {
                                        // A cancelled read reports a failed delete and never calls
                                        // deleteShift.
                                        if (task.isCancelled()) {
                                            dismissProgress();
                                            Toast.makeText(getContext(), StringResourceIds.shift_delete_failed, Toast.LENGTH_SHORT).show();
                                            return null;
                                        }
                                        if (task.getResult() != null) {
                                            HashMap shiftMap = (HashMap) task.getResult();
                                            if (shiftMap != null) {
                                                long clockIn = 0L;
                                                String attInRefKey = "";

                                                if (shiftMap.containsKey("clockin") && shiftMap.get("clockin") instanceof Long) {
                                                    clockIn = (long) shiftMap.get("clockin");
                                                }
                                                if (shiftMap.containsKey("attInRefKey") && shiftMap.get("attInRefKey") instanceof String) {
                                                    attInRefKey = (String) shiftMap.get("attInRefKey");
                                                }

                                                // A user already checked in is not deleted; the
                                                // progress dialog is closed and a message is shown
                                                // instead.
                                                boolean isCheckedIn = shiftMap.containsKey("isCheckedIn") && shiftMap.get("isCheckedIn") instanceof Boolean && (boolean) shiftMap.get("isCheckedIn");

                                                if (isCheckedIn) {
                                                    dismissProgress();

                                                    String userName = "User";
                                                    if (item.getUserName() != null) {
                                                        userName = item.getUserName();
                                                    }

                                                    String msg = "";

                                                    if (clockIn != 0) {
                                                        try {
                                                            CharSequence s = DateFormat.format("hh:mm aaa, dd MMM yyy", clockIn);
                                                            msg = " at " + s.toString().replace("am", "AM").replace("pm", "PM");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // This message uses the item's user name directly,
                                                    // so a null name appears as "null", unlike the
                                                    // "User" fallback built just above.
                                                    AlertDialogHelper.showTitleMessageDialog(getContext(),
                                                            getContext().getString(StringResourceIds.already_clocked_in_title),
                                                            item.getUserName() + " has already clocked in" + msg + getContext().getString(StringResourceIds.already_clocked_in_message_suffix),
                                                            false, false, null);
                                                } else {

                                                    // Deletion starts immediately after this toast; its
                                                    // outcome arrives in onRPCresponse.
                                                    Toast.makeText(getContext(), "Deleting", Toast.LENGTH_SHORT).show();

                                                    // Copied into a final local so the delete callback
                                                    // can still show the clock-in time if the server
                                                    // refuses.
                                                    final long clockInTime = clockIn;
                                                    // Only onRPCresponse carries the outcome; onEdited
                                                    // and onSaved are left empty.
                                                    CreateShiftHelper.deleteShift(getContext(), item.getDay(), finalShiftId, new CreateShiftView.CreateShiftViewListener() {
                                                        @Override
                                                        public void onEdited() {
                                                        }

                                                        @Override
                                                        public void onSaved() {
                                                        }

                                                        @Override
                                                        public void onRPCresponse(HashMap<String, Object> payload, boolean success) {
                                                            // The progress dialog is closed on every outcome
                                                            // before anything else is shown.
                                                            dismissProgress();

                                                            // On success the host activity is finished and
                                                            // AllShiftDetailEvent(true) is posted so that
                                                            // listening screens can reload.
                                                            if (success) {
                                                                getAppCompactActivity().finish();
                                                                EventBus.getDefault().post(new AllShiftDetailEvent(true));
                                                            } else {

                                                                // A failure whose payload holds a result map takes
                                                                // this path; any other failure shows the generic
                                                                // delete-failed toast.
                                                                if (payload != null && payload.containsKey("result")
                                                                        && payload.get("result") instanceof HashMap) {
                                                                    HashMap result = (HashMap) payload.get("result");

                                                                    ArrayList errors = (ArrayList) result.get("errors");

                                                                    // Only the first error entry is looked at, and any
                                                                    // non-null entry is reported with the
                                                                    // already-clocked-in message, whatever the error
                                                                    // says. An empty or missing errors list shows
                                                                    // nothing beyond closing the progress dialog.
                                                                    if (errors != null && errors.size() > 0) {
                                                                        HashMap error = (HashMap) errors.get(0);
                                                                        if (error != null) {


                                                                            String msg = "";

                                                                            if (clockInTime != 0) {
                                                                                try {
                                                                                    CharSequence s = DateFormat.format("hh:mm aaa, dd MMM yyy", clockInTime);
                                                                                    msg = " at " + s.toString().replace("am", "AM").replace("pm", "PM");
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }

                                                                            AlertDialogHelper.showTitleMessageDialog(getContext(),
                                                                                    getContext().getString(StringResourceIds.already_clocked_in_title),
                                                                                    item.getUserName() + " has already clocked in" + msg + getContext().getString(StringResourceIds.already_clocked_in_message_suffix),
                                                                                    false, false, null);


                                                                        }
                                                                    }

                                                                } else {
                                                                    Toast.makeText(getContext(), StringResourceIds.shift_delete_failed, Toast.LENGTH_SHORT).show();
                                                                }


                                                            }
                                                        }
                                                    });
                                                }
                                            } else {
                                                // Reached only when the task result is non-null but
                                                // the map is null; it deletes without the
                                                // error-aware failure handling.
                                                Toast.makeText(getContext(), "Deleting", Toast.LENGTH_SHORT).show();

                                                CreateShiftHelper.deleteShift(getContext(), item.getDay(), finalShiftId,
                                                        new CreateShiftView.CreateShiftViewListener() {
                                                            @Override
                                                            public void onEdited() {
                                                            }

                                                            @Override
                                                            public void onSaved() {

                                                            }

                                                            @Override
                                                            public void onRPCresponse(HashMap<String, Object> payload, boolean success) {
                                                                dismissProgress();

                                                                if (success) {
                                                                    getAppCompactActivity().finish();

                                                                    EventBus.getDefault().post(new AllShiftDetailEvent(true));
                                                                } else {
                                                                    Toast.makeText(getContext(), StringResourceIds.shift_delete_failed, Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                            }
                                        } else {
                                            // A missing node or a non-map value resolves with null
                                            // and is deleted straight away, since there is no
                                            // stored check-in to block it.
                                            Toast.makeText(getContext(), "Deleting", Toast.LENGTH_SHORT).show();

                                            CreateShiftHelper.deleteShift(getContext(), item.getDay(),
                                                    finalShiftId, new CreateShiftView.CreateShiftViewListener() {
                                                        @Override
                                                        public void onEdited() {
                                                        }

                                                        @Override
                                                        public void onSaved() {
                                                        }

                                                        @Override
                                                        public void onRPCresponse(HashMap<String, Object> payload, boolean success) {
                                                            dismissProgress();

                                                            if (success) {
                                                                getAppCompactActivity().finish();
                                                                EventBus.getDefault().post(new AllShiftDetailEvent(true));
                                                            } else {
                                                                Toast.makeText(getContext(), StringResourceIds.shift_delete_failed, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                        return null;
                                    }
                                });

                            }

                        }
                    }
                });
    }

    /**
     * Sorts the shared list by one field and pushes it to the adapter. Any later refreshList,
     * triggered by a listener event, re-sorts by name and start time and replaces this order.
     */
    private void sortItems(String key) {
        if (key == "name") {
            Collections.sort(userItems, new AllShiftDetailView.UserNameListComparator());
        } else if (key == "designation") {
            Collections.sort(userItems, new AllShiftDetailView.UserDesComparator());
        } else if (key == "department") {
            Collections.sort(userItems, new AllShiftDetailView.UserDepComparator());
        } else if (key == "shiftName") {
            Collections.sort(userItems, new AllShiftDetailView.UserShiftNameComparator());
        } else if (key == "jobType") {
            Collections.sort(userItems, new AllShiftDetailView.UserJobTypeComparator());
        }

        // The same list object is passed back to the adapter, which is then told that the whole
        // data set changed.
        adapter.setShiftDetailUserListItems(userItems, false, true, this);
        adapter.notifyDataSetChanged();

    }

    /**
     * Every query the shared listener is attached to, kept so that all of them can be detached
     * together.
     */
    private final ArrayList<Query> dailyRefs = new ArrayList<>();

    /**
     * Listens to the children of daily-user-updates for one day key and location; each child is a
     * slot node whose children are the users in that slot.
     */
    private void listenDailyUpdates(String date, String locationId) {
        String clientId = DataUtils.getOrganization(getContext());
        Query ref = Helper.clientOrgRef(getContext()).child(clientId).child("shifts").child("daily-user-updates").child(date).child(locationId);
        // The single shared childListener handles events from every attached day, so it cannot
        // tell which day a snapshot came from.
        ref.addChildEventListener(childListener);
        dailyRefs.add(ref);

    }

    /**
     * Detaches the shared listener from each stored query and forgets them, so a later
     * setShiftItem starts with none attached.
     */
    private void removeDailyListeners() {
        for (Query ref : dailyRefs) {
            ref.removeEventListener(childListener);
        }
        dailyRefs.clear();
    }

    /**
     * Detaching here stops database events from reaching a view that is no longer on screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeDailyListeners();
    }

    /**
     * Converts slot snapshots into list items. onChildAdded adds new ones, onChildChanged replaces
     * or appends them, and onChildRemoved drops a slot's users; move and cancel events are
     * ignored.
     */
    ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

            // dataSnapshot is a slot node, so each child here is one user in that slot; the slot
            // key becomes the item's slot id and the user's key becomes the item key.
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                HashMap map = (HashMap) snapshot.getValue();

                if (map != null) {
                    ShiftDetailUserListItem item = new ShiftDetailUserListItem();

                    item.setKey(snapshot.getKey());
                    item.setSlotId(dataSnapshot.getKey());
                    item.setLocationId(locationId);
                    item.setDay(day);
                    // Missing strings become empty and missing numbers become zero, so later code
                    // can call isEmpty and compare without null checks on these fields. Whole
                    // numbers arrive from the database as Long, which the long casts rely on.
                    item.setRoles(map.get("roles") == null ? new ArrayList<HashMap<String, Object>>() : (ArrayList<HashMap<String, Object>>) map.get("roles"));

                    item.setAvatar(map.get("avatar") == null ? "" : (String) map.get("avatar"));
                    item.setShiftId(map.get("shiftId") == null ? "" : (String) map.get("shiftId"));
                    item.setUserName(map.get("userName") == null ? "" : (String) map.get("userName"));

                    item.setClockIn(map.get("clockIn") == null ? 0L : (long) map.get("clockIn"));
                    item.setClockOut(map.get("clockOut") == null ? 0L : (long) map.get("clockOut"));

                    item.setEndTime(map.get("endTime") == null ? 0L : (long) map.get("endTime"));
                    item.setStartTime(map.get("startTime") == null ? 0L : (long) map.get("startTime"));

                    item.setLeaveType(map.get("leaveType") == null ? "" : (String) map.get("leaveType"));
                    item.setHalfDayLeaveType(map.get("hDLT") == null ? "" : (String) map.get("hDLT"));
                    item.setLeaveId(map.get("leaveTypeId") == null ? "" : (String) map.get("leaveTypeId"));

                    item.setsN(map.get("sN") == null ? "" : (String) map.get("sN"));
                    item.setjN(map.get("jN") == null ? "" : (String) map.get("jN"));
                    item.setDep(map.get("dep") == null ? "" : (String) map.get("dep"));

                    item.setDes(map.get("des") == null ? "" : (String) map.get("des"));

                    // Items from the adjacent days are kept only when their start time formats to
                    // the selected day, which is how a shift crossing midnight from the previous
                    // day appears. The contains test depends on ShiftDetailUserListItem's equals.
                    if (selectedDate.equals(getDateFromTimeStamp(item.getStartTime())) &&
                            !userItems.contains(item)) {
                        userItems.add(item);
                    }
                }
                // The refresh runs once per user child, including children that were skipped or
                // had no value, so a slot with many users re-sorts the list many times.
                refreshList();
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            // Holds the result of the lookup for the current child; it is recomputed for each user
            // in the slot.
            int index = -1;
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                HashMap map = (HashMap) snapshot.getValue();

                if (map != null) {
                    ShiftDetailUserListItem item = new ShiftDetailUserListItem();

                    item.setKey(snapshot.getKey());
                    item.setSlotId(dataSnapshot.getKey());
                    item.setLocationId(locationId);
                    item.setDay(day);

                    item.setAvatar(map.get("avatar") == null ? "" : (String) map.get("avatar"));
                    item.setUserName(map.get("userName") == null ? "" : (String) map.get("userName"));
                    item.setSlotId(dataSnapshot.getKey());

                    item.setShiftId(map.get("shiftId") == null ? "" : (String) map.get("shiftId"));

                    item.setClockIn(map.get("clockIn") == null ? 0L : (long) map.get("clockIn"));
                    item.setClockOut(map.get("clockOut") == null ? 0L : (long) map.get("clockOut"));

                    item.setEndTime(map.get("endTime") == null ? 0L : (long) map.get("endTime"));
                    item.setStartTime(map.get("startTime") == null ? 0L : (long) map.get("startTime"));

                    item.setLeaveType(map.get("leaveType") == null ? "" : (String) map.get("leaveType"));
                    item.setHalfDayLeaveType(map.get("hDLT") == null ? "" : (String) map.get("hDLT"));
                    item.setLeaveId(map.get("leaveTypeId") == null ? "" : (String) map.get("leaveTypeId"));

                    item.setsN(map.get("sN") == null ? "" : (String) map.get("sN"));
                    item.setjN(map.get("jN") == null ? "" : (String) map.get("jN"));
                    item.setDep(map.get("dep") == null ? "" : (String) map.get("dep"));

                    item.setDes(map.get("des") == null ? "" : (String) map.get("des"));

                    // On change, an item whose key is already in the list is replaced and any
                    // other item is appended. The lookup matches user key, slot id and shift id, so
                    // the same user in two slots keeps separate entries.
                    if (selectedDate.equals(getDateFromTimeStamp(item.getStartTime()))) {
                        index = indexOfItem(item);
                        if (index == -1)
                            userItems.add(item);
                        else
                            userItems.set(indexOfItem(item), item);
                    }

                }
                // As in onChildAdded, the list is refreshed after each user child of the changed
                // slot.
                refreshList();
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // The whole slot node was removed, so removeItemBySlot drops the item of every user
            // in it.
            HashMap map = (HashMap) dataSnapshot.getValue();

            if (map != null) {
                removeItemBySlot(dataSnapshot.getKey(), map);
            }
        }

        // Child order has no meaning here, because refreshList always re-sorts the list.
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        // A cancelled listener leaves the current list as it is, with no message.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * Written only by applyPreferences once preferences load; nothing shown in this class reads
     * it.
     */
    private boolean fetchDeviceTime = false;

    /**
     * Matches on user key, slot id and shift id and returns the first hit, or -1 when the item or
     * its key is null or nothing matches. It assumes no stored item has a null key.
     */
    private int indexOfItem(ShiftDetailUserListItem item) {
        // A stored item with a null slot id or shift id does not break the loop, because the
        // argument's values are the ones whose equals is called; only the stored key is
        // dereferenced.
        if (userItems != null && item != null && item.getKey() != null) {
            for (int i = 0; i < userItems.size(); i++) {
                ShiftDetailUserListItem stored = userItems.get(i);
                if (stored.getKey().equals(item.getKey()) && item.getSlotId().equals(stored.getSlotId())
                        && item.getShiftId().equals(stored.getShiftId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Creates the adapter if needed and attaches it to the RecyclerView
     */
    private void setupRecyclerView() {
        // The adapter is created only once, so calling this again reuses the same adapter and the
        // same list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter == null) {
            adapter = new ShiftUserListAdapter();
        }
        recyclerView.setAdapter(adapter);
        // Registers this view as the item click listener, which is how taps reach
        // onShiftItemClicked.
        adapter.setShiftDetailUserListItems(userItems, false, true, this);

    }

    /**
     * Sets the SupportActionBar
     */
    private void setupToolbar() {
        try {
            // Any failure, such as a context that is not an AppCompatActivity, is caught and
            // printed, leaving the toolbar without an action bar.
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar's up arrow finishes the host activity, just as onBackPressed
                        // does.
                        AllShiftDetailView.this.onBackPressed();
                    }
                });
            }
            // Keeps the soft keyboard hidden when the screen opens, even though the search field
            // exists.
            if (getAppCompactActivity().getWindow() != null)
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * starting create shift activity
     *
     * @param item passing selected item
     */

    private void startCreateShiftActivity(ShiftDetailUserListItem item) {
        // A null item does nothing. The shift id follows the same rule as the other builders, and
        // the day is sent as "shiftDay".
        if (item != null) {
            Intent intent = new Intent(getContext(), CreateShiftActivity.class);

            String shiftId;
            if (item.getShiftId() != null && !item.getShiftId().isEmpty()) {
                shiftId = item.getShiftId();
            } else if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
                shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getLeaveId() + "-" + item.getKey();
                // The leave flag is set here and again by the check below; the second check also
                // covers an item that has both a shift id and a leave id.
                intent.putExtra("isLeave", true);
            } else {
                shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getSlotId() + "-" + item.getKey();
            }

            if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
                intent.putExtra("isLeave", true);
            }

            intent.putExtra("shiftId", shiftId);
            intent.putExtra("shiftDay", item.getDay());

            // Started through the host activity, so the result arrives there; this view reacts
            // only once onActivityResult is called with the matching request code.
            getAppCompactActivity().startActivityForResult(intent, REQUEST_CODE);
        }
    }


    /**
     * refreshing the list after sort and adding to recyclerview
     */
    private void refreshList() {
        // The adapter is created during construction, so this guard only matters for callbacks
        // that arrive before setupRecyclerView has run.
        if (adapter != null) {
            // Sorting by name and then start time keeps a user's entries next to each other in
            // time order.
            Collections.sort(userItems, new UserDetailListComparator());
            updateUserMaps();
            // The counts are the sizes of the maps rebuilt just above, that is, the number of
            // distinct user names with a shift or with a leave.
            shiftCountText.setText(shiftIdsByUser.size() + "");
            leaveCountText.setText(leaveIdsByUser.size() + "");
            adapter.setShiftDetailUserListItems(userItems, false, true, this);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * starting edit attendance activity
     *
     * @param item send the selected item
     */

    private void startEditAttendanceActivity(ShiftDetailUserListItem item) {
        // Passes everything the attendance editor needs: the times, avatar, location, slot, user
        // name, the item key as "userId", the derived shift id, the day, and an editAttendance
        // flag of true.
        if (item != null) {
            Intent intent = new Intent(getContext(), EditShiftAttendanceActivity.class);

            String shiftId;
            if (item.getShiftId() != null && !item.getShiftId().isEmpty()) {
                shiftId = item.getShiftId();
            } else if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
                shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getLeaveId() + "-" + item.getKey();
                intent.putExtra("isLeave", true);
            } else {
                shiftId = item.getDay() + "-" + item.getLocationId() + "-" + item.getSlotId() + "-" + item.getKey();
            }

            if (item.getLeaveId() != null && !item.getLeaveId().isEmpty()) {
                intent.putExtra("isLeave", true);
            }


            // Start and end times are sent as milliseconds, zero when the database had none.
            intent.putExtra("startTime", item.getStartTime());
            intent.putExtra("endTime", item.getEndTime());

            intent.putExtra("avatar", item.getAvatar());
            intent.putExtra("location", item.getLocation());
            intent.putExtra("locationId", item.getLocationId());
            intent.putExtra("slotId", item.getSlotId());

            intent.putExtra("userName", item.getUserName());
            intent.putExtra("userId", item.getKey());

            intent.putExtra("shiftId", shiftId);

            intent.putExtra("editAttendance", true);

            intent.putExtra("shiftDay", item.getDay());

            getAppCompactActivity().startActivityForResult(intent, REQUEST_CODE);
        }
    }

    //setting up search
    private void setupSearch() {
        // Search filters the adapter's view of the list with lower-cased text and swaps the sort
        // row for a clear button while there is text.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    // Text made only of spaces does not reach the filter, so the previous filter
                    // result stays in place until real text or an empty field arrives.
                    if (s.toString().length() > 0) {

                        if (!s.toString().trim().isEmpty())
                            adapter.getFilter().filter(s.toString().toLowerCase());
                    } else {

                        // An empty field passes the empty string to the filter, which is how
                        // clearing the search reaches the adapter.
                        adapter.getFilter().filter(s.toString().toLowerCase());
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // INVISIBLE keeps the sort row's space in the layout, so the header does not shift
                // while typing.
                if (s.toString().trim().isEmpty()) {
                    sortLayout.setVisibility(VISIBLE);
                    clearSearchButton.setVisibility(GONE);
                } else {
                    sortLayout.setVisibility(INVISIBLE);
                    clearSearchButton.setVisibility(VISIBLE);
                }
            }
        });

        // Pressing the keyboard's search key filters again with the current text and consumes the
        // action; other actions are left to the system.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (adapter != null) {
                        if (!searchEditText.getText().toString().trim().isEmpty()) {
                            adapter.getFilter().filter(searchEditText.getText().toString().toLowerCase());
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Setting empty text fires the text watcher, which restores the sort row and passes the
        // empty string to the filter.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

    }

    /**
     * Reuses one dialog object, resets its message each time, and makes it non-cancellable so the
     * user waits for the delete outcome.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setMessage(getContext().getString(StringResourceIds.progress_message));
        progressDialog.setCancelable(false);
        // show can throw when the host activity's window is no longer valid; the failure is
        // printed and the flow continues without a visible dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A plain cast, so it throws ClassCastException if the view was inflated with any other kind
     * of context.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }


    /**
     * Reads a serialized ArrayList of ShiftLocation from the file "locationList" in the
     * app-private "data" directory. Any failure, including a missing file, returns an empty list,
     * so name lookups then yield empty strings.
     */
    private ArrayList<ShiftLocation> getShiftLocationFromFile() {
        ArrayList<ShiftLocation> locationArrayList = new ArrayList<>();
        try {
            File ContactInfoFile = new File(getContext().getDir("data", Context.MODE_PRIVATE), "locationList");
            ObjectInputStream objin = new ObjectInputStream(new FileInputStream(ContactInfoFile));

            locationArrayList = ((ArrayList<ShiftLocation>) objin.readObject());
            objin.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return locationArrayList;
    }

    /**
     * Moves the timestamp one AlarmManager.INTERVAL_DAY, that is 86,400,000 ms, back or forward
     * and formats it as a day key.
     */
    private String getAdjacentDate(long dateOfShiftMS, boolean isPrevious) {
        if (isPrevious)
            return getDateFromTimeStamp(dateOfShiftMS - AlarmManager.INTERVAL_DAY);
        else
            return getDateFromTimeStamp(dateOfShiftMS + AlarmManager.INTERVAL_DAY);
    }


    /**
     * Returns the name of the slot with this id in the location's "slots" map, or an empty string
     * if the location, id, map or name is missing, or if the id is empty.
     */
    private String getSlotName(ShiftLocation selectedLocation, String slotId) {
        if (selectedLocation != null && slotId != null) {
            if (!slotId.isEmpty()) {
                String name = "";

                HashMap<String, Object> shiftLocationMap = selectedLocation.getShiftLocationMap();
                if (shiftLocationMap != null) {

                    if (shiftLocationMap.get("slots") != null) {
                        if (shiftLocationMap.get("slots") instanceof HashMap) {
                            ArrayList<HashMap<String, Object>> slots = new ArrayList<>();
                            HashMap<String, Object> map = (HashMap<String, Object>) shiftLocationMap.get("slots");

                            // Each slot's map key is written into the slot data as "key", which
                            // changes the location object's stored map; the search below then
                            // reads that copied key.
                            for (String key : map.keySet()) {
                                HashMap<String, Object> slotData = (HashMap<String, Object>) map.get(key);
                                slotData.put("key", key);
                                slots.add((HashMap<String, Object>) map.get(key));
                            }

                            for (HashMap<String, Object> slotMap : slots) {
                                LogInstrumentation.d("shiftSlot", "" + slotMap.toString());
                                ShiftSlot shiftSlot = new ShiftSlot();

                                String tempSlotId = "";

                                if (slotMap.get("key") != null && slotMap.get("key") instanceof String) {
                                    tempSlotId = (String) slotMap.get("key");
                                    shiftSlot.setSlotId(tempSlotId);
                                }

                                // The first slot whose key equals the id ends the search,
                                // returning its name or an empty string when the name is missing
                                // or not a string.
                                if (tempSlotId.equals(slotId)) {
                                    if (slotMap.get("name") != null && slotMap.get("name") instanceof String) {
                                        name = (String) slotMap.get("name");
                                    }
                                    return name;
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Reads the location file again on each call and returns the first matching location's name,
     * or an empty string.
     */
    private String getLocationName(String locId) {
        ArrayList<ShiftLocation> list = getShiftLocationFromFile();

        if (list != null && !list.isEmpty()) {
            for (ShiftLocation l : list) {
                if (l.getKey().equals(locId)) {
                    return l.getName();
                }
            }
        }
        return "";
    }

    /**
     * Looks up the location and then the slot name in it; an empty location id or slot id returns
     * an empty string without reading the file.
     */
    private String getSlotNameForLocation(String locId, String slotId) {
        if (locId != null && slotId != null) {
            if (!locId.isEmpty() && !slotId.isEmpty()) {

                ArrayList<ShiftLocation> list = getShiftLocationFromFile();

                if (list != null && !list.isEmpty()) {
                    for (ShiftLocation l : list) {
                        if (l.getKey().equals(locId)) {
                            return getSlotName(l, slotId);
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * The continuation skips cancelled, faulted and null results, so fetchDeviceTime keeps its
     * default in those cases.
     */
    private void loadPreferences() {
        PreferencesMirror.getPreferences(getContext()).continueWith(new Continuation() {
            @Override
            public Task then(Task task) {
                if (!task.isCancelled() && !task.isFaulted()) {
                    if (task.getResult() != null) {
                        Preferences preferences = (Preferences) task.getResult();
                        applyPreferences(preferences);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Formats in the device's default time zone with English names and returns an eight-digit
     * year, month and day string. It is compared with selectedDate to decide whether an item
     * belongs to the shown day.
     */
    public String getDateFromTimeStamp(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM-EEE-yyyy-MM-dd", Locale.ENGLISH);

        CalendarDay dayReference = new CalendarDay();

        String data = sdf.format(timeStamp).toString();
        data.split(" ");
        // The pattern yields month name, weekday, year, month and day separated by hyphens, so the
        // pieces are taken by index; for the fifth of a month the day piece is "05".
        String[] listDate = data.split("-");
        dayReference.monthName = listDate[0];
        dayReference.day = listDate[4];
        dayReference.weekDay = listDate[1];
        dayReference.year = listDate[2];
        dayReference.month = listDate[3];
        // Only the year, month and day pieces are joined, in that order; the month name and
        // weekday are filled in but not returned.
        return (dayReference.year + dayReference.month + dayReference.day);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any result code, including a cancelled one, leads to the same handling, provided the
        // request code matches.
        if (requestCode == REQUEST_CODE) {
            // After a one-second delay the host activity is finished and AllShiftDetailEvent(true)
            // is posted; the Handler uses the looper of the thread that calls this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                    EventBus.getDefault().post(new AllShiftDetailEvent(true));
                }
            }, 1000);
        }
    }

    /**
     * Finishes the host activity; a failure, such as a context that is not an AppCompatActivity,
     * is printed and ignored.
     */
    public void onBackPressed() {
        try {
            getAppCompactActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Taps do nothing unless the user is an admin and roster is at least 63. Edit and remove are
     * then always offered; edit attendance also needs a past end time and roster exactly 65535.
     */
    @Override
    public void onShiftItemClicked(ShiftDetailUserListItem item, int i) {
        startCalendar.setTimeInMillis(item.getStartTime());
        endCalendar.setTimeInMillis(item.getEndTime());
        currentTime = new Date().getTime();
        LogInstrumentation.d("timeCheck", "cur" + currentTime);
        LogInstrumentation.d("timeCheck", "Time" + Calendar.getInstance().getTimeInMillis());

        // A null user, a non-admin or a roster below 63 ends the tap with no response.
        if (user != null && user.isIsAdmin() && roster >= 63L) {

            long curTimeInMillis = new Date().getTime();
            boolean showEditAttendance = false;

            // Attendance editing is considered when either the leave id or the leave type is
            // empty, so an item counts as leave only when both are set.
            if (item.getLeaveId().isEmpty() || item.getLeaveType().isEmpty()) {
                if (curTimeInMillis > item.getEndTime()) {
                    // For example, a slot that ended an hour ago with no leave gives both edit
                    // options when roster is 65535, but only edit and remove when roster is 100.
                    if (roster == 65535L)
                        showEditAttendance = true;
                }
            }

            // The options sheet applies its own network check and two-second tap guard.
            showItemOptions(item, true, showEditAttendance);
        }
    }

    /**
     * Orders by user name with String.compareTo, which is case-sensitive, so "B" sorts before "a";
     * equal names are ordered by ascending start time.
     */
    private class UserDetailListComparator implements Comparator<ShiftDetailUserListItem> {
        @Override
        public int compare(ShiftDetailUserListItem u1, ShiftDetailUserListItem u2) {
            if (u1.getUserName().compareTo(u2.getUserName()) == 0) {
                if (u1.getStartTime() > u2.getStartTime()) {
                    return 1;
                } else if (u1.getStartTime() < u2.getStartTime()) {
                    return -1;
                }
                return 0;
            }
            return u1.getUserName().compareTo(u2.getUserName());
        }
    }


    /**
     * The single-field comparators below compare strings that the listener fills with empty
     * strings when missing. Collections.sort is stable, so ties keep their previous relative
     * order.
     */
    private class UserNameListComparator implements Comparator<ShiftDetailUserListItem> {
        @Override
        public int compare(ShiftDetailUserListItem p1, ShiftDetailUserListItem p2) {
            return p1.getUserName().compareTo(p2.getUserName());
        }
    }

    /**
     * Orders by designation text alone.
     */
    private class UserDesComparator implements Comparator<ShiftDetailUserListItem> {
        @Override
        public int compare(ShiftDetailUserListItem p1, ShiftDetailUserListItem p2) {
            return p1.getDes().compareTo(p2.getDes());
        }
    }

    private class UserDepComparator implements Comparator<ShiftDetailUserListItem> {
        @Override
        public int compare(ShiftDetailUserListItem p1, ShiftDetailUserListItem p2) {
            return p1.getDep().compareTo(p2.getDep());
        }
    }

    /**
     * Orders by shift name, the "sN" field.
     */
    private class UserShiftNameComparator implements Comparator<ShiftDetailUserListItem> {
        @Override
        public int compare(ShiftDetailUserListItem p1, ShiftDetailUserListItem p2) {
            return p1.getsN().compareTo(p2.getsN());
        }
    }

    /**
     * Orders by job type, the "jN" field.
     */
    private class UserJobTypeComparator implements Comparator<ShiftDetailUserListItem> {
        @Override
        public int compare(ShiftDetailUserListItem p1, ShiftDetailUserListItem p2) {
            return p1.getjN().compareTo(p2.getjN());
        }
    }


    /**
     * Entry point from the host: resets the list, attaches listeners for the selected day and its
     * neighbours, and shows the location and date in the header.
     */
    public void setShiftItem(AllShiftItem shiftItem) {
        if (userItems != null) {
            userItems.clear();
        }
        // Clearing the old listeners first keeps repeated calls from stacking them; without it,
        // each call would add three more queries feeding the same list.
        removeDailyListeners();

        // Listen to the previous, next and selected day, since shifts can cross midnight
        listenDailyUpdates(getAdjacentDate(shiftItem.getDateMS(), true), shiftItem.getLocationId());
        listenDailyUpdates(getAdjacentDate(shiftItem.getDateMS(), false), shiftItem.getLocationId());
        listenDailyUpdates(shiftItem.getDate(), shiftItem.getLocationId());
        // These fields are read only inside the listener callbacks, which run after this method
        // returns, so assigning them after the listeners are attached still reaches every item.
        locationId = shiftItem.getLocationId();
        day = shiftItem.getDate();
        selectedDate = shiftItem.getDate();

        shiftLocationText.setText(shiftItem.getShiftLocation());
        // The header date is formatted directly from the milliseconds, as a short weekday, short
        // month and day of month.
        dateText.setText(DateTimeUtils.formatWithPattern(shiftItem.getDateMS(), "EEE, MMM d"));
    }
}
