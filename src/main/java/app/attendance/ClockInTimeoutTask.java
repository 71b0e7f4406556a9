/*
 * Five-second timeout for a shift clock-in write, posted by ShiftCacheListener; it reads the
 * call's state through that listener's ShiftRefListener. It marks the shared flag so a late
 * confirmation is ignored, and it reopens the clock-in gate. When offline, it keeps the event with
 * fresh device times, records the clock-in on the shift node and resolves with the key; when
 * online, it deletes the event, resolves with null and reports failure.
 */
package app.attendance;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Date;
import java.util.HashMap;

class ClockInTimeoutTask implements Runnable {

    final ShiftCacheListener outer;
    final AttendanceEvent cachedEvent;

    ClockInTimeoutTask(ShiftCacheListener outer, AttendanceEvent cachedEvent) {
        this.outer = outer;
        this.cachedEvent = cachedEvent;
    }

    @Override
    public void run() {
        // It is posted only from the branch where the cached event is null, so this check passes
        // whenever it runs.
        if (cachedEvent == null) {
            outer.outer.handled[0] = true;
            AttendanceRecorder.setClockInAllowed(true);

            if (outer.outer.isOffline) {
                HashMap cachedData = new HashMap();
                Long createdAt = new Date().getTime();
                cachedData.put("createdAt", createdAt);
                cachedData.put("deviceTime", createdAt);
                cachedData.put("isOffline", true);

                outer.outer.attendanceEventRef.updateChildren(cachedData);

                if (outer.outer.shiftItem != null && outer.outer.shiftItem.getShiftDay() != null && outer.outer.shiftItem.getKey() != null && outer.outer.eventKey != null) {
                    LogInstrumentation.d("shiftcachecheck", "250");
                    // The device time becomes the clockin stamp, and the shift snapshot held by
                    // ShiftCacheListener decides whether attInRefKey is set.
                    AttendanceRecorder.updateShiftDetail(outer.outer.context, outer.outer.shiftItem.getShiftDay(), outer.outer.shiftItem.getKey(), createdAt, outer.outer.eventKey, true, outer.outer.attendanceEventRef, outer.outer.attendanceData, outer.outer.attendanceExtras, outer.outer.user.getKey(), outer.cacheMap, null);

                    outer.outer.taskSource.setResult(outer.outer.eventKey);
                    if (outer.outer.notifyListener && AttendanceRecorder.shiftClockInListener != null) {
                        AttendanceRecorder.shiftClockInListener.onShiftClockedIn(outer.outer.shiftItem);
                    }
                }
            } else {
                outer.outer.attendanceEventRef.removeValue();
                outer.outer.taskSource.setResult(null);
                if (outer.outer.notifyListener && AttendanceRecorder.shiftClockInListener != null) {
                    AttendanceRecorder.shiftClockInListener.onShiftClockedInFailed();
                }
            }
        }
    }
}
