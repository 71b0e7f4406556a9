package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail;

import com.google.firebase.database.DatabaseError;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.renrirel.knownuggetssdk.R;

import java.util.HashMap;

/**
 * Drop transaction: the shift is reopened only when the current user holds it. The listener call
 * and the reason write run once the drop has committed.
 */
class ShiftDetailView$10 implements Transaction.Handler {
    ShiftDetailView detailView;
    String dropReason;
    DatabaseReference databaseRef;
    // Whether the latest run of doTransaction dropped the shift.
    boolean dropped;

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        dropped = false;
        // A null value, such as before the node is cached, is returned as is, so the transaction
        // runs again with the server's value.
        HashMap map = (HashMap) mutableData.getValue();
        if (map == null) return Transaction.success(mutableData);
        String forcedUserId = (String) map.get("userId");
        if (forcedUserId != null && forcedUserId.equalsIgnoreCase(ShiftDetailView.userIdOf(detailView))) {
            map.put("userId", "open-shift");
            map.put("userName", null);
            map.put("raiseNotification", true);
            dropped = true;
        }
        mutableData.setValue(map);
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot ds) {
        if (!committed) {
            ShiftDetailView.showToast(detailView, detailView.getContext().getString(R.string.could_not_drop));
        } else if (dropped) {
            ShiftDetailView.ShiftDetailViewListener listener = ShiftDetailView.listenerOf(detailView);
            if (listener != null) {
                listener.onMyShiftDrop();
                HashMap<String, Object> reasonMap = new HashMap<>();
                reasonMap.put("userId", ShiftDetailView.userIdOf(detailView));
                reasonMap.put("reason", dropReason);
                databaseRef.child("dropReasons").push().setValue(reasonMap);


            }
        }
    }
}
