/*
 * Five-second timeout for a shift clock-out write, posted by ShiftEventCacheListener and reading
 * the call's state from it. It always marks the shared flag and reopens the gate. When offline, it
 * keeps the event with fresh device times, marks the shift as checked out, removes the pending
 * event's cache entry, resolves with the key and sends the selfie request. When online, it deletes
 * the event and resolves with an empty string.
 */
package app.attendance;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Date;
import java.util.HashMap;

class ShiftClockInTimeoutTask implements Runnable {

    final ShiftEventCacheListener outer;
    final AttendanceEvent cachedEvent;

    ShiftClockInTimeoutTask(ShiftEventCacheListener outer, AttendanceEvent cachedEvent) {
        this.outer = outer;
        this.cachedEvent = cachedEvent;
    }

    @Override
    public void run() {
        // The clock-out write was not confirmed in time


        outer.handled[0] = true;

        AttendanceRecorder.setClockInAllowed(true);

        // Posted only from the matching branch, with the same cached event, so this check repeats
        // one that has already passed.
        if (cachedEvent != null && cachedEvent.getShiftId() != null && !cachedEvent.getShiftId().isEmpty() && outer.pendingEvent != null && cachedEvent.getShiftId().equals(outer.pendingEvent.getShiftId())) {
            if (outer.isOffline) {
                HashMap cachedData = new HashMap();
                Long createdAt = new Date().getTime();
                cachedData.put("createdAt", createdAt);
                cachedData.put("deviceTime", createdAt);
                cachedData.put("isOffline", true);

                outer.attendanceEventRef.updateChildren(cachedData);
                LogInstrumentation.d("shiftcachecheck", "908");
                // The cache entry removed is keyed by the caller's pending event, and the fresh
                // device time becomes the clockout stamp.
                AttendanceRecorder.updateShiftDetailSimple(outer.context, outer.shiftItem.getShiftDay(), outer.shiftItem.getKey(), createdAt, outer.eventKey, false, outer.attendanceExtras, outer.user.getKey(), outer.pendingEvent.getKey());

                outer.taskSource.setResult(outer.eventKey);

                // As on the success path, shiftClockInListener is checked for null here.
                if (outer.notifyListener && AttendanceRecorder.shiftClockInListener != null) {

                    boolean withImage = true;

                    // A Boolean facialOverride of true sends null instead of the image, while any
                    // other value or no value sends the image. Example: true gives
                    // onShiftClockInSelfieRequest(clockOutItem, null).
                    if (outer.attendanceExtras != null && outer.attendanceExtras.containsKey("facialOverride") && outer.attendanceExtras.get("facialOverride") instanceof Boolean) {
                        Boolean facialOverride = (Boolean) outer.attendanceExtras.get("facialOverride");

                        withImage = !facialOverride;
                    }

                    if (withImage) {
                        AttendanceRecorder.shiftClockInListener.onShiftClockInSelfieRequest(outer.clockOutItem, outer.image);
                    } else {
                        AttendanceRecorder.shiftClockInListener.onShiftClockInSelfieRequest(outer.clockOutItem, null);
                    }
                }
            } else {
                LogInstrumentation.d("shiftcachecheck", "913");
                outer.attendanceEventRef.removeValue();
                outer.taskSource.setResult("");
            }
        }
    }
}
