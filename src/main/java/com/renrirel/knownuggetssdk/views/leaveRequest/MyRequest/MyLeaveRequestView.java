/*
 * Shows the signed-in user's own leave requests in a list and opens the leave-request web activity
 * to create a request or open an existing one. On construction it inflates its layout, registers
 * itself as the database helper's callback and starts a value listener on the organization's
 * leave-request form configuration, caching the result in userForm for new-request intents.
 * Incoming requests are merged into the requests list by request id, sorted newest first by
 * updatedAt and handed to a lazily created adapter. The form listener is removed on window detach
 * and added again on attach, with formListening tracking whether it is registered.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.MyRequest;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.activities.leaveRequest.LeaveRequestWebViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.leaveRequest.LeaveRequestAdapter;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyLeaveRequestView extends LinearLayout implements MyLeaveRequestDBListener, LeaveRequestAdapter.LeaveRequestAdapterListener {
    /**
     * Created with the view; init makes this view its callback.
     */
    private MyLeaveRequestDBHelper dbHelper = new MyLeaveRequestDBHelper();
    private RecyclerView recyclerView;
    private LeaveRequestAdapter adapter;
    private Query formRef;
    /**
     * Guards attach and detach so the form listener is neither added twice nor removed when it is
     * not registered.
     */
    private boolean formListening;
    /**
     * Null until the first form snapshot arrives; onAddNewRequestClicked passes whatever value is
     * current.
     */
    private UserForm userForm;
    /**
     * The same list object is sorted in place and given to the adapter on every update.
     */
    private ArrayList<Requests> requests = new ArrayList<>();

    TextView messageView;

    public MyLeaveRequestView(Context context) {
        super(context);
        init(context);
    }

    public MyLeaveRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public MyLeaveRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Views are looked up before listening starts so that callbacks can reach recyclerView, and
     * getForms sets formListening so the first onAttachedToWindow does not register the form
     * listener again.
     */
    private void init(Context context) {
        View rootView = LayoutInflater.from(getContext()).inflate(LayoutIds.myLeaveRequestView, this, true);
        recyclerView = rootView.findViewById(ResourceIds.leaveRequestList);

        messageView = rootView.findViewById(ResourceIds.messageText);

        startDbListening();
        getForms();
    }

    /*
     Will here start listening to db
     */
    private void startDbListening(){
        dbHelper.setListener(this);
        dbHelper.listenToResponses (getContext());

    }

    /**
     * Linear search that matches by request id alone and returns -1 when no entry has that id.
     */
    private int indexOfRequest(Requests request){
        for(int i = 0 ; i < requests.size(); i++){
            if(request.getRequestId ().equals (requests.get (i).getRequestId())){
                return i;
            }
        }

        return -1;
    }

    private void getForms(){
        String orgKey = DataUtils.getOrganization(getContext());
        formRef = Helper.clientOrgRef(getContext())
                .child(orgKey).child("config").child("leaveRequestForm");

        // keepSynced keeps a local copy of the form node current even while no listener is
        // attached.
        formRef.keepSynced(true);
        formRef.addValueEventListener(formListener);
        formListening = true;

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the listener again after a detach removed it.
        if (formRef != null && !formListening) {
            formRef.addValueEventListener(formListener);
            formListening = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (formRef != null && formListening) {
            formRef.removeEventListener(formListener);
            formListening = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs after every change, and because the sort works in place the requests list itself is
     * reordered. For updatedAt values 100 and 200, the comparator compares o2 against o1, so the
     * entry with 200 comes first.
     */
    private void setRecyclerView(ArrayList<Requests> receivedLeaveApplicationList) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter == null) {
            adapter = new LeaveRequestAdapter(MyLeaveRequestView.this, false, getContext());
        }
        Collections.sort(receivedLeaveApplicationList, new Comparator<Requests>() {
            @Override
            public int compare(Requests o1, Requests o2) {
                return new Date(o2.getUpdatedAt ()).compareTo (new Date (o1.getUpdatedAt ()));
            }
        });
        // Setting the adapter on every call re-binds the list using the layout manager created
        // just above.
        recyclerView.setAdapter(adapter);
        adapter.setReceivedLeaveApplicationList(receivedLeaveApplicationList);
        adapter.notifyDataSetChanged();

        // The message view is hidden as soon as any request has been shown.
        hideMessage();
    }

    private void hideMessage(){
        if(messageView!=null){
            messageView.setVisibility (GONE);
        }
    }

    /**
     * Public entry point for starting a new request, using the cached form.
     */
    public void onAddNewRequestClicked(){
        Intent build = new Intent (getContext(), LeaveRequestWebViewActivity.class);
        build.putExtra("isNewRequest", true);
        build.putExtra("user_form", userForm);
        build.putExtra("is_my_responses", false);

        getContext().startActivity(build);
    }

    @Override
    public void onReceivedLeaveApplicationClicked(Requests request) {

        // form_id and leaveRequestId both carry the request id, and requestedUserId comes from
        // Helper.getUserUid rather than from the request.
        Intent myIntent = new Intent (getContext(), LeaveRequestWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean ("is_edit", true);
        bundle.putString ("form_id", request.getRequestId ());
        bundle.putBoolean ("isFromMyRequest", true);

        bundle.putString ("managerId", request.getManagerId());
        bundle.putString ("leaveRequestId", request.getRequestId ());
        bundle.putString ("leaveStatus", request.getStatus ());
        bundle.putString ("requestedUserId", Helper.getUserUid (getContext()));
        bundle.putString ("submittedTo", request.getSubmittedTo ());
        bundle.putString ("comment", request.getComment ());

        myIntent.putExtras(bundle);
        getContext().startActivity(myIntent);

    }

    @Override
    public void onMyLeaveRequestSuccess(Requests request) {
        // contains relies on Requests.equals, which compares start time, end time, status and
        // request id, so an exact repeat is ignored.
        if(!requests.contains (request)) {
            requests.add (request);
            setRecyclerView (requests);
        }
    }

    @Override
    public void onMyLeaveRequestModified(Requests request) {
        if(requests!=null) {
            int index = indexOfRequest (request);
            // A known id is replaced at its current position, and an unknown id is appended so
            // that the change still appears.
            if(index!=-1){
                requests.set (index, request);
                setRecyclerView (requests);
            }else{
                requests.add (request);
                setRecyclerView (requests);
            }

        }
    }

    private ValueEventListener formListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A snapshot without a value leaves the previously cached form in place.
            if(dataSnapshot.getValue() !=null) {
                userForm = dataSnapshot.getValue(UserForm.class);

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
}
