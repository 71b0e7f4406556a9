/*
 * Drives a single shift edit. initView reads the host extras, and loadShift fills shiftData, the
 * two calendars and shiftUser. The time pickers change only the hour and minute of those
 * calendars. Save runs checkThenEdit, which queries the same user's shifts for that day and hands
 * the result to a ShiftDataCheck. That check chooses between a clocked-in block, an error dialog,
 * a conflict dialog or sendEdit, which calls CreateShiftHelper.editShift and passes the answer on.
 * The static helpers let the nested ShiftDataCheck reach the view's private state.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.createShift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The edit shift screen, opened by AllShiftDetailView for one user's shift: the host
 * activity's extras name the shift (shiftId, shiftDay and, for a leave entry, isLeave). It shows
 * the shift's stored start and end (shifts/days/&lt;day&gt;/&lt;shiftId&gt;), changes them with time
 * pickers, and on save re-reads the user's shifts of that day: the shift's own data goes to a
 * CreateShiftDataListener (clock-in / attendance reference block the edit), the others are checked
 * for an overlap. The edit is sent as RPC/editShift and reported to the CreateShiftViewListener.
 */
public class CreateShiftView extends RelativeLayout {
    /**
     * shiftId and shiftDay stay empty when the host gives no extras; loadShift is then never
     * called.
     */
    private String shiftId = "";
    private String shiftDay = "";
    private boolean isLeave;
    /**
     * Set by ShiftDataCheck from the shift's clockin value; 0 means no clock-in time is known.
     */
    private long clockInTime;
    /**
     * Copied from the shift's attInRefKey; a non-empty value blocks the edit.
     */
    private String attendanceInRefKey;
    /**
     * Filled only when the user lookup in loadShift answers, so it may still be null when save is
     * pressed.
     */
    private User shiftUser;
    /**
     * Starts empty, so userId is absent and the leave fields are null until loadShift succeeds.
     */
    private HashMap<String, Object> shiftData = new HashMap<>();
    /**
     * Both calendars start at the current time and keep their date. The pickers change only the
     * hour and minute, so start and end stay on the days they were loaded with.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private TextView startTimeText, endTimeText;
    /**
     * Created on first use and reused by every later showProgress call.
     */
    private ProgressDialog progressDialog;
    private CreateShiftViewListener listener;

    public CreateShiftView(Context context) {
        super(context);
        initView(context);
    }

