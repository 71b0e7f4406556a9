/*
 * Wraps a list of beacons. The no-argument constructor leaves the list null. Otherwise the
 * caller's list reference is stored uncopied, so later changes to it show through.
 */
package com.renrirel.knownuggetssdk.bus.events;

import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;

public class RangedBeaconsEvent {
       ArrayList<KBeacon> beaconArrayList;

       public RangedBeaconsEvent() {
       }

       public RangedBeaconsEvent(ArrayList<KBeacon> beaconArrayList) {
              this.beaconArrayList = beaconArrayList;
       }

       public ArrayList<KBeacon> getBeaconArrayList() {
              return beaconArrayList;
       }

       public void setBeaconArrayList(ArrayList<KBeacon> beaconArrayList) {
              this.beaconArrayList = beaconArrayList;
       }
}
