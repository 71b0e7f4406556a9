/*
 * Builds the payload of a shift edit or delete. request() then writes it under a fresh push key
 * and waits for the response node with the same key. deleteShift and editShift fill only their own
 * fields. request adds the organization, user id, mobile flag and server timestamp that every call
 * shares, then sends the request and listens. The caller's listener is called the first time the
 * response node holds a map.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.createShift;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;

/**
 * Shift requests of the create / edit shift screens, sent as RPC requests like the other shift
 * requests (RPC/&lt;name&gt;/request/&lt;pushKey&gt;, answered under RPC/&lt;name&gt;/response/&lt;pushKey&gt;).
 */
public class CreateShiftHelper {

    /**
     * Asks the server to delete the shift shiftId of day shiftDay. The listener's onRPCresponse
     * gets the first answer map and its "success" flag (false when the flag is missing); the
     * answer's "result" may carry the server's "errors".
     */
    public static void deleteShift(Context context, String shiftDay, String shiftId, final CreateShiftView.CreateShiftViewListener listener) {
        HashMap<String, Object> value = new HashMap<>();
        value.put("shiftDay", shiftDay);
        value.put("shiftId", shiftId);
        request(context, "deleteShift", value, listener);
    }

    /**
     * Asks the server to move the shift shiftId of day shiftDay to startTime..endTime (ms); leave,
     * for a leave entry, carries its leaveType and halfDayLeaveType. Answered as deleteShift is.
     */
    public static void editShift(Context context, String shiftDay, String shiftId, long startTime, long endTime,
                                 HashMap<String, Object> leave, boolean overrideConflict, final CreateShiftView.CreateShiftViewListener listener) {
        HashMap<String, Object> value = new HashMap<>();
        value.put("shiftDay", shiftDay);
        value.put("shiftId", shiftId);
        value.put("startTime", startTime);
        value.put("endTime", endTime);
        value.put("overrideConflict", overrideConflict);
        // A null leave means a normal shift: neither isLeave nor leave is sent.
        if (leave != null) {
            value.put("isLeave", true);
            value.put("leave", leave);
        }
        request(context, "editShift", value, listener);
    }

    /**
     * Shared by both requests; value is modified in place, so it must be a fresh map for each
     * call.
     */
    private static void request(Context context, String name, HashMap<String, Object> value, final CreateShiftView.CreateShiftViewListener listener) {
        DatabaseReference rpc = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("RPC").child(name);
        // push() makes a unique key on the client, so the response path can be built before
        // anything is written.
        DatabaseReference request = rpc.child("request").push();
        // Looking up the answer under the request's own key pairs each response with this request.
        final DatabaseReference response = rpc.child("response").child(request.getKey());

        // These common fields overwrite any same-named keys the caller put in value.
        value.put("organization", DataUtils.getOrganization(context));
        value.put("userId", Helper.getUserUid(context));
        value.put("isMobile", true);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time when
        // it stores the write.
        value.put("createdAt", ServerValue.TIMESTAMP);
        request.setValue(value);

        // A value listener also reports the current value when it is attached, so an answer
        // already stored by now is still seen.
        response.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Until the server answers, the node is empty and gives null, which is ignored.
                // The listener stays attached until a map arrives and is then removed, so later
                // changes are not reported.
                if (snapshot.getValue() instanceof HashMap) {
                    response.removeEventListener(this);
                    HashMap<String, Object> payload = (HashMap<String, Object>) snapshot.getValue();
                    if (listener != null) {
                        // Boolean.TRUE.equals gives false for a missing, null or non-Boolean
                        // success value.
                        listener.onRPCresponse(payload, Boolean.TRUE.equals(payload.get("success")));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
