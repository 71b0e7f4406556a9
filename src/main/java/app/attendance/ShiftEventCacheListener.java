/*
 * Holds every value of one recordShiftClockOut call and receives the cache lookup for the shift
 * and user. A matching cached event, whose shiftId equals that of the caller's pending event,
 * triggers the toasts, the event write and a five-second ShiftClockInTimeoutTask.
 * ShiftClockInWriteListener and that task then finish the clock-out. A mismatch, a missing event
 * or a lookup failure reopens the clock-in gate, shows the no_internet string and writes nothing.
 */
package app.attendance;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftListHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Date;
import java.util.HashMap;

import bolts.TaskCompletionSource;

class ShiftEventCacheListener implements ShiftListHelper.AttendanceCacheListenr {
    /**
     * The event supplied by the caller. The looked-up event's shiftId must equal its shiftId, and
     * the timeout removes the cache entry under its key.
     */
    final AttendanceEvent pendingEvent;
    final ShiftListItem shiftItem;
    final Context context;
    final String eventKey;
    final DatabaseReference attendanceEventRef;
    final HashMap attendanceData;
    /**
     * Shared with the write listener and the timeout task. The timeout sets it so that a late
     * confirmation is ignored.
     */
    final boolean[] handled;
    final Handler handler;
    /**
     * The server placeholder or device milliseconds chosen in recordShiftClockOut, reused as the
     * shift's clockout stamp when the write is confirmed.
     */
    final Object createdAtValue;
    final HashMap attendanceExtras;
    final User user;
    final TaskCompletionSource taskSource;
    /**
     * clockInFlow from the caller; when it is false the static callback is never told.
     */
    final boolean notifyListener;
    /**
     * The shiftListItem argument, a separate parameter from shiftItem, returned in the selfie
     * request; shiftItem names the shift node that is updated.
     */
    final ShiftListItem clockOutItem;
    final byte[] image;
    final Boolean isOffline;

    ShiftEventCacheListener(AttendanceEvent cachedEvent, ShiftListItem shiftMadeUpon, Context context,
                            String eventKey, DatabaseReference attendanceEventRef,
                            HashMap attendanceData, boolean[] handledFromTimeOut,
                            Handler handler, Object createdAtValue, HashMap extras,
                            User user, TaskCompletionSource taskSource, boolean notifyListener,
                            ShiftListItem shiftToClockOut, byte[] image, Boolean isOffline) {
        this.pendingEvent = cachedEvent;
        this.shiftItem = shiftMadeUpon;
        this.context = context;
        this.eventKey = eventKey;
        this.attendanceEventRef = attendanceEventRef;
        this.attendanceData = attendanceData;
        this.handled = handledFromTimeOut;
        this.handler = handler;
        this.createdAtValue = createdAtValue;
        this.attendanceExtras = extras;
        this.user = user;
        this.taskSource = taskSource;
        this.notifyListener = notifyListener;
        this.clockOutItem = shiftToClockOut;
        this.image = image;
        this.isOffline = isOffline;
    }

    @Override
    public void onResponse(AttendanceEvent cachedEvent) {
        boolean isOntime = false;

        if (cachedEvent != null && cachedEvent.getShiftId() != null && !cachedEvent.getShiftId().isEmpty() && pendingEvent != null && cachedEvent.getShiftId().equals(pendingEvent.getShiftId())) {
            // Clock-out counts as on time up to ten minutes after the end time, inclusive.
            // Example: for a 17:00 end, exactly 17:10 is on time and 17:11 is late.
            if (((new Date().getTime()) - (10 * 60 * 1000)) <= shiftItem.getEndTime()) //10 min grace period
            {
                isOntime = true;
            }
            AttendanceRecorder.showClockInToast(context, false, isOntime, !isOntime, eventKey);
            AttendanceRecorder.showClockInToast(context, false, false, false, eventKey);

            // The write and the timer are both started here; whichever finishes first settles the
            // task through the shared flag.
            attendanceEventRef.setValue(attendanceData).addOnSuccessListener(new ShiftClockInWriteListener(this, cachedEvent));

            handler.postDelayed(new ShiftClockInTimeoutTask(this, cachedEvent), 5000);
        } else {
            // No write happens on this path, so the event key stays unused and the task is left
            // unresolved by this listener.
            AttendanceRecorder.setClockInAllowed(true);
            LogInstrumentation.d("shiftcachecheck", "890");
            Toast.makeText(context, context.getString(ResourceIds3.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDbFailure() {
        AttendanceRecorder.setClockInAllowed(true);
        LogInstrumentation.d("shiftcachecheck", "930");
        Toast.makeText(context, context.getString(ResourceIds3.no_internet), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure() {
        AttendanceRecorder.setClockInAllowed(true);
        LogInstrumentation.d("shiftcachecheck", "924");
        Toast.makeText(context, context.getString(ResourceIds3.no_internet), Toast.LENGTH_SHORT).show();
    }
}
