/*
 * Binds leave requests to rows and filters them by submitter name. requests holds the full list
 * and filteredRequests holds the list shown. setReceivedLeaveApplicationList points both at the
 * same list, and each filter run replaces filteredRequests with a new match list or with the full
 * list. Row clicks are forwarded to the listener through each view holder.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

import java.util.ArrayList;
import java.util.Locale;

public class LeaveRequestAdapter  extends RecyclerView.Adapter implements Filterable {

    LeaveRequestAdapterListener listener;
    /**
     * Passed to each row; when false, the row shows a fixed label instead of the submitter's name.
     */
    boolean showName;
    Context context;
    ArrayList<Requests> requests;
    ArrayList<Requests> filteredRequests;

    public interface LeaveRequestAdapterListener {
        void onReceivedLeaveApplicationClicked(Requests requests);
    }

    public LeaveRequestAdapter(LeaveRequestAdapterListener listener, boolean showName, Context context) {
        this.listener = listener;
        this.showName = showName;
        this.context = context;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is built on each call; Android runs performFiltering off the main thread
        // and publishResults on it.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A non-empty constraint keeps requests whose lowercased name contains it, so "an"
                // matches "Anna"; an empty or null constraint restores the full list.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Requests> filteredString = new ArrayList<Requests>();
                    for (Requests r : requests) {
                        if (r.getName().toLowerCase(Locale.getDefault())
                                .contains(constraint.toString().toLowerCase())) {
                            filteredString.add(r);
                        }
                    }
                    results.values = filteredString;
                    results.count = filteredString.size();
                    return results;

                } else {
                    results.values = requests;
                    results.count = requests.size();
                    return results;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count == 0) {
                    filteredRequests = (ArrayList<Requests>) results.values;
                    notifyDataSetChanged();
                } else {
                    filteredRequests = (ArrayList<Requests>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
        return filter;
    }

    @Override
    public int getItemCount() {
        // Zero until a list has been set.
        if (filteredRequests == null) {
            return 0;
        }
        return filteredRequests.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LeaveRequestVH viewHolder  = (LeaveRequestVH) holder;
        // Positions index the filtered list, not the full one.
        viewHolder.setData(filteredRequests.get(position), listener, showName, context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View  view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_leave_request, parent, false);
        return new LeaveRequestVH(view);
    }

    public void setReceivedLeaveApplicationList(ArrayList<Requests> requests) {
        this.requests = requests;
        this.filteredRequests = requests;
    }
}
