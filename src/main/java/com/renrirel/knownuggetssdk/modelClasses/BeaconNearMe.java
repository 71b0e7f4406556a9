/*
 * Holds a beacon's numeric ID, name and place. With the no-argument constructor the ID is 0, but
 * the name and place start as null, not as empty strings. No equality is defined, so instances
 * compare by identity.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class BeaconNearMe {

    private int beaconID =0;
    private String beaconName;
    private String beaconPlace;

    public BeaconNearMe(){

    }
    public BeaconNearMe(int beaconID,String beaconName,String beaconPlace){
        this.beaconID=beaconID;
        this.beaconName=beaconName;
        this.beaconPlace=beaconPlace;
    }

    public int getBeaconID() {
        return beaconID;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public String getBeaconPlace() {
        return beaconPlace;
    }

    public void setBeaconID(int beaconID) {
        this.beaconID = beaconID;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    public void setBeaconPlace(String beaconPlace) {
        this.beaconPlace = beaconPlace;
    }
}
