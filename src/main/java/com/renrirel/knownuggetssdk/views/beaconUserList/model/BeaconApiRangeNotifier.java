package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import android.content.Context;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Keeps the helper and context it is built with, and does nothing when a range callback arrives.
 */
public final class BeaconApiRangeNotifier implements RangeNotifier {
    public final BeaconApiHelper apiHelper;
    public final Context context;


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, final Region region) {
    }

    public BeaconApiRangeNotifier(BeaconApiHelper apiHelper, Context context) {
        this.apiHelper = apiHelper;
        this.context = context;
    }

}
