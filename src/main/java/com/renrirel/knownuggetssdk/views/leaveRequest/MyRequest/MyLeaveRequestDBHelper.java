/*
 * Subscribes to the current user's submitted leave-request responses in the organization's
 * realtime database and turns each added or changed entry into a Requests object for one
 * registered callback. listenToResponses detaches any earlier subscription, then queries the
 * user's responses node filtered to isSubmitted == true. Each child event passes through
 * handleRequestChange into notifyRequest, which reads the response map with the inherited
 * MapValueHelper getters and calls onMyLeaveRequestSuccess for additions or
 * onMyLeaveRequestModified for changes. Call setListener before listenToResponses so that early
 * events reach the view; removeLeaveRequestDbListener drops both the callback and the query
 * subscription.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.MyRequest;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.MapValueHelper;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

import java.util.HashMap;

public class MyLeaveRequestDBHelper extends MapValueHelper {

    /**
     * May be null; notifyRequest still builds the request but hands it to no one.
     */
    MyLeaveRequestDBListener listener;

    private Query responsesQuery;
    private ChildEventListener responsesListener;

    /**
     * Detaches only when both halves are set, then nulls them, so a repeated call does nothing.
     */
    private void removeResponsesListener(){
        if(responsesQuery != null && responsesListener != null){
            responsesQuery.removeEventListener(responsesListener);
        }
        responsesQuery = null;
        responsesListener = null;
    }

    /**
     * The snapshot key s becomes the request id, while the user id and display name come from the
     * locally stored user, because every response under the query path belongs to that user.
     */
    private void notifyRequest(final Context context, HashMap responses,
                               String s, boolean add){

        User user = DataUtils.getUser(context);

        Requests request = new Requests();

        request.setUserId(user.getKey());
        request.setName(user.getFirstName (false)+ " "+user.getLastName (false));
        request.setStatus (getStringFromMap (responses, "status"));
        // "full" is passed as the fallback argument for a missing half-day type.
        request.setHalfDayLeaveType (getStringFromMap (responses, "halfDayLeaveType", "full"));
        request.setRequestId (s);
        request.setUpdatedAt (getLongFromMap (responses, "updatedAt"));
        request.setStartTime (getLongFromMap (responses, "startDate"));
        request.setEndTime (getLongFromMap (responses, "endDate"));

        // The submittedTo entry is a nested map holding the manager's uid and name.
        HashMap submittedToMap = getHashMapfromMap (responses, "submittedTo");
        String mangerId = getStringFromMap (submittedToMap, "uid");
        String name = getStringFromMap(submittedToMap,"name");

        String comment = getStringFromMap (responses, "comment");

        request.setSubmittedTo (name);
        request.setManagerId (mangerId);
        request.setComment (comment);

          // The add flag chooses the callback: true for a newly seen child, false for a changed
          // one.
          if(listener != null) {
            if (add) {
                listener.onMyLeaveRequestSuccess (request);
            } else {
                listener.onMyLeaveRequestModified (request);
            }
        }
    }

    void listenToResponses(final Context context){
        String orgKey = DataUtils.getOrganization(context) ;
        User user = DataUtils.getUser(context);
        // Removing first keeps a second call from leaving two subscriptions that would deliver
        // every event twice.
        removeResponsesListener();
        // The path is organization/leaveRequests/responses/<user key>, and the equalTo(true)
        // filter keeps entries that are not submitted out of the view.
        responsesQuery = Helper.clientOrgRef(context).child(orgKey).child("leaveRequests").child("responses")
                .child(user.getKey()).orderByChild("isSubmitted").equalTo(true);
        responsesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
              // Snapshots without a value are skipped, and the cast expects the value to be a map
              // of fields.
              if(dataSnapshot.getValue() != null){
                  HashMap responses = (HashMap) dataSnapshot.getValue();
                  // Firebase fires onChildAdded once for each matching child already present when
                  // the listener attaches, then for each new one.
                  handleRequestChange (MyLeaveRequestDBHelper.this, context, responses, dataSnapshot.getKey(), true);
              }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.getValue() != null){
                    HashMap responses = (HashMap) dataSnapshot.getValue();
                    handleRequestChange (MyLeaveRequestDBHelper.this, context, responses, dataSnapshot.getKey(), false);
                }
            }

            // Removals are not forwarded, so a request already shown stays in the view's list.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        responsesQuery.addChildEventListener(responsesListener);
    }

    /**
     * Static pass-through to notifyRequest on the given helper instance.
     */
    static void handleRequestChange(MyLeaveRequestDBHelper helper, Context context, HashMap responses, String s
     , boolean isadd){
        helper.notifyRequest(context, responses, s,isadd) ;
    }

    void setListener(MyLeaveRequestDBListener myLeaveRequestDBListener) {
        this.listener = myLeaveRequestDBListener;
    }

    /**
     * Clears the callback and detaches the database listener.
     */
    public void removeLeaveRequestDbListener(){
        if(listener !=null){
            listener = null;
        }
        removeResponsesListener();
    }
}
