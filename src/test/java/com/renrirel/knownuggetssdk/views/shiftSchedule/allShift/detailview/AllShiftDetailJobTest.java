/*
 * Drives AllShiftDetailActivity and its AllShiftDetailView against shift records in the SDK's
 * Firebase database. Each test must call open() first. It signs in an admin, stores the admin User
 * in the prefs file named from current_db_key and sets the roster. It also seeds one user under
 * shifts/daily-user-updates/<day>/<location>/slot-1 and launches the activity with an AllShiftItem
 * extra, leaving the activity and organization in fields that later helpers read. Tests then write
 * or remove records under shifts/days or daily-user-updates and idle the main looper so the view's
 * listeners refresh the list. tapEditAttendance and the removal test tap a row, then an option on
 * the sheet that opens, and read back the started screen, dialog or stored data.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.activities.shiftDetail.AllShiftDetailActivity;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.editShiftAttendance.EditShiftAttendanceActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditShiftAttendanceView;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The all-shifts detail of a location and day lists the users on shift from the database stand-in,
 * and an admin's tap on a finished shift opens the edit-attendance screen for it.
 * Nothing of the program starts AllShiftDetailActivity yet, so the test starts it with the shift.
 */
@RunWith(RobolectricTestRunner.class)
public class AllShiftDetailJobTest {

