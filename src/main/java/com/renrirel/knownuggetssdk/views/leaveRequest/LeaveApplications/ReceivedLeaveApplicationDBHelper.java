/*
 * Listens to the leave-request lookups of the signed-in user's organisation in Firebase Realtime
 * Database and turns each child into Requests objects for a registered listener. Each child of the
 * lookup node is keyed by a submitter's user id and holds a name plus a map of requests keyed by
 * request id. Callers should call setListener before listenForRequests, since requests parsed
 * while no listener is set are dropped. removeLeaveRequestDbListener clears both the listener and
 * the database subscription.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.LeaveApplications;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.MapValueHelper;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

import java.util.HashMap;

public class ReceivedLeaveApplicationDBHelper extends MapValueHelper {
    ReceivedLeaveApplicationDBListener listener;
    private DatabaseReference requestsRef;
    private ChildEventListener requestsListener;

    /**
     * Emits one Requests per entry under the requests map, all sharing the submitter's name and
     * userId; isNew chooses between the added and modified callbacks.
     */
    private void parseRequests(HashMap map, String userId, boolean isNew) {
        String name = getStringFromMap(map, "name");
        HashMap<String, Object> hashMap = getHashMapfromMap(map, "requests");
        if (hashMap != null && hashMap.keySet()!= null) {
            for (String key: hashMap.keySet()) {
                HashMap<String, Object> requestMap = getHashMapfromMap(hashMap, key);
                String status = getStringFromMap(requestMap, "status");
                // Requests without a half-day type are treated as full-day.
                String halfDayLeaveType = getStringFromMap(requestMap, "halfDayLeaveType", "full");
                long updatedAt = getLongFromMap(requestMap, "updatedAt");
                Requests requests = new Requests();
                requests.setUserId(userId);
                requests.setName(name);
                requests.setStatus(status);
                // The map key is the request id, which the view later uses to match modified
                // requests.
                requests.setRequestId(key);
                requests.setUpdatedAt(updatedAt);
                requests.setHalfDayLeaveType(halfDayLeaveType);
                requests.setStartTime(getLongFromMap(requestMap, "startDate"));
                requests.setEndTime(getLongFromMap(requestMap, "endDate"));
                // Once removeLeaveRequestDbListener has cleared the listener, parsed requests are
                // dropped.
                if (listener != null) {
                    if (isNew) {
                        listener.onLeaveRequestSuccess(requests);
                    } else {
                        listener.onLeaveRequestModified(requests);
                    }
                }
            }
        }
    }

    void listenForRequests(Context context) {
        String orgName = DataUtils.getOrganization(context);
        User user = DataUtils.getUser(context);

        // Detaches the earlier subscription so that calling this twice does not deliver each child
        // twice.
        if (requestsRef != null && requestsListener != null) {
            requestsRef.removeEventListener(requestsListener);
        }
        // The path is the organisation name, then leaveRequests/lookups, then the current user's
        // key.
        requestsRef = Helper.clientOrgRef(context).child(orgName).child("leaveRequests").child("lookups").child(user.getKey());
        requestsRef.addChildEventListener(requestsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Children whose value is not a map are skipped; the snapshot key becomes the
                // userId of every request inside.
                if (snapshot.getValue() != null && snapshot.getValue() instanceof HashMap) {
                    HashMap map = (HashMap) snapshot.getValue();
                    parseRequests(map, snapshot.getKey(), true);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                if (snapshot.getValue() != null && snapshot.getValue() instanceof HashMap) {
                    HashMap map = (HashMap) snapshot.getValue();
                    // A change to a submitter node re-emits all of that submitter's requests as
                    // modified, not only the one that changed.
                    parseRequests(map, snapshot.getKey(), false);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    void setListener(ReceivedLeaveApplicationDBListener listener) {
        this.listener = listener;
    }

    /**
     * Once both references are cleared, calling this again does nothing more.
     */
    public void removeLeaveRequestDbListener() {
        if (listener != null) {
            listener = null;
        }
        if (requestsRef != null && requestsListener != null) {
            requestsRef.removeEventListener(requestsListener);
            requestsListener = null;
        }
    }
}
