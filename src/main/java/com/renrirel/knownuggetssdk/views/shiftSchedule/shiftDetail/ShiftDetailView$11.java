/*
 * Runs as a Firebase Realtime Database transaction handler that claims a shift node for the
 * signed-in user. It reads the node as a map, sets the owner and display name when the shift is
 * free, and on completion shows a toast or calls the view's accept callback.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail;

import com.google.firebase.database.DatabaseError;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;

/**
 * Accept transaction: it claims the shift only when it is open or unowned, and otherwise aborts
 * without changing the data.
 */
class ShiftDetailView$11 implements Transaction.Handler {
    /**
     * Both callbacks read the user id, context and listener through this field, and nothing here
     * assigns it, so it has to be set before the transaction runs.
     */
    ShiftDetailView detailView;


    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        HashMap map = (HashMap) mutableData.getValue();
        // A null value, as when the node is not yet cached locally, goes back unchanged so the
        // database reruns this handler with the server's value.
        if (map == null) return Transaction.success(mutableData);
        String forcedUserId = (String) map.get("userId");
        // A missing or empty owner counts as open; for example, userId "" becomes "open-shift" and
        // the claim goes ahead.
        if (forcedUserId == null || forcedUserId.isEmpty()) forcedUserId = "open-shift";
        if (forcedUserId.equalsIgnoreCase("open-shift")) {
            map.put("userId", ShiftDetailView.userIdOf(detailView));
            // The display name is the stored user's first and last name joined by one space.
            map.put("userName", DataUtils.getUser(detailView.getContext()).getFirstName(false) + " " +
                    DataUtils.getUser(detailView.getContext()).getLastName(false));
        } else {
            // Aborting leaves the node as it is, and onComplete then gets committed set to false.
            return Transaction.abort();
        }
        mutableData.setValue(map);
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot ds) {
        // committed is false both after the abort above and after a database error, and the same
        // toast covers both.
        if (!committed) {
            ShiftDetailView.showToast(detailView, detailView.getContext().getString(R.string.shift_has_been_assigned_to_someone_else));
        } else {
            ShiftDetailView.ShiftDetailViewListener listener = ShiftDetailView.listenerOf(detailView);
            if (listener != null) {
                listener.onOpenShiftAccept();
            }

        }
    }
}
