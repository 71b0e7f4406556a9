package com.renrirel.knownuggetssdk.views.beaconUserList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.view.BeaconUserListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;

/** I9: the beacon user list reads the user's nearBy timers and schedules the scan alarm with them. */
@RunWith(RobolectricTestRunner.class)
public class BeaconUserListViewTest {

    private static Activity host(HashMap<String, Object> nearBy) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        HashMap<String, Object> user = new HashMap<>();
        user.put("firstName", "Ann");
        if (nearBy != null) user.put("nearBy", nearBy);
        Helper.clientOrgRef(activity).child("org1").child("users").child(Helper.getUserUid(activity)).setValue(user);
        new BeaconUserListView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        return next;
    }

    @Test
    public void configuredTimersScheduleTheScanAlarm() {
        HashMap<String, Object> nearBy = new HashMap<>();
        nearBy.put("alarmTimerSec", 120L);
        nearBy.put("scanningTimerSec", 100L);
        long before = System.currentTimeMillis();
        Activity activity = host(nearBy);

        ShadowAlarmManager.ScheduledAlarm next = alarm(activity);
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(BeaconAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(100_000L, fired.getLongExtra("scanningTimer", 0));
        assertTrue(next.getTriggerAtMs() >= before + 120_000L);
    }

    @Test
    public void userWithoutNearByFallsBackToOneMinuteAlarm() {
        Activity activity = host(null);

        Intent fired = shadowOf(alarm(activity).operation).getSavedIntent();
        assertEquals(60_000L, fired.getLongExtra("alarmTimer", 0));
        assertEquals(55_000L, fired.getLongExtra("scanningTimer", 0));
    }
}
