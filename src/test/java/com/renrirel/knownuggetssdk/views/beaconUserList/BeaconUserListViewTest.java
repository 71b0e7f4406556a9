/*
 * Robolectric tests for BeaconUserListView. Two check the AlarmManager alarm scheduled from the
 * user's nearBy timers, or from defaults when there are none. One feeds a ranged beacon straight
 * into the registered range notifier and checks the list and the event published under
 * beaconCrewTracking/events, and one opens and destroys the view on a device without Bluetooth.
 * host seeds the user record before building the view, and alarm reads the earliest alarm from the
 * shadow AlarmManager.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiRangeNotifier;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.view.BeaconUserListView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

/** The beacon user list reads the user's nearBy timers and schedules the scan alarm with them. */
@RunWith(RobolectricTestRunner.class)
public class BeaconUserListViewTest {

    /**
     * The user record is written before the view is built, so the view's read finds it; idling
     * delivers the read and lets the view schedule its alarm.
     */
    private static Activity host(HashMap<String, Object> nearBy) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        HashMap<String, Object> user = new HashMap<>();
        user.put("firstName", "Ann");
        // A null argument leaves out the nearBy key entirely, which is the case the fallback test
        // needs.
        if (nearBy != null) user.put("nearBy", nearBy);
        Helper.clientOrgRef(activity).child("org1").child("users").child(Helper.getUserUid(activity)).setValue(user);
        new BeaconUserListView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // assertNotNull fails the test if the view scheduled no alarm at all.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        return next;
    }

    @Test
    public void configuredTimersScheduleTheScanAlarm() {
        HashMap<String, Object> nearBy = new HashMap<>();
        // The timers are stored in seconds, while the intent extras are in millis:
        // scanningTimerSec 100 becomes 100_000, and alarmTimerSec 120 places the trigger at least
        // 120_000 ms after the time recorded as before.
        nearBy.put("alarmTimerSec", 120L);
        nearBy.put("scanningTimerSec", 100L);
        long before = System.currentTimeMillis();
        Activity activity = host(nearBy);

        ShadowAlarmManager.ScheduledAlarm next = alarm(activity);
        // The alarm's PendingIntent must target BeaconAlarmReceiver.
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(BeaconAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(100_000L, fired.getLongExtra("scanningTimer", 0));
        assertTrue(next.getTriggerAtMs() >= before + 120_000L);
    }

    @Test
    public void userWithoutNearByFallsBackToOneMinuteAlarm() {
        Activity activity = host(null);

        Intent fired = shadowOf(alarm(activity).operation).getSavedIntent();
        // Without nearBy, the alarm interval is 60_000 ms and the scanning window is 55_000 ms, 5
        // s shorter.
        assertEquals(60_000L, fired.getLongExtra("alarmTimer", 0));
        assertEquals(55_000L, fired.getLongExtra("scanningTimer", 0));
    }

    /** A beacon the scan ranges is listed and published for this device under beaconCrewTracking. */
    @Test
    public void rangedBeaconIsListedAndPublished() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "orgI9r", "emp-i9r");
        // The scan permissions, an enabled adapter and the GPS provider are all set up before the
        // view is built, so its construction sees them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BeaconUserListView view = new BeaconUserListView(activity);

        Beacon beacon = new Beacon.Builder().setId1("0x00112233445566778899").setId2("0xaabbccddeeff")
                .setRssi(-60).setBluetoothName("Door").build();
        // The ranging result is handed directly to the view's BeaconApiRangeNotifier among the
        // registered notifiers, with no real scan; other notifiers are skipped.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(activity).getRangingNotifiers()) {
            if (notifier instanceof BeaconApiRangeNotifier) {
                notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("unique-region-id", null, null, null));
            }
        }
        // idleFor advances the clock by 5 s, which also runs main-looper tasks delayed within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        RecyclerView list = view.findViewById(com.renrirel.knownuggetssdk.ResourceIds.beaconUserRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // The published event is found by its uID; beacons/0 stores the beacon's second id as "id"
        // and its RSSI as "r", read through Number because the database returns whole numbers as
        // Long.
        DataSnapshot published = null;
        for (DataSnapshot event : SignedIn.root(activity).child("beaconCrewTracking/events").get().getResult().getChildren()) {
            if (uid.equals(event.child("uID").getValue())) published = event;
        }
        assertNotNull(published);
        assertEquals("0xaabbccddeeff", published.child("beacons/0/id").getValue());
        assertEquals(-60L, ((Number) published.child("beacons/0/r").getValue()).longValue());
    }

    /** On a device without Bluetooth the list opens, and closing it still publishes the empty list. */
    @Test
    public void deviceWithoutBluetoothOpensAndClosesTheList() {
        // This marks Bluetooth as unsupported before the activity and the view are created.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "orgI9n", "emp-i9n");
        BeaconUserListView view = new BeaconUserListView(activity);
        // Destroying the view right after building it is what triggers the publish that is checked
        // below.
        view.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        boolean published = false;
        for (DataSnapshot event : SignedIn.root(activity).child("beaconCrewTracking/events").get().getResult().getChildren()) {
            // Using |= means a match on any event counts.
            published |= uid.equals(event.child("uID").getValue());
        }
        assertTrue(published);
    }
}
