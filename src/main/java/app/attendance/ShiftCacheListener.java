/*
 * Second step of a shift clock-in: receives the cached attendance event for the shift and user,
 * together with the shift snapshot taken by ShiftRefListener. A null cached event lets it write
 * the prepared event map and post ClockInTimeoutTask five seconds out. A non-null cached event or
 * a failure reopens the gate and writes nothing.
 */
package app.attendance;

import android.widget.Toast;

import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftListHelper;

import java.util.Date;
import java.util.HashMap;

class ShiftCacheListener implements ShiftListHelper.AttendanceCacheListenr {

    final ShiftRefListener outer;
    final HashMap cacheMap;

    ShiftCacheListener(ShiftRefListener outer, HashMap cacheMap) {
        this.outer = outer;
        this.cacheMap = cacheMap;
    }

    @Override
    public void onResponse(AttendanceEvent cachedEvent) {
        boolean isOntime = false;
        if (cachedEvent == null) {

            if (outer.shiftItem.isFirstClockin()) {
                // Ten minutes are 600000 ms, so on time means before start + 10 min. Example: for
                // a 09:00 start, 09:08 is on time and 09:11 is late.
                if (((new Date().getTime()) - (10 * 60 * 1000)) < outer.shiftItem.getStartTime()) //10 min grace period
                {
                    isOntime = true;
                }
                // The toasts appear only for the first clock-in of a shift.
                AttendanceRecorder.showClockInToast(outer.context, true, isOntime, !isOntime, outer.eventKey);
                AttendanceRecorder.showClockInToast(outer.context, true, false, false, outer.eventKey);
            }

            outer.attendanceEventRef.setValue(outer.attendanceData).addOnSuccessListener(new ClockInWriteListener(this));

            outer.handler.postDelayed(new ClockInTimeoutTask(this, cachedEvent), 5000);

        } else {
            AttendanceRecorder.setClockInAllowed(true);
            Toast.makeText(outer.context, outer.context.getString(ResourceIds3.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDbFailure() {
        AttendanceRecorder.setClockInAllowed(true);
    }

    @Override
    public void onFailure() {
        AttendanceRecorder.setClockInAllowed(true);
    }
}