    /**
     * One hour in milliseconds; user() builds shifts that run from their start to start + 8 *
     * HOUR.
     */
    private static final long HOUR = 3600000L;
    /** Noon of a past day (its shift has ended), in the device's zone as the view formats days. */
    private static final long START = new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 12, 0).getTimeInMillis();

    /**
     * Set by open() and read by tapEditAttendance and by the assertions; it stays null until
     * open() runs.
     */
    private AllShiftDetailActivity host;
    /**
     * The organization id read back from DataUtils after sign-in; every database path in the tests
     * is built from it.
     */
    private String org;

    @Test
    public void shiftUsersAreListedAndATapOpensTheirAttendanceEditor() {
        AllShiftDetailView view = open("loc-1", "shift-i6", "Asha");
        RecyclerView list = view.findViewById(R.id.shift_user_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Asha", ((TextView) list.getChildAt(0).findViewById(R.id.shift_user_name)).getText().toString());
        // The count text "1" matches the single user open() seeded.
        assertEquals("1", ((TextView) view.findViewById(R.id.shift_count_text)).getText().toString());

        Intent edit = tapEditAttendance(list);
        assertEquals(EditShiftAttendanceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("shift-i6", edit.getStringExtra("shiftId"));
        // "worker-asha" is the slot key open() builds from "worker-" plus the lowercased name, not
        // the userName field.
        assertEquals("worker-asha", edit.getStringExtra("userId"));

        // Launching the editor from the captured intent shows its extras are enough to build
        // EditShiftAttendanceView as the content view.
        EditShiftAttendanceActivity editor = Robolectric.buildActivity(EditShiftAttendanceActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.view.ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0) instanceof EditShiftAttendanceView);
    }

    @Test
    public void aUserAlreadyClockedInCannotHaveAttendanceEdited() {
        AllShiftDetailView view = open("loc-2", "shift-in", "Ben");
        Map<String, Object> day = new HashMap<>();
        day.put("isCheckedIn", true);
        day.put("clockin", START + HOUR);
        // The check-in record is keyed by the same shiftId the seeded slot entry carries,
        // "shift-in", which is what ties it to Ben's row.
        Helper.clientOrgRef(host).child(org).child("shifts/days").child(view.getDateFromTimeStamp(START)).child("shift-in").setValue(day);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.shift_user_list);
        // The clock-in is one hour after the shift start, and the row's status shows the late
        // string.
        assertEquals(host.getString(R.string.late),
                ((TextView) list.getChildAt(0).findViewById(R.id.shift_user_status)).getText().toString());

        // A null intent means no screen was started; a message dialog is shown instead.
        assertNull(tapEditAttendance(view.findViewById(R.id.shift_user_list)));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        // Only the prefix is checked, since the clock-in time that follows depends on how the view
        // formats it.
        assertTrue(message, message.startsWith("Ben has already clocked in at "));
    }

    @Test
    public void aShiftStoredUnderTheNextDayIsListedOnlyWhenItStartsOnTheSelectedDay() {
        AllShiftDetailView view = open("loc-3", "shift-a", "Asha");
        Map<String, Object> slot = new HashMap<>();
        // Ben starts one hour after START, on the selected day; Cara starts 24 hours later, on the
        // next day, so only Ben joins Asha.
        slot.put("worker-ben", user("Ben", "shift-b", START + HOUR));
        slot.put("worker-cara", user("Cara", "shift-c", START + 24 * HOUR));
        // Written under the date key of START + 24 hours, the next day's node, while the view
        // shows START's day.
        Helper.clientOrgRef(host).child(org).child("shifts/daily-user-updates").child(view.getDateFromTimeStamp(START + 24 * HOUR))
                .child("loc-3").child("slot-2").setValue(slot);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.shift_user_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Asha keeps row 0, so Ben, the entry taken from the next day's node, is row 1.
        assertEquals("Ben", ((TextView) list.getChildAt(1).findViewById(R.id.shift_user_name)).getText().toString());
    }

    /** Removing a user's shift goes out as RPC/deleteShift; the server stand-in's answer closes the screen. */
    @Test
    public void removingAShiftDeletesItAndClosesTheScreen() {
        AllShiftDetailView view = open("loc-4", "shift-del", "Dev");
        String date = view.getDateFromTimeStamp(START);
        Map<String, Object> day = new HashMap<>();
        // Not checked in, unlike the record in aUserAlreadyClockedInCannotHaveAttendanceEdited.
        day.put("isCheckedIn", false);
        day.put("startTime", START);
        Helper.clientOrgRef(host).child(org).child("shifts/days").child(date).child("shift-del").setValue(day);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // taps within 2 s of boot count as a double tap
        RecyclerView list = view.findViewById(R.id.shift_user_list);
        list.getChildAt(0).findViewById(R.id.shift_user_container).performClick();
        // The remove option opens a confirmation dialog, so ShadowDialog.getLatestDialog is called
        // again for the next tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_shift_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick(); // the dialog's remove button
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.isFinishing());
        // The days record of shift-del is gone.
        assertNull(SignedIn.read(host, "clientOrganizations/" + org + "/shifts/days/" + date + "/shift-del"));
        // The whole loc-4 node is gone as well, since Dev was its only user.
        assertNull(SignedIn.read(host, "clientOrganizations/" + org + "/shifts/daily-user-updates/" + date + "/loc-4"));
    }

    /** A slot removed as a whole takes every one of its users off the list and off the count. */
    @Test
    public void removingAWholeSlotTakesAllItsUsersOffTheList() {
        AllShiftDetailView view = open("loc-5", "shift-e", "Esha");
        DatabaseReference slot = Helper.clientOrgRef(host).child(org).child("shifts/daily-user-updates")
                .child(view.getDateFromTimeStamp(START)).child("loc-5").child("slot-1");
        // Finn joins Esha in slot-1, making two rows.
        slot.child("worker-finn").setValue(user("Finn", "shift-f", START));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.shift_user_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Removing the slot node drops both users in a single change.
        slot.removeValue();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) view.findViewById(R.id.shift_count_text)).getText().toString());
    }

    /** A user on two slots of the day: a change to the second shift leaves the first one listed. */
    @Test
    public void aChangeToOneOfAUsersTwoShiftsKeepsTheOtherListed() {
        AllShiftDetailView view = open("loc-6", "shift-g1", "Gita");
        DatabaseReference location = Helper.clientOrgRef(host).child(org).child("shifts/daily-user-updates")
                .child(view.getDateFromTimeStamp(START)).child("loc-6");
        // Gita's second shift starts 9 hours after START, one hour after her first shift ends, so
        // the two rows show different times.
        location.child("slot-2").child("worker-gita").setValue(user("Gita", "shift-g2", START + 9 * HOUR));
        shadowOf(Looper.getMainLooper()).idle();
        // Changes only the sN field of the slot-2 entry; two rows with different times show that
        // the slot-1 row was neither dropped nor overwritten.
        location.child("slot-2/worker-gita/sN").setValue("Late");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.shift_user_list);
        assertEquals(2, list.getAdapter().getItemCount());
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.shift_user_time)).getText().toString();
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.shift_user_time)).getText().toString();
        assertTrue(first + " / " + second, !first.equals(second));
    }

    /** An admin (roster 65535) opens the detail of the location's day holding one user's finished shift. */
    private AllShiftDetailView open(String locationId, String shiftId, String userName) {
        // RecyclerViewFeedTest.Host serves only as an activity to sign in with and to build the
        // date key.
        Activity signIn = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        SignedIn.user(signIn, "orgI6", "admin-i6");
        // The organization is read back from DataUtils rather than taken from the "orgI6"
        // argument, so paths use whatever id the sign-in stored.
        org = DataUtils.getOrganization(signIn);
        User admin = new User();
        admin.setIsAdmin(true);
        // The prefs file name is the current_db_key value plus "KN_PREFS"; the admin User is
        // stored there as JSON under "USER".
        String prefs = PrefsStore.getStringPref(signIn, "Knownuggets", "current_db_key", "") + "KN_PREFS";
        PrefsStore.putStringPref(signIn, prefs, "USER", new Gson().toJson(admin));
        DataUtils.setRoster(signIn, 65535L);

        // A throwaway view formats the date key, so the seeded path matches the one the view will
        // query.
        String date = new AllShiftDetailView(signIn).getDateFromTimeStamp(START);
        Helper.clientOrgRef(signIn).child(org).child("shifts/daily-user-updates").child(date).child(locationId)
                .child("slot-1").child("worker-" + userName.toLowerCase()).setValue(user(userName, shiftId, START));
        AllShiftItem item = new AllShiftItem();
        item.setDate(date);
        item.setDateMS(START);
        item.setLocationId(locationId);
        item.setShiftLocation("Harbour store");
        host = Robolectric.buildActivity(AllShiftDetailActivity.class, new Intent().putExtra("shiftItem", item)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The detail view is found in the launched activity by the id id_A.
        return host.findViewById(R.id.id_A);
    }

    private static Map<String, Object> user(String userName, String shiftId, long start) {
        Map<String, Object> user = new HashMap<>();
        user.put("userName", userName);
        user.put("shiftId", shiftId);
        user.put("startTime", start);
        // The end is always 8 hours after the start; for example a start of START + HOUR ends at
        // START + 9 * HOUR.
        user.put("endTime", start + 8 * HOUR);
        return user;
    }

    /** Taps the first user row and the sheet's edit-attendance option; the screen it starts, or null. */
    private Intent tapEditAttendance(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // taps within 2 s of boot count as a double tap
        list.getChildAt(0).findViewById(R.id.shift_user_container).performClick();
        // The sheet is whichever dialog the row tap showed last.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.edit_attendance_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, which
        // aUserAlreadyClockedInCannotHaveAttendanceEdited asserts.
        return shadowOf(host).getNextStartedActivity();
    }
}
