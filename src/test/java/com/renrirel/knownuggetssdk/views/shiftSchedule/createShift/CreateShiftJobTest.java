/*
 * Checks the edit of a shift through CreateShiftActivity against records in the SDK's Firebase
 * database. The @Before method signs in an admin under a fresh organization id, stores the admin
 * User in prefs and sets the roster. It also formats the day key with AllShiftDetailView and
 * writes worker-ben's profile. Each test then calls storeShift to put Ben's shift under
 * shifts/days before opening the screen, which loads that record when the looper idles. After
 * save, the main looper is idled again so the stored change or the error dialog arrives, and
 * stored values are read back with SignedIn.read.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.createShift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.shiftDetail.AllShiftDetailActivity;
import com.renrirel.knownuggetssdk.activities.shiftSchedule.CreateShiftActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;
import com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.detailview.AllShiftDetailView;

import org.junit.Before;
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
 * Creating and editing a shift: an admin's "edit shift" on the all-shifts detail opens
 * CreateShiftActivity, and the new start time saved there lands on the stored shift through RPC/editShift.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateShiftJobTest {

    /**
     * One hour in milliseconds; START is noon, so START + 2 * HOUR is 14:00.
     */
    private static final long HOUR = 3600000L;
    private static final long START = new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 12, 0).getTimeInMillis();

    /** The database stand-in outlives a test, so each test has its own organization. */
    private static int orgs;
    private Activity signIn;
    private String org;
    private String day;

    @Before
    public void signInAdmin() {
        signIn = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        // orgs is pre-incremented, so the first test gets "orgCS1", the next "orgCS2", and so on;
        // the counter is static because JUnit creates a new instance for each test.
        SignedIn.user(signIn, "orgCS" + ++orgs, "admin-cs");
        org = DataUtils.getOrganization(signIn);
        User admin = new User();
        admin.setIsAdmin(true);
        String prefs = PrefsStore.getStringPref(signIn, "Knownuggets", "current_db_key", "") + "KN_PREFS";
        PrefsStore.putStringPref(signIn, prefs, "USER", new Gson().toJson(admin));
        DataUtils.setRoster(signIn, 65535L);
        // A throwaway view formats the day key, so stored paths match the ones the screens query.
        day = new AllShiftDetailView(signIn).getDateFromTimeStamp(START);
        Map<String, Object> ben = new HashMap<>();
        ben.put("firstName", "Ben");
        ben.put("lastName", "Hale");
        // First and last name are stored so the clocked-in message can read "Ben Hale".
        SignedIn.root(signIn).child("clientOrganizations/" + org + "/users/worker-ben").setValue(ben);
    }

    @Test
    public void editShiftFromTheAllShiftsDetailSavesTheNewStartTime() {
        storeShift("shift-e", null);
        Map<String, Object> entry = new HashMap<>();
        entry.put("userName", "Ben");
        entry.put("shiftId", "shift-e");
        entry.put("startTime", START);
        entry.put("endTime", START + 8 * HOUR);
        // The same shift is also listed under daily-user-updates so the detail shows Ben's row;
        // the test expects the edit to reach both paths.
        SignedIn.root(signIn).child("clientOrganizations/" + org + "/shifts/daily-user-updates/" + day + "/loc-1/slot-1/worker-ben").setValue(entry);
        AllShiftItem item = new AllShiftItem();
        item.setDate(day);
        item.setDateMS(START);
        item.setLocationId("loc-1");
        item.setShiftLocation("Harbour store");
        AllShiftDetailActivity detail = Robolectric.buildActivity(AllShiftDetailActivity.class, new Intent().putExtra("shiftItem", item)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // taps within 2 s of boot count as a double tap
        RecyclerView list = detail.findViewById(R.id.shift_user_list);
        list.getChildAt(0).findViewById(R.id.shift_user_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_shift_option).performClick();
        // The intent the detail started is captured, not run; open() launches it below.
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(CreateShiftActivity.class.getName(), edit.getComponent().getClassName());

        CreateShiftActivity screen = open(edit);
        screen.findViewById(R.id.create_shift_start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picks 14:00, two hours after START's noon, which is the START + 2 * HOUR both paths must
        // hold.
        picker.updateTime(14, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.create_shift_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String shift = "clientOrganizations/" + org + "/shifts/";
        assertEquals(START + 2 * HOUR, SignedIn.read(signIn, shift + "days/" + day + "/shift-e/startTime"));
        assertEquals(START + 2 * HOUR, SignedIn.read(signIn, shift + "daily-user-updates/" + day + "/loc-1/slot-1/worker-ben/startTime"));
        // The screen finishes, with RESULT_OK, only after the save completes.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aShiftTheUserHasClockedInOnIsNotEdited() {
        // A non-null key makes storeShift add attInRefKey and a clockin one hour after START.
        storeShift("shift-in", "att-1");
        CreateShiftActivity screen = open(shiftIntent("shift-in"));
        screen.findViewById(R.id.create_shift_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(message, message.startsWith("Ben Hale has already clocked in at "));
        // String.valueOf turns a missing request into "null", so the check passes whether no
        // request was written or one for another shift.
        assertFalse(String.valueOf(SignedIn.read(signIn, "RPC/editShift/request")).contains("shiftId=shift-in"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aShiftRemovedBeforeTheSaveShowsTheServersError() {
        storeShift("shift-gone", null);
        CreateShiftActivity screen = open(shiftIntent("shift-gone"));
        // Removed after the screen has loaded the shift, so the screen still sends the edit and
        // the error comes back from the server.
        SignedIn.root(signIn).child("clientOrganizations/" + org + "/shifts/days/" + day + "/shift-gone").removeValue();
        screen.findViewById(R.id.create_shift_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The server's error text is shown unchanged in the dialog, and the screen stays open.
        assertEquals("Shift not found", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    /** Ben's 12:00-20:00 shift of the day, with an attendance reference when clocked in. */
    private void storeShift(String shiftId, String attInRefKey) {
        Map<String, Object> shift = new HashMap<>();
        shift.put("userId", "worker-ben");
        shift.put("startTime", START);
        shift.put("endTime", START + 8 * HOUR);
        // Only a clocked-in shift gets attInRefKey and clockin; with null the record holds just
        // userId, startTime and endTime.
        if (attInRefKey != null) {
            shift.put("attInRefKey", attInRefKey);
            shift.put("clockin", START + HOUR);
        }
        SignedIn.root(signIn).child("clientOrganizations/" + org + "/shifts/days/" + day + "/" + shiftId).setValue(shift);
    }

    private Intent shiftIntent(String shiftId) {
        // Opens the screen directly on the day's shift, without going through the detail.
        return new Intent(signIn, CreateShiftActivity.class).putExtra("shiftId", shiftId).putExtra("shiftDay", day);
    }

    private CreateShiftActivity open(Intent intent) {
        // setup() creates, starts and resumes the screen, and the idle lets its database loads
        // finish before the test taps.
        CreateShiftActivity screen = Robolectric.buildActivity(CreateShiftActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
