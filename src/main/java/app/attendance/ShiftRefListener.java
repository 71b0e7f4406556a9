/*
 * First step after recordShiftClockIn: waits on the shift node for this day and shift. On the
 * first snapshot with a value, it detaches itself and asks ShiftListHelper for the cached
 * attendance event, handing the snapshot to a new ShiftCacheListener as the cache map. It carries
 * all of the call's state, which ShiftCacheListener and the tasks it creates read through their
 * outer reference. Cancellation reopens the clock-in gate.
 */
package app.attendance;

import bolts.TaskCompletionSource;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftListHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.HashMap;


class ShiftRefListener implements ValueEventListener {

    final Context context;
    final ShiftListItem shiftItem;
    final User user;
    final String eventKey;
    final DatabaseReference attendanceEventRef;
    final HashMap attendanceData;
    final boolean[] handled;
    final TaskCompletionSource taskSource;
    final boolean notifyListener;
    final Handler handler;
    final Object createdAtValue;
    final HashMap attendanceExtras;
    final Boolean isOffline;
    /**
     * Kept so onDataChange can detach this listener from the same reference it was attached to.
     */
    final DatabaseReference shiftRef;
    ShiftRefListener(DatabaseReference shiftRef, Context context, ShiftListItem shiftMadeUpon, User user,
                            String eventKey, DatabaseReference attendanceEventRef,
                            HashMap attendanceData, boolean[] handledFromTimeOut,
                            TaskCompletionSource taskSource, boolean notifyListener,
                            Handler handler, Object createdAtValue, HashMap extras, Boolean isOffline) {
        this.shiftRef = shiftRef;
        this.context = context;
        this.shiftItem = shiftMadeUpon;
        this.user = user;
        this.eventKey = eventKey;
        this.attendanceEventRef = attendanceEventRef;
        this.attendanceData = attendanceData;
        this.handled = handledFromTimeOut;
        this.taskSource = taskSource;
        this.notifyListener = notifyListener;
        this.handler = handler;
        this.createdAtValue = createdAtValue;
        this.attendanceExtras = extras;
        this.isOffline = isOffline;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // A snapshot without a value leaves the listener attached and waiting; nothing moves on
        // until the shift node has data.
        if (snapshot.getValue() != null) {
            LogInstrumentation.d("shiftRefCallback", snapshot.getValue() + "");
            // Removed before the lookup, so later changes to the shift node, including the
            // clock-in written to it, do not start the flow again.
            shiftRef.removeEventListener(this);
            // Read later for attInRefKey; a value that is not a map would make this cast throw.
            HashMap cacheMap = (HashMap) snapshot.getValue();
            ShiftListHelper.setListenerForCacheEvent(context, shiftItem.getKey(), user.getKey(), new ShiftCacheListener(this, cacheMap));
        }
    }

    @Override
    public void onCancelled(com.google.firebase.database.DatabaseError error) {
        // The gate reopens, but no write was made and the task is not resolved here.
        AttendanceRecorder.setClockInAllowed(true);
    }
}
