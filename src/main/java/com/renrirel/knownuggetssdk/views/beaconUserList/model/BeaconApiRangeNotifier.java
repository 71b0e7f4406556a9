package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Hands each ranging result to the helper: an empty one counts towards its empty-scan post, the
 * beacons found go to its listener as KBeacons (instance id, Bluetooth name, RSSI).
 */
public final class BeaconApiRangeNotifier implements RangeNotifier {
    public final BeaconApiHelper apiHelper;
    public final Context context;


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, final Region region) {
        if (collection.isEmpty()) {
            apiHelper.postEmptyBeaconList(context);
            return;
        }
        ArrayList<KBeacon> beacons = new ArrayList<>();
        for (Beacon beacon : collection) {
            KBeacon kBeacon = new KBeacon();
            kBeacon.setSerialNumber(beacon.getId2().toString());
            kBeacon.setName(beacon.getBluetoothName());
            kBeacon.setRSSI(beacon.getRssi());
            beacons.add(kBeacon);
        }
        apiHelper.postBeaconList(beacons);
    }

    public BeaconApiRangeNotifier(BeaconApiHelper apiHelper, Context context) {
        this.apiHelper = apiHelper;
        this.context = context;
    }

}
