/*
 * Mutable holder for one scanned beacon, filled by BeaconApiRangeNotifier and read when
 * BeaconUserListFbHelper builds its payload. Fields never set keep their defaults, so a beacon
 * built by that notifier, which sets only the serial number, name and RSSI, posts battery 0 and a
 * null place name.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

public class KBeacon {

    private String serialNumber;
    private String name;
    private String placeName;
    private int rssi;
    private int battery;
    private int id;


    public int getBattery() {
        return battery;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPlaceName() {
        return placeName;
    }

    public int getRSSI() {
        return rssi;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
