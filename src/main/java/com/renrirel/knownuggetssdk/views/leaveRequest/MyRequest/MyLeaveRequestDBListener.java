/*
 * Callback contract through which the database helper delivers added and changed leave requests.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.MyRequest;

import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

public interface MyLeaveRequestDBListener {

    void onMyLeaveRequestSuccess(Requests request);

    void onMyLeaveRequestModified(Requests request);

}
