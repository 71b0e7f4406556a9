/*
 * Handles the confirmed write of a shift clock-in. Unless the timeout has already run, it resolves
 * the task with the event key, notifies the static callback when asked to, cancels the timer and
 * reopens the gate. It then records the clock-in on the shift node with the event's createdAt
 * value and the shift snapshot, which also saves the attendance cache.
 */
package app.attendance;

import com.google.android.gms.tasks.OnSuccessListener;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class ClockInWriteListener implements OnSuccessListener<Void> {

    final ShiftCacheListener outer;

    ClockInWriteListener(ShiftCacheListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Void aVoid) {

        if (!outer.outer.handled[0]) {
            if (!outer.outer.taskSource.getTask().isCompleted()) {
                outer.outer.taskSource.setResult(outer.outer.eventKey);

                if (outer.outer.notifyListener && AttendanceRecorder.shiftClockInListener != null) {
                    AttendanceRecorder.shiftClockInListener.onShiftClockedIn(outer.outer.shiftItem);
                }
            }

            // Clears every pending callback on the per-call handler, which cancels
            // ClockInTimeoutTask.
            outer.outer.handler.removeCallbacksAndMessages(null);
            AttendanceRecorder.setClockInAllowed(true);

            if (outer.outer.shiftItem != null && outer.outer.shiftItem.getShiftDay() != null && outer.outer.shiftItem.getKey() != null && outer.outer.eventKey != null) {
                LogInstrumentation.d("shiftcachecheck", "227");
                AttendanceRecorder.updateShiftDetail(outer.outer.context, outer.outer.shiftItem.getShiftDay(), outer.outer.shiftItem.getKey(), outer.outer.createdAtValue, outer.outer.eventKey, true, outer.outer.attendanceEventRef, outer.outer.attendanceData, outer.outer.attendanceExtras, outer.outer.user.getKey(), outer.cacheMap, null);
            }
        }
    }
}
