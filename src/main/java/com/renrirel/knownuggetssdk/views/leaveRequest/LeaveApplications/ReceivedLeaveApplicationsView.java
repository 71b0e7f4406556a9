/*
 * Lists leave requests submitted by other users, kept in sync with the database and filterable by
 * submitter name. Every constructor inflates the layout and, while binding views, registers itself
 * with the helper and starts listening, so callbacks may arrive as soon as the view exists. Added
 * and modified requests update the local requests list. That list is re-sorted newest first and
 * handed to the adapter each time, and the current search text is then reapplied. Tapping an item
 * opens the leave-request web view for that request.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.LeaveApplications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.activities.leaveRequest.LeaveRequestWebViewActivity;
import com.renrirel.knownuggetssdk.views.leaveRequest.LeaveRequestAdapter;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ReceivedLeaveApplicationsView extends LinearLayout
        implements ReceivedLeaveApplicationDBListener, LeaveRequestAdapter.LeaveRequestAdapterListener {

    RecyclerView recyclerView;
    LeaveRequestAdapter adapter;

    TextView emptyView;

    private EditText searchField;
    private CardView cardView;
    TextWatcher searchWatcher;

    /**
     * Owns the database subscription for this view; its listener is this view.
     */
    ReceivedLeaveApplicationDBHelper dbHelper = new ReceivedLeaveApplicationDBHelper();

    /**
     * Backing list shared by reference with the adapter through setReceivedLeaveApplicationList.
     */
    ArrayList<Requests> requests = new ArrayList<>();
    /**
     * Lowercased search text, reapplied after every list refresh so that new data respects the
     * active filter.
     */
    String searchText = "";

    public ReceivedLeaveApplicationsView(Context context) {
        super(context);
        init(context);
    }

    public ReceivedLeaveApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReceivedLeaveApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Matches by request id rather than object equality, so an updated copy of a known request is
     * found.
     */
    private int indexOfRequest(Requests requests) {
        for (int i = 0; i < this.requests.size(); i++) {
            if (requests.getRequestId().equals(this.requests.get(i).getRequestId())) {
                return i;
            }
        }
        return -1;
    }

    private void showContent() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
        if (cardView != null) {
            cardView.setVisibility(VISIBLE);
        }
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(ResourceIds2.view_received_leave_applications, this, true);
        bindViews(view);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(ResourceIds.received_leave_applications_list);
        emptyView = view.findViewById(ResourceIds.emptyMsg);
        searchField = view.findViewById(ResourceIds.search);
        cardView = view.findViewById(ResourceIds.filterCard);
        // Runs after the views are found, because callbacks end in setRecyclerView, which uses
        // recyclerView and the empty and filter views.
        startListening();
        setupSearch();
    }

    private void startListening() {
        dbHelper.setListener(this);
        dbHelper.listenForRequests(getContext());
    }

    private void setupSearch() {
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before the first request arrives is neither filtered nor stored,
                // because the adapter is created lazily.
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString().toLowerCase());
                    searchText = s.toString().toLowerCase();
                }
            }
        };
        searchField.addTextChangedListener(searchWatcher);
    }


    private void setRecyclerView(ArrayList<Requests> requests) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Created once, on the first list that arrives; later calls reuse it.
        if (adapter == null) {
            adapter = new LeaveRequestAdapter(this, true, getContext());
        }
        recyclerView.setAdapter(adapter);

        // Sorts the backing list in place by updatedAt, so a request updated at 200 comes before
        // one updated at 100.
        Collections.sort(requests, new Comparator<Requests>() {
            @Override
            public int compare(Requests obj1, Requests obj2) {
                // ## Descending order
                return new Date(obj2.getUpdatedAt()).compareTo(new Date(obj1.getUpdatedAt()));

            }
        });
        // This resets the adapter's filtered list to the full list, which is why the search is
        // reapplied below.
        adapter.setReceivedLeaveApplicationList(requests);
        adapter.notifyDataSetChanged();
        showContent();

        if (!searchText.isEmpty() && adapter != null) {
            adapter.getFilter().filter(searchText);
        }
    }

    @Override
    public void onLeaveRequestSuccess(Requests requests) {
        // Cancelled requests are never listed; duplicates are skipped by contains, which relies on
        // Requests equality.
        if (!this.requests.contains(requests) && !requests.getStatus().equalsIgnoreCase("cancelled")) {
            this.requests.add(requests);
            setRecyclerView(this.requests);
        }
    }

    @Override
    public void onLeaveRequestModified(Requests requests) {
        if (this.requests != null) {
            int index = indexOfRequest(requests);
            // A request already in the list is removed when cancelled, otherwise replaced in place
            // and the list re-sorted; an unknown id is added like a new one.
            if (index != -1) {
                if (requests.getStatus().equalsIgnoreCase("cancelled")) {
                    this.requests.remove(index);
                    // The adapter exists here, because a found index means at least one request
                    // was added through setRecyclerView.
                    adapter.notifyDataSetChanged();
                } else {
                    this.requests.set(index, requests);
                    setRecyclerView(this.requests);
                }
            } else {
                if (!this.requests.contains(requests) && !requests.getStatus().equalsIgnoreCase("cancelled")) {
                    this.requests.add(requests);
                    setRecyclerView(this.requests);
                }
            }
        }
    }

    @Override
    public void onReceivedLeaveApplicationClicked(Requests requests) {
        Intent webViewIntent = new Intent(getContext(), LeaveRequestWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_edit", true);
        // The request id is sent under both form_id and leaveRequestId.
        bundle.putString("form_id", requests.getRequestId());
        bundle.putBoolean("isMangerReceivedApplication", true);
        bundle.putString("requestedUserId", requests.getUserId());
        bundle.putString("leaveRequestId", requests.getRequestId());
        bundle.putString("leaveStatus", requests.getStatus());
        bundle.putString("submitterName", requests.getName());
        webViewIntent.putExtras(bundle);
        getContext().startActivity(webViewIntent);
    }
}
