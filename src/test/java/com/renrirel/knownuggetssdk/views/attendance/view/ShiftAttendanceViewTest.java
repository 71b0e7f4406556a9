/*
 * Drives ShiftAttendanceView the way the shift screens do and checks what it writes under the
 * user's attendanceEvents node, which dialogs it shows, and which activities it starts. Each test
 * first calls signedInWithShift, which builds a new Host, signs a user in, stores that user as
 * JSON in prefs, writes the organization's preferences with GPS off and writes the shift node; it
 * sets the host, uid and org fields that events(), openFor and the other helpers read, so it must
 * come first. openFor performs the check-in tap, after which tests call the camera steps
 * onShiftClockIn and onShiftClockOut themselves, because the Host's callbacks do nothing. idle()
 * advances the main looper two seconds so database callbacks and posted steps run. A few tests
 * reach inner state of the view through static accessors on ShiftAttendanceView.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.bus.events.EndShiftImageEvent;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.bus.events.StartShiftImageEvent;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A signed-in user checks in to a shift and out again as the shift screens drive the attendance
 * view (clock-in/out tap, then the camera callback); both attendance events land in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftAttendanceViewTest {

    /** Stands where ShiftDetailActivity stands: the host the attendance view requires. */
    public static class Host extends AppCompatActivity implements ShiftAttendanceView.AttendanceViewListener,
            ShiftAttendanceView.AttendanceViewPermCallbacks, ShiftAttendanceView.ShiftSuccessMessageListener {
        /**
         * The theme is set before super.onCreate because AppCompat widgets inflated in this
         * activity need an AppCompat theme.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        /**
         * Does nothing, so no camera opens; tests call onShiftClockIn on the view directly.
         */
        public void onCheckInClicked(Context context, boolean enableCameraCheck, ShiftCameraCallback callback) {
        }

        public void onCheckOutClicked(Context context, boolean enableCameraCheckOut, ShiftCameraCallback callback) {
        }

        public void onViewHistoryClicked(User user, boolean showShift, boolean enableEdit, String userFilter) {
        }

        public String getApiKey() {
            return "";
        }

        /**
         * Permission requests do nothing; tests grant permissions through the application's shadow
         * where they are needed.
         */
        public void requestLocPerm() {
        }

        public void requestCamPerm() {
        }

        public void requestLocCamPerm() {
        }

        public void openPermSettings() {
        }

        public void onCloseClicked() {
        }
    }

    /**
     * Host, uid and org are set by signedInWithShift and read by the helpers; a test that skips it
     * leaves them null.
     */
    private Host host;
    private String uid;
    private String org;

    @Test
    public void shiftCheckInAndCheckOutWriteTheAttendanceEvents() {
        ShiftListItem shift = signedInWithShift("orgI1", "emp-i1", "shift-i1");
        // null as the last event means the user has no open check-in.
        ShiftAttendanceView view = openFor(shift, null);
        // Calls the camera step directly with an empty image.
        view.onShiftClockIn(new StartShiftImageEvent(new byte[0]));
        idle();

        // Takes the only child of the user's events node, its key being the one push key written.
        DataSnapshot checkIn = events().getChildren().iterator().next();
        assertEquals(1, events().getChildrenCount());
        assertEquals("checkIn", checkIn.child("event").getValue());
        assertEquals("shift-i1", checkIn.child("shiftId").getValue());
        assertEquals("2026-12-14", checkIn.child("shiftDay").getValue());
        // The success dialog must be showing and hold the shift-started text.
        assertTrue(shownDialogSays(R.string.shift_started_at));

        // The key is not a child value, so it is copied from the snapshot; the shift's clock-in is
        // set from the event's creation time, as for a shift that has been checked in.
        AttendanceEvent lastEvent = checkIn.getValue(AttendanceEvent.class);
        lastEvent.setKey(checkIn.getKey());
        shift.setClockin(lastEvent.getCreatedAt());
        // A new view handles the check-out, with the check-in passed as its last event.
        ShiftAttendanceView outView = new ShiftAttendanceView(host);
        outView.attach();
        outView.onCheckOutBtnClicked(shift, new ArrayList<>(), null, uid, lastEvent);
        // Check-out first asks for confirmation in a dialog; clicking confirm continues to the
        // camera step.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        idle();
        outView.onShiftClockOut(new EndShiftImageEvent(new byte[0]));
        idle();

        assertTrue(shownDialogSays(R.string.shift_ended_at));
        assertEquals(2, events().getChildrenCount());
        // Finds the checkOut among the two events and checks it points back at the check-in by its
        // key; the loop returns on a match and fails otherwise.
        for (DataSnapshot event : events().getChildren()) {
            if ("checkOut".equals(event.child("event").getValue())) {
                assertEquals("shift-i1", event.child("shiftId").getValue());
                assertEquals(checkIn.getKey(), event.child("clockInReferenceKey").getValue());
                return;
            }
        }
        throw new AssertionError("no checkOut event");
    }

    @Test
    public void checkInWhileAnotherShiftIsOpenOffersItsCheckOutInstead() {
        ShiftListItem shift = signedInWithShift("orgI1b", "emp-i1b", "shift-i1b");
        AttendanceEvent open = new AttendanceEvent();
        open.setEvent("checkIn");
        open.setShiftId("shift-earlier");
        // An open check-in for another shift id is passed as the last event.
        ShiftAttendanceView view = openFor(shift, open);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        assertEquals(host.getString(R.string.checkout_previous_shift_message), String.valueOf(message.getText()));
        // No child views means the check-in layout for the tapped shift was never added.
        assertEquals(0, view.getChildCount()); // the tapped shift's check-in is not started
    }

    @Test
    public void offlineCheckInIsRefusedWithoutOfflineMode() {
        ShiftListItem shift = signedInWithShift("orgI1c", "emp-i1c", "shift-i1c");
        ShiftAttendanceView view = openFor(shift, null);
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; with no offline mode set, nothing
        // is written, so the events node has no value.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view.onShiftClockIn(new StartShiftImageEvent(new byte[0]));
        idle();

        assertNull(events().getValue());
    }

    /** A project list that loads in time leaves no projects timeout behind to cancel it. */
    @Test
    public void loadedProjectsClearTheirTimeout() {
        signedInWithShift("orgI1g", "emp-i1g", "shift-i1g");
        ShiftAttendanceView view = new ShiftAttendanceView(host);
        view.attach();
        // A detached view with only the project_load id, since onClick chooses what to do by the
        // clicked view's id.
        android.view.View load = new android.view.View(host);
        load.setId(R.id.project_load);
        view.onClick(load);
        // Eleven seconds of looper time pass, so any timeout set within that span would have run
        // and requested cancellation.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);

        assertFalse(ShiftAttendanceView.projectsCancellationOf(view).isCancellationRequested());
    }

    /** With the face check on, the selfie is uploaded and checked by the facialRecognition RPC before the check-in is written. */
    @Test
    public void faceCheckedSelfieChecksIn() {
        ShiftListItem shift = signedInWithShift("orgI1d", "emp-i1d", "shift-i1d");
        // These child writes must follow signedInWithShift, whose setValue replaces the whole
        // preferences node.
        SignedIn.root(host).child("clientOrganizations/orgI1d/details/preferences/isFacialCheck").setValue(true);
        SignedIn.root(host).child("clientOrganizations/orgI1d/details/preferences/selfieConfig").setValue("default");
        ShiftAttendanceView view = openFor(shift, null);
        view.onShiftClockIn(new StartShiftImageEvent(new byte[]{1, 2, 3}));
        idle();

        // Looks for any request under the facialRecognition RPC whose userId is this user.
        DataSnapshot requests = SignedIn.root(host).child("RPC/facialRecognition/request").get().getResult();
        boolean asked = false;
        for (DataSnapshot request : requests.getChildren()) {
            asked |= uid.equals(request.child("userId").getValue());
        }
        assertTrue(asked);
        assertEquals(1, events().getChildrenCount());
        assertEquals("checkIn", events().getChildren().iterator().next().child("event").getValue());
    }

    /** A check-in an hour ago: the timer shows the hour since then. */
    @Test
    public void timerCountsFromTheCheckIn() {
        ShiftAttendanceView view = openFor(signedInWithShift("orgI1t", "emp-i1t", "shift-i1t"), null);
        AttendanceEvent checkIn = new AttendanceEvent();
        // Creation time set one hour before now; runOneTask runs just the next queued task, the
        // timer update, so the shown text starts with 1:00:0 and leaves the seconds digit open for
        // a slow run.
        checkIn.setCreatedAt(System.currentTimeMillis() - 3_600_000L);
        checkIn.setProject("");
        ShiftAttendanceView.onAttendanceEvent(view, checkIn);
        shadowOf(Looper.getMainLooper()).runOneTask();

        String shown = String.valueOf(ShiftAttendanceView.getTimeText(view).getText());
        assertTrue(shown, shown.startsWith("1:00:0"));
    }

    /** A last event of check-in from the history shows the checked-in state with its special field. */
    @Test
    public void checkedInLastEventShowsTheCheckedInState() {
        ShiftAttendanceView view = openFor(signedInWithShift("orgI1h", "emp-i1h", "shift-i1h"), null);
        AttendanceEvent checkIn = new AttendanceEvent();
        checkIn.setEvent("checkIn");
        checkIn.setSpecialField("SF-7");
        checkIn.setNotes("");
        // A checked-in last event shows the check-out button and puts the special field in the
        // second label.
        ShiftAttendanceView.notifyAttendanceEvent(view, checkIn);

        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.button_check_out).getVisibility());
        assertEquals("SF-7", String.valueOf(((TextView) view.findViewById(R.id.second_label_text)).getText()));
    }

    /** The sync button shows the check-in panel with its button again. */
    @Test
    public void syncShowsTheCheckInPanel() {
        ShiftAttendanceView view = openFor(signedInWithShift("orgI1s", "emp-i1s", "shift-i1s"), null);
        // A detached view with the sync button's id stands for the tap.
        view.onClick(viewWithId(R.id.sync_button));

        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.footer_container).getVisibility());
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.button_check_in).getVisibility());
    }

    /** A check-out whose selfie upload fails, continued without location, writes a check-out, not a check-in. */
    @Test
    public void checkOutContinuedWithoutLocationWritesACheckOut() throws Exception {
        ShiftListItem shift = signedInWithShift("orgI1u", "emp-i1u", "shift-i1u");
        // Check-in is written first with face check off; the face check preferences are set only
        // afterwards, for the check-out.
        openFor(shift, null).onShiftClockIn(new StartShiftImageEvent(new byte[0]));
        idle();
        DataSnapshot checkIn = events().getChildren().iterator().next();
        AttendanceEvent lastEvent = checkIn.getValue(AttendanceEvent.class);
        lastEvent.setKey(checkIn.getKey());
        shift.setClockin(lastEvent.getCreatedAt());
        SignedIn.root(host).child("clientOrganizations/orgI1u/details/preferences/isFacialCheck").setValue(true);
        SignedIn.root(host).child("clientOrganizations/orgI1u/details/preferences/selfieConfig").setValue("both");
        ShiftAttendanceView outView = new ShiftAttendanceView(host);
        outView.attach();
        outView.onCheckOutBtnClicked(shift, new ArrayList<>(), null, uid, lastEvent);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        idle();
        // createTempFile makes a plain file, and no directory can be created beneath a plain file;
        // the property is pointed there so the selfie upload fails, and the earlier value is put
        // back or cleared in finally.
        java.io.File unwritable = java.io.File.createTempFile("storage", ".file");
        String storageDir = System.getProperty("firebase.storage.dir");
        System.setProperty("firebase.storage.dir", new java.io.File(unwritable, "dir").getPath());
        try {
            outView.onShiftClockOut(new EndShiftImageEvent(new byte[]{1, 2, 3}));
            idle();
        } finally {
            if (storageDir == null) System.clearProperty("firebase.storage.dir");
            else System.setProperty("firebase.storage.dir", storageDir);
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the alert continues without location; the check must then find
        // exactly one checkOut among the two events.
        idle();

        int checkOuts = 0;
        for (DataSnapshot event : events().getChildren()) {
            if ("checkOut".equals(event.child("event").getValue())) checkOuts++;
        }
        assertEquals(1, checkOuts);
        assertEquals(2, events().getChildrenCount());
    }

    /** Yes in the enable-Bluetooth prompt opens the Bluetooth settings (API 33 and up), not the QR scanner. */
    @Test
    public void enableBluetoothYesOpensTheBluetoothSettings() {
        ShiftAttendanceView view = openFor(signedInWithShift("orgI1e", "emp-i1e", "shift-i1e"), null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_MEDIA_IMAGES);
        while (shadowOf(host).getNextStartedActivity() != null) ;
        ShiftAttendanceView.onBluetoothEnableConfirmed(view, true);

        android.content.Intent started = shadowOf(host).getNextStartedActivity();
        // Compares against the action, or null if nothing was started, so a missing start fails
        // the assertion instead of throwing.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", started == null ? null : started.getAction());
    }

    /** A second check-in tap on the same view keeps one copy of its layout. */
    @Test
    public void secondCheckInTapKeepsOneLayout() {
        ShiftListItem shift = signedInWithShift("orgI1n", "emp-i1n", "shift-i1n");
        ShiftAttendanceView view = openFor(shift, null);
        // Child count after the first tap, to compare with the count after a second tap on the
        // same view.
        int children = view.getChildCount();
        view.onCheckInBtnClicked(shift, new ArrayList<>(), null, uid, null);
        idle();

        assertEquals(children, view.getChildCount());
    }

    /** After an order number is picked, the service-code picker lists that order's codes. */
    @Test
    public void pickedOrderNumberListsItsServiceCodes() {
        ShiftListItem shift = signedInWithShift("orgI1o", "emp-i1o", "shift-i1o");
        HashMap<String, Object> order = new HashMap<>();
        order.put("ID", "T1");
        order.put("id", "T1");
        // The order is stored with both ID and id set to T1; its service codes sit under
        // serviceCodes/T1.
        SignedIn.root(host).child("clientOrganizations/orgI1o/config/serviceOrders/activeOrders/O7").setValue(order);
        SignedIn.root(host).child("clientOrganizations/orgI1o/config/serviceOrders/serviceCodes/T1/c1/serviceCode").setValue("S1");
        ShiftAttendanceView view = openFor(shift, null);
        view.onClick(viewWithId(R.id.order_number_layout));
        idle();
        android.widget.ListView orders = shownSelectionList();
        // Calls the list's item listener for position 0 directly, with no row view, as a tap on
        // the first order would.
        orders.getOnItemClickListener().onItemClick(orders, null, 0, 0);
        idle();
        view.onClick(viewWithId(R.id.svc_layout));
        idle();

        assertEquals("S1", shownSelectionList().getAdapter().getItem(0));
    }

    /** An expired clock-in QR is recorded as a Crashlytics non-fatal report on the device. */
    @Test
    public void expiredQrIsRecordedAsACrashReport() throws Exception {
        // The FirebaseApps, and the default one's Crashlytics, outlive each test's application in this JVM; after a
        // fatal crash in an earlier test (whose process would have ended), that Crashlytics queues all work behind
        // the crash service's settings, which never come here. This test's process starts its apps anew, as on a device.
        Map<String, FirebaseOptions> apps = new HashMap<>();
        // Names and options are kept before the clear, since clearInstancesForTest drops the apps
        // they come from.
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) apps.put(app.getName(), app.getOptions());
        FirebaseApp.clearInstancesForTest();
        apps.forEach((name, options) -> FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options, name));
        ShiftListItem shift = signedInWithShift("orgL5", "emp-l5", "shift-l5");
        // Strict QR check-in makes the check-in tap open the QR scanner.
        SignedIn.root(host).child("clientOrganizations/orgL5/details/preferences/attendanceInQRConfig").setValue("strict");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        openFor(shift, null); // opens the QR scanner, which posts what it read:
        // The scanned text is posted Base64-encoded, without line wraps.
        String qr = android.util.Base64.encodeToString("loc1.1000.hash".getBytes(), android.util.Base64.NO_WRAP);
        EventBus.getDefault().post(new QRScannedEvent(qr, true, false, true));

        java.io.File reports = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), ".crashlytics.v3");
        // Polls for up to ten seconds of wall time, idling the main looper each round so
        // Crashlytics can write its report.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!hasEvent(reports) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(hasEvent(reports));
    }

    /** Whether a Crashlytics event file was written under dir. */
    private static boolean hasEvent(java.io.File dir) {
        // listFiles returns null for a missing directory, which counts as no event.
        java.io.File[] files = dir.listFiles();
        if (files == null) return false;
        for (java.io.File file : files) {
            // Any file whose name starts with event, at any depth under dir, counts.
            if (file.getName().startsWith("event") || hasEvent(file)) return true;
        }
        return false;
    }

    /** Signs a user of org in (as the app keeps it in its prefs), with GPS off and the shift on its day. */
    private ShiftListItem signedInWithShift(String org, String identifier, String shiftKey) {
        // Set first, because events() builds its path from org.
        this.org = org;
        host = Robolectric.buildActivity(Host.class).setup().get();
        uid = SignedIn.user(host, org, identifier);
        User worker = new User();
        worker.setKey(uid);
        worker.setOrganization(org);
        // The prefs file name is the current_db_key value from the Knownuggets prefs followed by
        // KN_PREFS; the user is stored there as Gson JSON under USER.
        String prefsFile = PrefsStore.getStringPref(host, "Knownuggets", "current_db_key", "") + "KN_PREFS";
        PrefsStore.putStringPref(host, prefsFile, "USER", new Gson().toJson(worker));
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("disableGPS", true);
        // setValue replaces the whole preferences node, leaving disableGPS true as its only
        // setting until a test adds more.
        SignedIn.root(host).child("clientOrganizations/" + org + "/details/preferences").setValue(prefs);
        HashMap<String, Object> shiftNode = new HashMap<>();
        shiftNode.put("userId", uid);
        // The shift node sits under shifts/days, then the shift's day, then shiftKey, and names
        // the user.
        SignedIn.root(host).child("clientOrganizations/" + org + "/shifts/days/2026-12-14/" + shiftKey).setValue(shiftNode);
        ShiftListItem shift = new ShiftListItem();
        shift.setKey(shiftKey);
        shift.setShiftDay("2026-12-14");
        return shift;
    }

    /** What ShiftDetailView and ShiftItemViewHolder do on the clock-in tap. */
    private ShiftAttendanceView openFor(ShiftListItem shift, AttendanceEvent lastEvent) {
        ShiftAttendanceView view = new ShiftAttendanceView(host);
        // Permission callbacks are set before attach, then the check-in tap is made with an empty
        // list, uid and the given last event.
        view.setPermCallbacks(host);
        view.attach();
        view.onCheckInBtnClicked(shift, new ArrayList<>(), null, uid, lastEvent);
        idle();
        return view;
    }

    private android.view.View viewWithId(int id) {
        android.view.View view = new android.view.View(host);
        view.setId(id);
        return view;
    }

    /** The list of the selection dialog the attendance view shows now. */
    private android.widget.ListView shownSelectionList() {
        // Both the order picker and the service-code picker are read through the fragment with
        // this tag; a missing one would throw here.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) host.getSupportFragmentManager().findFragmentByTag("ProjectsListDialog");
        return dialog.getDialog().findViewById(R.id.selection_list);
    }

    private DataSnapshot events() {
        // Reads the user's events node once; getResult is taken at once, so callers idle first.
        return SignedIn.root(host).child("clientOrganizations/" + org + "/attendanceEvents/" + uid).get().getResult();
    }

    /** Whether the dialog on screen now holds the given text (the success dialogs of the view). */
    private boolean shownDialogSays(int text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must still be showing, and its whole view tree is searched for the text.
        return dialog.isShowing() && has(dialog.getWindow().getDecorView(), host.getString(text));
    }

    private static boolean has(android.view.View view, String text) {
        // A prefix match, so a label that goes on after the string resource still counts.
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).startsWith(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (has(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every main-looper task that falls due within the next two seconds of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }
}
