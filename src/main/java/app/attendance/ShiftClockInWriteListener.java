/*
 * Handles the confirmed write of a shift clock-out. Unless the timeout has already run, it cancels
 * the timer and reopens the gate. It marks the shift checked out with the event's createdAt value
 * and removes the cache entry keyed by the looked-up event. It then resolves the task with the
 * event key and sends the selfie request, with the image unless facialOverride is true.
 */
package app.attendance;

import com.google.android.gms.tasks.OnSuccessListener;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class ShiftClockInWriteListener implements OnSuccessListener<Void> {

    final ShiftEventCacheListener outer;
    final AttendanceEvent cachedEvent;

    ShiftClockInWriteListener(ShiftEventCacheListener outer, AttendanceEvent cachedEvent) {
        this.outer = outer;
        this.cachedEvent = cachedEvent;
    }

    @Override
    public void onSuccess(Void aVoid) {
        if (!outer.handled[0]) {

            // Clears every pending callback on the per-call handler, which cancels
            // ShiftClockInTimeoutTask.
            outer.handler.removeCallbacksAndMessages(null);
            AttendanceRecorder.setClockInAllowed(true);
            if (outer.shiftItem != null && outer.shiftItem.getShiftDay() != null && outer.shiftItem.getKey() != null && outer.eventKey != null) {
                LogInstrumentation.d("shiftcachecheck", "883");
                // The cache key comes from the looked-up event, while the timeout uses the
                // caller's pending event; the two share a shiftId.
                AttendanceRecorder.updateShiftDetailSimple(outer.context, outer.shiftItem.getShiftDay(), outer.shiftItem.getKey(), outer.createdAtValue, outer.eventKey, false, outer.attendanceExtras, outer.user.getKey(), cachedEvent.getKey());
                outer.taskSource.setResult(outer.eventKey);

                if (outer.notifyListener && AttendanceRecorder.shiftClockInListener != null) {

                    boolean withImage = true;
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
            }
        }
    }
}
