/*
 * Callbacks for leave requests parsed from the database: first sight versus later change.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.LeaveApplications;

import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

public interface ReceivedLeaveApplicationDBListener {
    public void onLeaveRequestSuccess(Requests requests);

    public void onLeaveRequestModified(Requests requests);
}
