/*
 * Holds only a callback interface for beacon scanning: permission requests, scanned KBeacon lists,
 * scan failure, and camping on or off a beacon.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import java.util.ArrayList;

public class BeaconApiHelperOld {

    public interface BeaconApiListener {
        void requestPermission();

        void scannedBeaconList(ArrayList<KBeacon> beaconList);

        void failedToScan();

        void campedONBeacon(KBeacon kBeacon);

        void campedOffBeacon(KBeacon kBeacon);
    }

}