    public CreateShiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CreateShiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.create_shift_view, this, true);
        startTimeText = view.findViewById(R.id.create_shift_start_time);
        endTimeText = view.findViewById(R.id.create_shift_end_time);
        startTimeText.setOnClickListener(v -> pickTime(startCalendar));
        endTimeText.setOnClickListener(v -> pickTime(endCalendar));
        view.findViewById(R.id.create_shift_save).setOnClickListener(v -> checkThenEdit());

        // Any context that is not an Activity gives no extras, so nothing is loaded and the time
        // labels stay unset.
        Bundle extras = context instanceof Activity ? ((Activity) context).getIntent().getExtras() : null;
        if (extras != null) {
            shiftId = extras.getString("shiftId", "");
            shiftDay = extras.getString("shiftDay", "");
            isLeave = extras.getBoolean("isLeave", false);
            loadShift();
        }
    }

    public void setCreateShiftViewListener(CreateShiftViewListener listener) {
        this.listener = listener;
    }

    /** Reads the stored shift once: its start and end, and the user it belongs to. */
    private void loadShift() {
        String orgId = DataUtils.getOrganization(getContext());
        Helper.clientOrgRef(getContext()).child(orgId).child("shifts").child("days").child(shiftDay).child(shiftId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing shift (null) or a value that is not a map leaves both
                        // calendars at the current time and the labels unset.
                        if (!(snapshot.getValue() instanceof HashMap)) return;
                        shiftData = (HashMap<String, Object>) snapshot.getValue();
                        // Stored times are read as epoch milliseconds in a Long; a value of any
                        // other type leaves that calendar as it was.
                        if (shiftData.get("startTime") instanceof Long) startCalendar.setTimeInMillis((Long) shiftData.get("startTime"));
                        if (shiftData.get("endTime") instanceof Long) endCalendar.setTimeInMillis((Long) shiftData.get("endTime"));
                        showTimes();
                        // The user is read only after the shift, because the user id comes from
                        // the shift data.
                        if (shiftData.get("userId") instanceof String) {
                            Helper.clientOrgRef(getContext()).child(orgId).child("users").child((String) shiftData.get("userId"))
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot userSnapshot) {
                                            // getValue(User.class) maps the user node onto User; a
                                            // missing node gives null.
                                            shiftUser = userSnapshot.getValue(User.class);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    private void showTimes() {
        // Shows the 12-hour time only, e.g. 14:05 appears as "02:05 PM". The date is not shown, so
        // the labels cannot tell which day each time falls on.
        startTimeText.setText(DateTimeUtils.formatWithPattern(startCalendar.getTimeInMillis(), "hh:mm a"));
        endTimeText.setText(DateTimeUtils.formatWithPattern(endCalendar.getTimeInMillis(), "hh:mm a"));
    }

    /**
     * The picker opens at the calendar's current hour and minute in 12-hour mode. On confirm, only
     * those two fields change, e.g. a start of 09:00 set to 17:30 becomes 17:30 on the same date,
     * with seconds unchanged.
     */
    private void pickTime(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                showTimes();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }

    /**
     * Reads the user's shifts of the day: this shift's stored data goes to ShiftDataCheck, another
     * shift overlapping the new times is the conflict, an end not after the start the error.
     */
    private void checkThenEdit() {
        // The progress dialog stays up until ShiftDataCheck or onCancelled hides it.
        showProgress();
        final ShiftDataCheck check = new ShiftDataCheck();
        check.createShiftView = this;
        // An end that is not after the start is only recorded here; the query still runs, so a
        // clock-in can be reported first. E.g. 10:00 to 10:00 is an error, and so is 22:00 to
        // 06:00 on the same date.
        if (endCalendar.getTimeInMillis() <= startCalendar.getTimeInMillis()) {
            check.error = true;
            check.errorMessage = getContext().getString(R.string.create_shift_end_before_start);
        }
        String orgId = DataUtils.getOrganization(getContext());
        Object userId = shiftData.get("userId");
        // Matches only that day's shifts whose userId equals the shift's user. If no userId was
        // loaded, it matches userId "" instead.
        Helper.clientOrgRef(getContext()).child(orgId).child("shifts").child("days").child(shiftDay)
                .orderByChild("userId").equalTo(userId instanceof String ? (String) userId : "")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        HashMap<String, Object> own = null;
                        for (DataSnapshot shift : snapshot.getChildren()) {
                            if (!(shift.getValue() instanceof HashMap)) continue;
                            HashMap<String, Object> map = (HashMap<String, Object>) shift.getValue();
                            // The edited shift is found by its key and is never tested for overlap
                            // with itself.
                            if (shiftId.equals(shift.getKey())) {
                                own = map;
                            } else if (map.get("startTime") instanceof Long && map.get("endTime") instanceof Long
                                    && (Long) map.get("startTime") < endCalendar.getTimeInMillis()
                                    && (Long) map.get("endTime") > startCalendar.getTimeInMillis()) {
                                // Ranges overlap when the other start is before the new end and
                                // the other end is after the new start, so touching ends do not
                                // count. E.g. new 09:00–12:00 against 12:00–14:00 is no conflict,
                                // but against 11:00–13:00 it is. If several overlap, the last one
                                // read sets the message.
                                check.showConflict = true;
                                check.conflictMessage = getContext().getString(R.string.create_shift_conflict,
                                        DateTimeUtils.formatWithPattern((Long) map.get("startTime"), "hh:mm a"),
                                        DateTimeUtils.formatWithPattern((Long) map.get("endTime"), "hh:mm a"));
                            }
                        }
                        // own is null when the shift was not among the results; ShiftDataCheck
                        // then skips the clock-in checks.
                        check.onShiftData(own);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A failed read only hides the progress; no dialog and no edit follow.
                        hideProgress(CreateShiftView.this);
                    }
                });
    }

    /**
     * Sends the new start and end (and, for a leave entry, its leave) as RPC/editShift;
     * overrideConflict is true once the user went on past the conflict dialog.
     */
    private void sendEdit(boolean overrideConflict, HashMap<String, Object> leave) {
        // Progress is shown again because ShiftDataCheck hid it before deciding to send.
        showProgress();
        // An inner listener is passed so this view can hide the progress and build the error text
        // itself. CreateShiftHelper calls only its onRPCresponse.
        CreateShiftHelper.editShift(getContext(), shiftDay, shiftId, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                leave, overrideConflict, new CreateShiftViewListener() {
                    @Override
                    public void onEdited() {
                    }

                    @Override
                    public void onSaved() {
                    }

                    @Override
                    public void onRPCresponse(HashMap<String, Object> payload, boolean success) {
                        hideProgress(CreateShiftView.this);
                        // The outer listener always gets the raw answer first, then onEdited only
                        // on success.
                        if (listener != null) listener.onRPCresponse(payload, success);
                        if (success) {
                            if (listener != null) listener.onEdited();
                            return;
                        }
                        // Keeps the generic text unless result.errors is a non-empty list whose
                        // first entry is a map with a String message. E.g.
                        // {"success":false,"result":{"errors":[{"message":"X"}]}} shows "X", and
                        // later errors are never shown.
                        String message = getContext().getString(R.string.create_shift_edit_failed);
                        if (payload.get("result") instanceof HashMap && ((HashMap) payload.get("result")).get("errors") instanceof ArrayList) {
                            ArrayList errors = (ArrayList) ((HashMap) payload.get("result")).get("errors");
                            if (!errors.isEmpty() && errors.get(0) instanceof HashMap && ((HashMap) errors.get(0)).get("message") instanceof String) {
                                message = (String) ((HashMap) errors.get(0)).get("message");
                            }
                        }
                        showErrorDialog(CreateShiftView.this, message, ResourceIds3.neew__error_heading);
                    }
                });
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setMessage(getContext().getString(R.string.create_shift_progress));
        // Not cancelable, so the back key does not dismiss it during a request.
        progressDialog.setCancelable(false);
        // show() can throw once the window is gone; the exception is printed and the flow goes on.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessors like this one let ShiftDataCheck, a static nested class, read and write the
     * view's private state.
     */
    static void hideProgress(CreateShiftView view) {
        if (view.progressDialog != null) {
            view.progressDialog.dismiss();
        }
    }

    static void setClockInTime(CreateShiftView view, long clockInTime) {
        view.clockInTime = clockInTime;
    }

    static long getClockInTime(CreateShiftView view) {
        return view.clockInTime;
    }

    static void setAttendanceInRefKey(CreateShiftView view, String attendanceInRefKey) {
        view.attendanceInRefKey = attendanceInRefKey;
    }

    static String getAttendanceInRefKey(CreateShiftView view) {
        return view.attendanceInRefKey;
    }

    static User getShiftUser(CreateShiftView view) {
        return view.shiftUser;
    }

    static boolean isLeaveMode(CreateShiftView view) {
        return view.isLeave;
    }

    /**
     * title is a string resource id and is resolved against the view's context.
     */
    static void showErrorDialog(CreateShiftView view, String message, int title) {
        // Both buttons are empty, so the dialog only informs the user.
        AlertDialogHelper.showTitleMessageDialog(view.getContext(), view.getContext().getString(title), message, false, false,
                new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
    }

    /** OK goes on with the edit past the overlap; cancel leaves the shift as it is. */
    static void showConflictDialog(final CreateShiftView view, String message) {
        AlertDialogHelper.showTitleMessageDialog(view.getContext(), view.getContext().getString(R.string.create_shift_conflict_title), message, true, false,
                new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                        // Leave entries are resent with their leave fields, normal shifts with
                        // none.
                        if (!isLeaveMode(view)) {
                            editShift(view, true);
                        } else {
                            editShiftWithLeave(view, true);
                        }
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
    }

    static void editShift(CreateShiftView view, boolean overrideConflict) {
        view.sendEdit(overrideConflict, null);
    }

    static void editShiftWithLeave(CreateShiftView view, boolean overrideConflict) {
        HashMap<String, Object> leave = new HashMap<>();
        // Copied from the loaded shift as they are, so each is null when that key is missing.
        leave.put("leaveType", view.shiftData.get("leaveType"));
        leave.put("halfDayLeaveType", view.shiftData.get("halfDayLeaveType"));
        view.sendEdit(overrideConflict, leave);
    }

    /**
     * onRPCresponse gets every answer from sendEdit; onEdited follows only a successful one.
     */
    public interface CreateShiftViewListener {
        void onEdited();

        void onSaved();

        void onRPCresponse(HashMap<String, Object> payload, boolean success);
    }

    /**
     * Receives the edited shift's stored map, or null when it was not in the query result.
     */
    public interface CreateShiftDataListener {
        void onShiftData(HashMap<String, Object> data);
    }

    /**
     * Callback for existing shift data before an edit. The error and conflict fields are read here, so
     * they must be set before onShiftData runs.
     */
    private static class ShiftDataCheck implements CreateShiftView.CreateShiftDataListener {
        /**
         * error comes from the time order check and showConflict from the overlap scan; the
         * conflict text is that of the last overlapping shift.
         */
        boolean error;
        String errorMessage;
        boolean showConflict;
        String conflictMessage;
        CreateShiftView createShiftView;

    @Override
    public void onShiftData(HashMap<String, Object> data) {
            // The progress indicator is hidden first, so it goes away on every path, including when
            // data is null.
            CreateShiftView.hideProgress(this.createShiftView);
            if (data != null) {
                // A clock-in value that is missing or not a Long resets the stored time to 0, which
                // later means "no time to show".
                if (data.containsKey("clockin") && (data.get("clockin") instanceof Long)) {
                    CreateShiftView.setClockInTime(this.createShiftView, (Long) data.get("clockin"));
                } else {
                    CreateShiftView.setClockInTime(this.createShiftView, 0L);
                }

                // A key that is missing or not a String clears any reference left from an earlier
                // call.
                if (data.containsKey("attInRefKey") && (data.get("attInRefKey") instanceof String)) {
                    CreateShiftView.setAttendanceInRefKey(this.createShiftView, (String) data.get("attInRefKey"));
                } else {
                    CreateShiftView.setAttendanceInRefKey(this.createShiftView, null);
                }
                String refKey = CreateShiftView.getAttendanceInRefKey(this.createShiftView);
                // A non-empty attendance reference means the user has already clocked in. This blocks
                // the edit and takes precedence over the error and conflict dialogs.
                if (refKey != null && !refKey.isEmpty()) {
                    String clockinTime = "";
                    // If no shift user is set, the message falls back to "User".
                    String userName = CreateShiftView.getShiftUser(this.createShiftView) != null
                            ? CreateShiftView.getShiftUser(this.createShiftView).getFirstName() + " " + CreateShiftView.getShiftUser(this.createShiftView).getLastName() : "User";
                    // A clockInTime of 0 leaves the time out of the message.
                    if (CreateShiftView.getClockInTime(this.createShiftView) != 0) {
                        // The pattern gives a 12-hour time with its marker, then day, short month
                        // and year.
                        try {
                            // Lower-case "am"/"pm" markers become "AM"/"PM". If formatting fails, the
                            // message simply has no time.
                            clockinTime = " at " + DateFormat.format("hh:mm aaa, dd MMM yyy", CreateShiftView.getClockInTime(this.createShiftView)).toString().replace("am", "AM").replace("pm", "PM") ;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog has no listener, and nothing is sent. Its text is the name, "has
                    // already clocked in", the optional time and a resource string, joined as they
                    // are.
                    AlertDialogHelper.showTitleMessageDialog(this.createShiftView.getContext(), this.createShiftView.getContext().getString(ResourceIds3.neew__error_heading), userName + " has already clocked in" + clockinTime + this.createShiftView.getContext().getString(ResourceIds3.error_edit_agenda), false, false, null);

                }
                else if(error){
                    // An error outranks a conflict, so an inverted range never reaches the
                    // conflict dialog.
                    CreateShiftView.showErrorDialog(this.createShiftView, errorMessage, ResourceIds3.neew__error_heading);
                }
                else if (showConflict) {
                    CreateShiftView.showConflictDialog(this.createShiftView, conflictMessage);
                } else {
                    // With neither an error nor a conflict, the edit is sent at once with
                    // overrideConflict false.
                    if (!CreateShiftView.isLeaveMode(this.createShiftView)) {
                        CreateShiftView.editShift(this.createShiftView, false);
                    } else {
                        CreateShiftView.editShiftWithLeave(this.createShiftView, false);
                    }
                }
            } else {
                // Without shift data, no clock-in state is read, so clockInTime and
                // attendanceInRefKey keep any values from an earlier save.
                if(error){
                    CreateShiftView.showErrorDialog(this.createShiftView, errorMessage, ResourceIds3.neew__error_heading);
                }
                else if (showConflict) {
                    CreateShiftView.showConflictDialog(this.createShiftView, conflictMessage);
                } else {
                    if (!CreateShiftView.isLeaveMode(this.createShiftView)) {
                        CreateShiftView.editShift(this.createShiftView, false);
                    } else {
                        CreateShiftView.editShiftWithLeave(this.createShiftView, false);
                    }
                }
            }
        }
    }
}
