/*
 * Presenter for the beacon user list: starts and stops scanning, asks for nearby timers, receives
 * the model's success or failure result, and removes listeners.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.interfaces;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.NearBy;
import com.renrirel.knownuggetssdk.views.IBase;

public interface BeaconUserListPresenterContract extends IBase {

    void startScanning(Context context);

    void stopScanning(Context context);

    void getNearbyTimers();

    void onNearbyTimerSuccess(NearBy nearBy);

    void onNearbyTimerFailed();

    void removeListeners(Context context);

}
