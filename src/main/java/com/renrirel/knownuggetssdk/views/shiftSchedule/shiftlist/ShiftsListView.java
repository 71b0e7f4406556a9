/*
 * Keeps the shift list's shared state in static fields, so every caller in the process reads and
 * writes the same values without passing an instance around.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist;

import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;

/**
 * State of the shift list shared by its rows and the shift attendance screen: when a check-in or
 * check-out was last started (a second tap within 500 ms is ignored), the beacons last ranged and
 * the beacon the device is camped on.
 */
public class ShiftsListView {

    public static long lastRefreshMillis = 0L;

    public static ArrayList<KBeacon> beaconList = new ArrayList<>();

    public static KBeacon campedBeacon = null;
}
