/*
 * Robolectric tests of the shift attendance edit screen. Each test uses open() to store one
 * check-in/check-out pair for the shift's worker, sign in an editor and show the screen, then
 * drives clicks and dialogs and checks what lands under RPC/editAttendance/request. The host
 * activity is kept in the static host field and the database keeps every test's writes, so
 * request() picks out a request by shiftId and each test uses its own shift id. The main looper is
 * idled after each click so posted database and dialog work runs before the assertions.
 */
package com.renrirel.knownuggetssdk.views.editShiftAttendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The shift's stored attendance is loaded (RPC/timeEvents, answered by the server stand-in), a
 * corrected check-in/out entry added and the edit sent for the shift; the stand-in stores it and the
 * screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EditShiftAttendanceViewTest {

    /**
     * Fixed base instant in milliseconds. Every event and shift time is an offset of it in HOUR
     * steps, so the shift in the intent runs from DAY + 4h to DAY + 8h.
     */
    private static final long DAY = 1700000000000L;
    private static final long HOUR = 3600000L;

    /**
     * Set by each call to open() and read by request() and the assertions; it is static so the
     * static helpers can reach the current test's activity.
     */
    private static RecyclerViewFeedTest.Host host;

    @Test
    public void addedEntryIsSentAsTheShiftsCorrectedTimes() {
        // The stored entry runs from 0h to 3h, before the shift's scheduled 4h start.
        EditShiftAttendanceView view = open("shift-i4", DAY, DAY + 3 * HOUR);
        view.findViewById(R.id.edit_att_add_entry).performClick();
        view.findViewById(R.id.edit_att_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot edit = request("RPC/editAttendance/request", "shiftId", "shift-i4");
        assertEquals("worker-i4", edit.child("shiftUserId").getValue());
        // The one stored pair is sent as original data. The added entry makes the edited data two
        // entries long, with the new entry at index 1.
        assertEquals(1L, edit.child("originalData").getChildrenCount());
        assertEquals(2L, edit.child("editedData").getChildrenCount());
        DataSnapshot added = edit.child("editedData/1");
        // The added entry takes the shift's scheduled start and end from the intent extras, DAY +
        // 4h and DAY + 8h.
        assertEquals(DAY + 4 * HOUR, added.child("ci/createdAt").getValue());
        assertEquals(DAY + 8 * HOUR, added.child("co/createdAt").getValue());
        assertEquals("shift-i4", added.child("co/shiftId").getValue());
        // The editor name comes from the USER pref written in open(). Only the first name is set,
        // so the last name shows as null after the space.
        assertEquals("Mira null", added.child("ci/editedByUsername").getValue());
        // The new check-out points back at the new check-in by its eventId, the same link the
        // stored pair has through clockInReferenceKey.
        assertEquals(added.child("ci/eventId").getValue(), added.child("co/clockInReferenceKey").getValue());
        // The new check-out is written under the worker's attendance events with its generated
        // key, so the edit is stored as well as requested.
        assertEquals(DAY + 8 * HOUR, SignedIn.read(host, "clientOrganizations/orgI4/attendanceEvents/worker-i4/"
                + added.child("co/eventId").getValue() + "/createdAt"));
        // A successful save finishes the host activity.
        assertEquals(true, host.isFinishing());
    }

    @Test
    public void entryWithCheckOutBeforeCheckInBlocksTheSave() {
        // The check-in is three hours after the check-out, which makes the entry invalid.
        EditShiftAttendanceView view = open("shift-i4-inverted", DAY + 3 * HOUR, DAY);
        view.findViewById(R.id.edit_att_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No request carries this shift id, so the save was stopped before anything was sent.
        assertEquals(null, request("RPC/editAttendance/request", "shiftId", "shift-i4-inverted"));
    }

    @Test
    public void pickedCheckOutShowsAndIsSent() {
        EditShiftAttendanceView view = open("shift-i4-picked", DAY, DAY + 3 * HOUR);
        // Tapping the check-out text opens a date dialog tagged DATE_TIME_PICKER; confirming that
        // dialog opens the time dialog tagged START_TIME_PICKER.
        view.findViewById(R.id.checkOutText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("DATE_TIME_PICKER")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected value is DAY + 1h cut to the whole minute, because the time picker sets
        // only the hour and the minute.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(DAY + HOUR);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("START_TIME_PICKER")).getDialog();
        time.updateTime(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The row shows the picked time in the dd MMM, h:mm aa pattern.
        assertEquals(DateTimeUtils.formatDateAmPmUpper(picked.getTimeInMillis(), "dd MMM, h:mm aa"),
                ((TextView) view.findViewById(R.id.checkOutText)).getText().toString());
        view.findViewById(R.id.edit_att_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DataSnapshot edit = request("RPC/editAttendance/request", "shiftId", "shift-i4-picked");
        // Original data keeps the stored check-out at DAY + 3h, while edited data carries the
        // picked time.
        assertEquals(DAY + 3 * HOUR, edit.child("originalData/0/co/createdAt").getValue());
        assertEquals(picked.getTimeInMillis(), edit.child("editedData/0/co/createdAt").getValue());
    }

    @Test
    public void storedEntryOverlappedByAnAddedOneShowsTheWarning() {
        // The stored span, 5h to 6h, lies inside the 4h to 8h entry that the add button creates.
        EditShiftAttendanceView view = open("shift-i4-overlap", DAY + 5 * HOUR, DAY + 6 * HOUR);
        view.findViewById(R.id.edit_att_add_entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView warning = view.findViewById(R.id.warningText); // the stored entry's row, the first
        // The warning appears once the added entry covers the stored span.
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(host.getString(R.string.edit_att_overlap), warning.getText().toString());
    }

    /** Stores one check-in/out pair of the shift's user, then opens the screen for the shift. */
    private static EditShiftAttendanceView open(String shiftId, long in, long out) {
        // The extras give the screen the shift id, its day, the scheduled start and end, and the
        // worker whose attendance is edited.
        Intent intent = new Intent()
                .putExtra("shiftId", shiftId).putExtra("shiftDay", "2023-11-14")
                .putExtra("startTime", DAY + 4 * HOUR).putExtra("endTime", DAY + 8 * HOUR)
                .putExtra("userId", "worker-i4").putExtra("userName", "Asha");
        // Each call builds a new activity and replaces the static host.
        host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class, intent).setup().get();
        SignedIn.user(host, "orgI4", "emp-i4");
        DatabaseReference events = SignedIn.root(host).child("clientOrganizations/orgI4/attendanceEvents/worker-i4");
        events.child(shiftId + "-ci").setValue(event("checkIn", in, shiftId, null));
        // The check-out names the check-in's key in clockInReferenceKey, which pairs the two
        // events into one entry.
        events.child(shiftId + "-co").setValue(event("checkOut", out, shiftId, shiftId + "-ci"));
        User editor = new User(); // the signed-in editor, as the app keeps it in its prefs
        editor.setFirstName("Mira");
        // The prefs file name is the current_db_key preference followed by KN_PREFS, where the
        // editor record is stored.
        String prefs = PrefsStore.getStringPref(host, "Knownuggets", "current_db_key", "") + "KN_PREFS";
        PrefsStore.putStringPref(host, prefs, "USER", new Gson().toJson(editor));
        EditShiftAttendanceView view = new EditShiftAttendanceView(host);
        host.setContentView(view);
        // Idling lets the screen finish loading the stored events before the caller starts
        // clicking.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The request at path whose field reads value (other tests' requests stay in the database stand-in), or null. */
    private static DataSnapshot request(String path, String field, String value) {
        for (DataSnapshot request : SignedIn.root(host).child(path).get().getResult().getChildren()) {
            // String.valueOf compares any stored type as text and turns a missing field into
            // "null", which never equals these ids.
            if (value.equals(String.valueOf(request.child(field).getValue()))) {
                return request;
            }
        }
        return null;
    }

    private static Map<String, Object> event(String kind, long time, String shiftId, String clockInKey) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", kind);
        event.put("createdAt", time);
        event.put("shiftId", shiftId);
        // Only check-outs carry clockInReferenceKey; a null key leaves the field out rather than
        // storing a null.
        if (clockInKey != null) event.put("clockInReferenceKey", clockInKey);
        return event;
    }
}
