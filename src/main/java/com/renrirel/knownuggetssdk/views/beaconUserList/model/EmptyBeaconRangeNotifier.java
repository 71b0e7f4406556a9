/*
 * A RangeNotifier that discards every ranging result; registering it takes the callbacks without
 * acting on them.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public final class EmptyBeaconRangeNotifier implements RangeNotifier {

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

    }
}
