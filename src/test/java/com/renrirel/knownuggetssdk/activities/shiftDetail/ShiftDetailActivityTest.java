/*
 * Drives ShiftDetailActivity with the extras the home shift widget sends, and checks the shift
 * bind, selfie clock-in and clock-out, QR clock-in, dropping and the position check. open stores
 * the user in prefs and the shift of today in the database, writes the organization preferences
 * with GPS disabled, and starts the screen. settle then pumps the main looper in real time until a
 * condition holds, because the screen's attendance cache is debounced on a timer thread. events
 * reads the user's attendance events back as one snapshot. Every test signs in again and rewrites
 * orgI6's shift1 node for its own day.
 */
package com.renrirel.knownuggetssdk.activities.shiftDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.attendance.AttendanceCameraActivity;
import com.renrirel.knownuggetssdk.activities.barcode.BarCodeActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * ShiftDetailActivity opened as the home shift widget starts it (HomeShiftVH's extras) binds the
 * user's shift of today once preferences and the attendance cache have loaded: name, date and time,
 * location, and the clock-in button. The stored user is the one Helper.resolve keeps in prefs (with its
 * user map, which the open-shift check reads). Then the open-shift rule the bind starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftDetailActivityTest {

    @Test
    public void showsTheShiftOfTodayWithItsClockIn() {
        // The shift runs one hour either side of now, so it is in progress and the clock-in button
        // should show.
        long now = System.currentTimeMillis();
        ShiftDetailActivity screen = open(new HashMap<>(), new HashMap<>(), now);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.shift_Container).getVisibility());
        assertEquals("Morning shift", text(screen, R.id.shift_name));
        assertEquals("Main store", text(screen, R.id.location_text));
        // The date line is the start's weekday, day and month, then the start and end times in
        // h:mm a, joined as "date, start - end".
        assertEquals(DateTimeUtils.formatWeekdayDayMonth(now - 3_600_000L) + ", "
                + DateTimeUtils.formatWithPattern(now - 3_600_000L, "h:mm a") + " - "
                + DateTimeUtils.formatWithPattern(now + 3_600_000L, "h:mm a"), text(screen, R.id.shift_date_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clock_in_btn).getVisibility());
    }

    /**
     * Opened from the home widget the screen presses clock-in by itself; the attendance view asks
     * the screen for the selfie (the camera for result, request 101), and the picture it returns is
     * written with the checkIn event of the shift. Opened again, it presses clock-out (the cache holds
     * the check-in): confirmed, the picture of request 201 is written with the checkOut event.
     */
    @Test
    public void clockInFromTheHomeWidgetWritesTheCheckInEvent() {
        // Granted up front so the camera can be started without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShiftDetailActivity screen = open(new HashMap<>(), new HashMap<>(), System.currentTimeMillis());
        // The screen presses clock-in by itself after binding; wait until it has started an
        // activity for result.
        settle(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, camera.requestCode);
        assertEquals(AttendanceCameraActivity.class.getName(), camera.intent.getComponent().getClassName());

        // The result intent carries no picture, so the static pendingImage is set before the
        // result is delivered.
        ShiftDetailActivity.pendingImage = new byte[0];
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settle(() -> events(screen).getValue() != null);

        // After check-in the user's event node holds exactly one child.
        DataSnapshot checkIn = events(screen).getChildren().iterator().next();
        assertEquals("checkIn", checkIn.child("event").getValue());
        assertEquals("shift1", checkIn.child("shiftId").getValue());

        // Rebuilt from the same intent, the screen finds the check-in in the cache and goes for
        // clock-out, which asks for confirmation first.
        ShiftDetailActivity again = Robolectric.buildActivity(ShiftDetailActivity.class, screen.getIntent()).setup().get();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton) != null);
        // The clock-in time is read from the shift's day node, using the shiftDay the event
        // recorded. The confirm message must be the clocked-in prefix plus that time in 12-hour
        // English form.
        long clockIn = (Long) SignedIn.read(screen, "clientOrganizations/orgI6/shifts/days/" + checkIn.child("shiftDay").getValue() + "/shift1/clockin");
        assertEquals(screen.getString(R.string.clocked_in_at) + DateTimeUtils.formatTime12hEnglish(clockIn),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirmMessageText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        settle(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cameraOut = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(201, cameraOut.requestCode);
        shadowOf(again).receiveResult(cameraOut.intent, Activity.RESULT_OK, new Intent());
        // Both events sit under the same user node, so two children means the checkOut landed
        // beside the checkIn.
        settle(() -> events(screen).getChildrenCount() == 2);
        List<Object> kinds = new ArrayList<>();
        events(screen).getChildren().forEach(event -> kinds.add(event.child("event").getValue()));
        assertTrue(kinds.contains("checkOut"));
    }

    /** With a strict clock-in QR the clock-in opens the QR scanner (request 701) instead of the camera. */
    @Test
    public void aClockInQrConfigScansTheQrInsteadOfTheSelfie() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HashMap<String, Object> prefs = new HashMap<>();
        // With the strict QR config the clock-in path takes the scanner branch.
        prefs.put("attendanceInQRConfig", "strict");
        ShiftDetailActivity screen = open(new HashMap<>(), new HashMap<>(), prefs, System.currentTimeMillis());
        settle(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(701, scan.requestCode);
        assertEquals(BarCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        // isCheckIn tells the scanner the scan is for clock-in, not clock-out.
        assertTrue(scan.intent.getBooleanExtra("isCheckIn", false));
    }

    /**
     * With dropping enabled, the user's own shift offers drop; a reason given in the dialog goes out
     * as a shiftRPC drop request, the shift of the day is removed and the screen closes.
     */
    @Test
    public void droppingTheShiftWithAReasonSendsTheDropRequest() {
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("isDropShiftEnabled", true);
        ShiftDetailActivity screen = open(new HashMap<>(), new HashMap<>(), prefs, System.currentTimeMillis());
        // Three seconds of looper time let the preferences load, since the drop button depends on
        // isDropShiftEnabled.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.drop_btn).getVisibility());

        screen.findViewById(R.id.drop_btn).performClick();
        // The drop dialog; its edit field takes the reason and shift_submit sends it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit)).setText("Sick child");
        dialog.findViewById(R.id.shift_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Object> reasons = new ArrayList<>();
        // Request keys cannot be known, so each request is flattened to shiftId:reason and
        // searched.
        SignedIn.root(screen).child("shiftRPC/drop/request").get().getResult().getChildren()
                .forEach(request -> reasons.add(request.child("shiftId").getValue() + ":" + request.child("reason").getValue()));
        assertTrue(reasons.toString(), reasons.contains("shift1:Sick child"));
        // The day key uses the same yyyyMMdd format that open wrote the shift under.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        assertEquals(null, SignedIn.read(screen, "clientOrganizations/orgI6/shifts/days/" + today + "/shift1"));
        // After a successful drop the screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    /**
     * Reads attendanceEvents/<uid> of orgI6 in one get, with the uid taken from the screen's own
     * extras. Callers wrap it in settle until the expected children appear.
     */
    private static DataSnapshot events(Activity screen) {
        String uid = screen.getIntent().getStringExtra("userId");
        return SignedIn.root(screen).child("clientOrganizations/orgI6/attendanceEvents/" + uid).get().getResult();
    }

    /** A shift offered only to some positions closes the screen for a user holding another one. */
    @Test
    public void aShiftForOtherPositionsClosesTheScreen() {
        // forUsers limits the shift to the listed positions, here only cashier.
        HashMap<String, Object> forUsers = new HashMap<>();
        forUsers.put("position", new ArrayList<>(List.of("cashier")));
        HashMap<String, Object> userMap = new HashMap<>();
        userMap.put("position", "driver");
        // The user holds driver, which is not in the list, so the open-shift check finishes the
        // screen with a toast. open's settle returns as soon as the screen is finishing.
        ShiftDetailActivity screen = open(forUsers, userMap, System.currentTimeMillis());

        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.this_shift_does_not_exist_anymore), ShadowToast.getTextOfLatestToast());
    }

    /** Signs the user in, keeps it in prefs as Helper.resolve does, and opens the screen as HomeShiftVH starts it. */
    private static ShiftDetailActivity open(HashMap<String, Object> forUsers, HashMap<String, Object> userMap, long now) {
        // No organization preferences beyond the GPS flag open always adds.
        return open(forUsers, userMap, new HashMap<>(), now);
    }

    private static ShiftDetailActivity open(HashMap<String, Object> forUsers, HashMap<String, Object> userMap,
                                            HashMap<String, Object> prefs, long now) {
        // A plain activity serves only as the context for signing in and writing prefs and data.
        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(signIn, "orgI6", "emp-i6");
        User worker = new User();
        worker.setKey(uid);
        worker.setOrganization("orgI6");
        worker.setUserMap(userMap);
        // The prefs file is named by the current_db_key from the Knownuggets file followed by
        // KN_PREFS; the user is saved there as JSON under USER.
        String prefsFile = PrefsStore.getStringPref(signIn, "Knownuggets", "current_db_key", "") + "KN_PREFS";
        PrefsStore.putStringPref(signIn, prefsFile, "USER", new Gson().toJson(worker));
        // The day key comes from now, so the database node and the shift item agree on the same
        // day.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(now));
        HashMap<String, Object> node = new HashMap<>();
        node.put("userId", uid);
        // The shift node of the day, assigned to this user; the drop test checks that it is
        // removed.
        SignedIn.root(signIn).child("clientOrganizations/orgI6/shifts/days/" + today + "/shift1").setValue(node);
        // The caller's prefs map is changed here: GPS is disabled for every test before the map is
        // written as the organization preferences.
        prefs.put("disableGPS", true);
        SignedIn.root(signIn).child("clientOrganizations/orgI6/details/preferences").setValue(prefs);

        ShiftListItem shift = shift(uid, today, now);
        // Only given restrictions are added, so the other tests carry no forUsers key at all.
        if (!forUsers.isEmpty()) {
            shift.getShiftMap().put("forUsers", forUsers);
        }
        Intent intent = new Intent(signIn, ShiftDetailActivity.class).putExtras(homeShiftExtras(shift, uid));
        ShiftDetailActivity screen = Robolectric.buildActivity(ShiftDetailActivity.class, intent).setup().get();
        // Returns once the screen has either closed or shown the shift container. After the
        // deadline it returns anyway and the test's own assertions decide.
        settle(() -> screen.isFinishing() || screen.findViewById(R.id.shift_Container).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The shift of today as the home widget hands it on (HomeShiftVH.doOnShiftItemClicked). */
    private static ShiftListItem shift(String uid, String today, long now) {
        // The slot name, nested as shiftSlot, then slot, then name, is what the screen shows as
        // the shift name.
        HashMap<String, Object> slot = new HashMap<>();
        slot.put("name", "Morning shift");
        HashMap<String, Object> shiftSlot = new HashMap<>();
        shiftSlot.put("slot", slot);
        HashMap<String, Object> shiftMap = new HashMap<>();
        shiftMap.put("shiftSlot", shiftSlot);
        ShiftListItem shift = new ShiftListItem();
        shift.setKey("shift1");
        shift.setUserId(uid);
        shift.setShiftDay(today);
        // One hour before and after now keeps the shift running during the test.
        shift.setStartTime(now - 3_600_000L);
        shift.setEndTime(now + 3_600_000L);
        shift.setLocationId("loc1");
        shift.setLocation("Main store");
        shift.setFirstClockin(true);
        shift.setShiftMap(shiftMap);
        return shift;
    }

    /** The extras HomeShiftVH starts the screen with. */
    private static Bundle homeShiftExtras(ShiftListItem shift, String uid) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("shiftListItem", shift);
        bundle.putString("userId", uid);
        // isFromSuperHome marks the home-widget launch, under which the screen presses clock-in by
        // itself.
        bundle.putBoolean("isFromSuperHome", true);
        bundle.putBoolean("isKiosk", false);
        return bundle;
    }

    private static String text(Activity screen, int id) {
        // getText returns a CharSequence; String.valueOf turns it into a String for assertEquals.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** The detail view debounces the attendance cache on a timer thread: runs the main looper until done. */
    private static void settle(java.util.function.BooleanSupplier done) {
        // Each round advances one second of looper time, checks, then sleeps 50 ms of real time so
        // the timer thread can post. The ten-second deadline is wall-clock time, and running out
        // simply returns.
        long deadline = System.currentTimeMillis() + 10_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
    }
}
