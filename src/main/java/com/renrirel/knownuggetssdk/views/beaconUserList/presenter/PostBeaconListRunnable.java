/*
 * Posts a beacon list: it cancels everything pending on the presenter's two-second handler, logs,
 * then sends the list through BeaconUserListFbHelper. All three fields must be set before it runs.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconUserListFbHelper;

import java.util.ArrayList;

class PostBeaconListRunnable implements Runnable {
    Context context;
    ArrayList list;
    BeaconUserListPresenter presenter;

    @Override
    public void run() {
        presenter.removeTwoSecCallbacks();
        presenter.writeLog("Posted beacon list");
        BeaconUserListFbHelper.postBeaconUserRequest(list, context, false);
    }
}
