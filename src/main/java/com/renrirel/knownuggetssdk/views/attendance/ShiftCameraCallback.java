/*
 * Callback for shift clock-in and clock-out, each delivered with its own image event type.
 */
package com.renrirel.knownuggetssdk.views.attendance;

import com.renrirel.knownuggetssdk.bus.events.EndShiftImageEvent;
import com.renrirel.knownuggetssdk.bus.events.StartShiftImageEvent;

public interface ShiftCameraCallback {
    void onShiftClockIn(StartShiftImageEvent imageEvent);
    void onShiftClockOut(EndShiftImageEvent imageEvent);
}
