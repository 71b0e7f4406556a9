/*
 * Posts an empty-scan list: it cancels everything pending on the presenter's one-minute handler,
 * stores the list as lastBeacons so later debounce runs compare against it, logs, then sends it.
 * Its fields must be set before it runs.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconUserListFbHelper;

import java.util.ArrayList;

class PostZeroBeaconListRunnable implements Runnable {
    Context context;
    ArrayList list;
    BeaconUserListPresenter presenter;

    @Override
    public void run() {
        presenter.removeOneMinCallbacks();
        presenter.lastBeacons = list;
        presenter.writeLog("Posted zero beacon list");
        BeaconUserListFbHelper.postBeaconUserRequest(list, context, false);
    }
}
