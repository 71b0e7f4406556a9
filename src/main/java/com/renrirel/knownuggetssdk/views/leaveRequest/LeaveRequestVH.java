/*
 * Fills one leave-request row with the submitter name or a fixed label, a date range or single-day
 * label, and a coloured status, and forwards taps to the adapter listener. The adapter calls
 * setData on each bind.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

public class LeaveRequestVH extends RecyclerView.ViewHolder {

    TextView nameView, detailView, statusView;
    RelativeLayout container;

    public LeaveRequestVH(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(ResourceIds.leave_request_name);
        detailView = itemView.findViewById(ResourceIds.leave_request_duration);
        statusView = itemView.findViewById(ResourceIds.leave_request_status);
        container = itemView.findViewById(ResourceIds.leave_request_container);
    }

    /**
     * Takes dates already formatted by DateTimeUtils, so two timestamps on the same calendar day
     * count as a single-day leave and get a day-type label; otherwise the row reads start to end.
     */
    private void setLeaveDuration(String leaveStartDate, String leaveEndDate, String halfDayLeaveType, Context context) {
        if (leaveStartDate.equals(leaveEndDate)) {
            if (halfDayLeaveType.equals("full")) {
                detailView.setText(leaveStartDate + " | " + context.getString(ResourceIds3.full_day));
            } else if (halfDayLeaveType.equals("am")) {
                detailView.setText(leaveStartDate + " | " + context.getString(ResourceIds3.half_day_am));
            } else if (halfDayLeaveType.equals("pm")) {
                detailView.setText(leaveStartDate + " | " + context.getString(ResourceIds3.half_day_pm));
            } else {
                detailView.setText(leaveStartDate + " | " + context.getString(ResourceIds3.full_day));
            }
        } else {
            detailView.setText(leaveStartDate + " to " + leaveEndDate);
        }
    }

    public void setData(Requests requests, LeaveRequestAdapter.LeaveRequestAdapterListener listener, boolean showName, Context context) {
        if (showName) {
            nameView.setText(requests.getName());
        } else {
            // Uses the string resource id directly.
            nameView.setText(ResourceIds3.leave_request);
        }

        // The duration text is set only when both times are non-zero.
        if (requests.getStartTime() != 0 && requests.getEndTime() != 0) {
            setLeaveDuration(DateTimeUtils.formatDateDdMmYyyy(requests.getStartTime()), DateTimeUtils.formatDateDdMmYyyy(requests.getEndTime()), requests.getHalfDayLeaveType(), context);
        }

        // Status matching ignores case; each known status gets its own label and colour, and any
        // other status leaves the text and colour unchanged.
        if (requests.getStatus().equalsIgnoreCase("pending")) {
            statusView.setText(context.getString(ResourceIds3.pending));
            statusView.setTextColor(Color.parseColor("#FA6400"));
        } else if (requests.getStatus().equalsIgnoreCase("cancelled")) {
            statusView.setText(context.getString(ResourceIds3.cancelled));
            statusView.setTextColor(Color.parseColor("#7A7A7A"));
        } else if (requests.getStatus().equalsIgnoreCase("approved")) {
            statusView.setText(context.getString(ResourceIds3.approved));
            statusView.setTextColor(Color.parseColor("#069B87"));
        } else if (requests.getStatus().equalsIgnoreCase("rejected")) {
            statusView.setText(context.getString(ResourceIds3.rejected));
            statusView.setTextColor(Color.parseColor("#E02020"));
        }
        // Set on every bind, so a tap reports the request currently bound to this row.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReceivedLeaveApplicationClicked(requests);
                }
            }
        });
    }
}
