/*
 * Screen operations the beacon user list presenter can call: progress display, an empty-result
 * message, a list of live beacons, Bluetooth and location alerts, permission requests, its
 * Context, and starting the alarm with given timers.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.interfaces;

import android.content.Context;

import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconLive;

import java.util.HashSet;

public interface BeaconUserListViewContract {
    void showProgress();

    void hideProgress();

    void showNoBeaconsFoundMessage();

    void populateList(HashSet<BeaconLive> beaconLiveHashSet);

    void showNoBluetoothAlert();

    void showNoLocationAlert();

    Context getViewContext();

    void startAlarmWithConfigTimer(long alarmTimer, long scanningTime);

    void showNoBluetoothAndLocationAlert();

    void requestPermission();
}
