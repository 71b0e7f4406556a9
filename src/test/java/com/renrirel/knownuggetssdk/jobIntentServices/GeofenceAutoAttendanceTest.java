/*
 * Checks automatic attendance from geofence transitions and the alarm-driven restart of the
 * geofence service. transition builds the extras of a transition intent, and signIn creates a
 * signed-in user with a cached profile. deliver passes an intent through GeofenceReceiver and then
 * straight into GeofenceTransitionsIntentService.onHandleWork, and events reads back the
 * attendance records written for the user. A fence request id carries the project name and
 * coordinates joined by "#@#". The tests show that the project name is written on each event and
 * that an exit checks out only of the project that was checked into. Each test uses its own
 * organization so their records do not mix.
 */
package com.renrirel.knownuggetssdk.jobIntentServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.geofencingApi.GeofenceAlarmReceiver;
import com.renrirel.knownuggetssdk.geofencingApi.GeofenceForegroundService;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import receiver.GeofenceReceiver;

/** Geofence transitions of a project's fence check the user in and out automatically. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceAutoAttendanceTest {

    /** The intent Play services sends to the geofence PendingIntent: transition, fences, location. */
    private static Intent transition(int transition, String requestId, double lat, double lng) {
        // The fence has a 100 metre radius and never expires; the transition value given is both
        // the fence's transition type and the intent's transition.
        Geofence fence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(lat, lng, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
        // The geofence list extra holds each fence as marshalled parcel bytes, so the fence is
        // written to a parcel and its bytes are kept. The parcel is recycled only after marshall
        // has copied them out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The triggering location is the given point: the fence centre on enter, and some other
        // point in the exit tests.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    /** A signed-in field user whose profile the SDK has cached, as after login; returns the uid. */
    private static String signIn(Context context, String org, String identifier) {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, org, identifier);
        // The organization is written onto the user record. Helper.currentUser is then cleared so
        // resolve starts without a user left from an earlier test, and idling lets that load
        // finish.
        SignedIn.root(context).child("clientOrganizations/" + org + "/users/" + uid + "/organization").setValue(org);
        Helper.currentUser = null;
        Helper.resolve(context, uid);
        shadowOf(Looper.getMainLooper()).idle();
        return uid;
    }

    /** The receiver queues the transition for the transition service, which then handles it. */
    private static void deliver(Context context, Intent intent) {
        new GeofenceReceiver().onReceive(context, intent);
        // The service is built and its onHandleWork is called directly with the same intent, so
        // handling does not wait on job scheduling; idling then runs the main-thread callbacks.
        Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get().onHandleWork(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<DataSnapshot> events(Context context, String path) {
        List<DataSnapshot> events = new ArrayList<>();
        // Reads the children through getResult. Callers do not rely on the order of the events.
        for (DataSnapshot event : SignedIn.root(context).child(path).get().getResult().getChildren()) {
            events.add(event);
        }
        return events;
    }

    @Test
    public void enteringThenLeavingTheFenceChecksInThenOut() {
        Context host = RuntimeEnvironment.getApplication();
        String uid = signIn(host, "orgI8", "emp-i8");
        String path = "clientOrganizations/orgI8/attendanceEvents/" + uid;

        // Entering at the fence centre must write one checkIn event for SiteA with autoAttendance
        // true.
        deliver(host, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "SiteA#@#12.5#@#77.25", 12.5, 77.25));
        List<DataSnapshot> events = events(host, path);
        assertEquals(1, events.size());
        assertEquals("checkIn", events.get(0).child("event").getValue());
        assertEquals("SiteA", events.get(0).child("project").getValue());
        assertEquals(true, events.get(0).child("autoAttendance").getValue());

        // The exit comes from a point off the centre. There are now two events, and the checkOut
        // one is picked by its event value, not by its position.
        deliver(host, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "SiteA#@#12.5#@#77.25", 12.6, 77.3));
        events = events(host, path);
        assertEquals(2, events.size());
        DataSnapshot checkOut = events.get(0).child("event").getValue().equals("checkOut") ? events.get(0) : events.get(1);
        String checkInKey = checkOut == events.get(0) ? events.get(1).getKey() : events.get(0).getKey();
        assertEquals("SiteA", checkOut.child("project").getValue());
        // The checkOut must point back to the checkIn's key through clockInReferenceKey.
        assertEquals(checkInKey, checkOut.child("clockInReferenceKey").getValue());
    }

    @Test
    public void leavingAnotherProjectsFenceDoesNotCheckOut() {
        Context host = RuntimeEnvironment.getApplication();
        String uid = signIn(host, "orgI8b", "emp-i8b");

        deliver(host, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "SiteA#@#12.5#@#77.25", 12.5, 77.25));
        // An exit from SiteB while checked into SiteA must write nothing, leaving only the first
        // checkIn.
        deliver(host, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "SiteB#@#13.0#@#77.0", 13.0, 77.0));

        List<DataSnapshot> events = events(host, "clientOrganizations/orgI8b/attendanceEvents/" + uid);
        assertEquals(1, events.size());
        assertEquals("checkIn", events.get(0).child("event").getValue());
    }

    @Test
    public void alarmRestartsTheServiceWhichReRegistersSchedulesTheNextAlarmAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        String uid = signIn(app, "orgI8c", "emp-i8c");
        KnowNuggetsSDK.getInstance().setLauncherClass(RecyclerViewFeedTest.Host.class);
        // The user is assigned SiteA, and SiteA gets a name and one coordinate with a 100 metre
        // radius, so the service has a project with coordinates to read back.
        SignedIn.root(app).child("clientOrganizations/orgI8c/users/" + uid + "/assignedProjects/SiteA").setValue(true);
        HashMap<String, Object> corner = new HashMap<>();
        corner.put("latitude", 12.5);
        corner.put("longitude", 77.25);
        corner.put("radius", 100);
        HashMap<String, Object> site = new HashMap<>();
        site.put("name", "SiteA");
        site.put("coordinates", new ArrayList<>(List.of(corner)));
        SignedIn.root(app).child("clientOrganizations/orgI8c/projects/SiteA").setValue(site);

        // The alarm receiver must start GeofenceForegroundService. That intent is taken from the
        // application's started-service queue and used to build the service.
        new GeofenceAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceForegroundService.class.getName(), started.getComponent().getClassName());

        // before is taken just before the service starts, so the next alarm can be checked to be
        // 120000 ms (two minutes) later, within 5 seconds.
        long before = System.currentTimeMillis();
        GeofenceForegroundService service = Robolectric.buildService(GeofenceForegroundService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service must schedule its next alarm with a PendingIntent aimed at
        // GeofenceAlarmReceiver, which closes the restart loop.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(GeofenceAlarmReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(before + 120000, next.getTriggerAtMs(), 5000);
        // The assigned project is read back with its coordinates for its geofences (on the JVM the
        // registration itself then stops at the Play services check).
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeofencingApiHelper")) {
            logged.add(item.msg);
        }
        assertTrue(logged.toString(), logged.contains("Projects with coordinates retrieved"));

        // Advancing the looper clock by 61 seconds runs the service's delayed work, after which it
        // must have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(61000));
        assertEquals(true, shadowOf(service).isStoppedBySelf());
    }
}
