package com.renrirel.knownuggetssdk.views.shiftSchedule.createShift;

import java.util.HashMap;

/**
 * The create / edit shift screen's callback types: CreateShiftViewListener is told when a shift
 * was edited or saved and gets the shift RPC's response payload; CreateShiftDataListener receives
 * a shift's stored data (clock-in time, attendance reference) before an edit.
 */
public class CreateShiftView {

    public interface CreateShiftViewListener {
        void onEdited();

        void onSaved();

        void onRPCresponse(HashMap<String, Object> payload, boolean success);
    }

    public interface CreateShiftDataListener {
        void onShiftData(HashMap<String, Object> data);
    }
}
