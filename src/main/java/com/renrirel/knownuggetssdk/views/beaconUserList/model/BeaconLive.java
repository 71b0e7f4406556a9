/*
 * Serializable record of one live beacon reading: name, numeric id, battery percent, RSSI, a
 * recording-time map, department and user, plus organization and device user id. The accessors use
 * snake_case names, so bean-style mappers see properties such as battery_percent and beacon_id
 * rather than the camelCase field names.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import java.io.Serializable;
import java.util.Map;

public class BeaconLive implements Serializable {

    private String beaconName;
    private int beaconId;
    private int batteryPercent;
    private int rssi;
    /**
     * A raw Map exposed through accessors typed Map<String, String>; the conversion is unchecked,
     * so a map holding other value types only fails where a value is read as a String.
     */
    private Map recordedAt;
    private String beaconDepartment;
    private String userId;


    private String organization;
    private String deviceUserId;


    /**
     * Leaves organization and deviceUserId null; only their setters assign them.
     */
    public BeaconLive(String beaconName, int beaconId, int batteryPercent, int rssi, Map<String, String> recordedAt, String beaconDepartment, String userId) {
        this.beaconName = beaconName;
        this.beaconId = beaconId;
        this.batteryPercent = batteryPercent;
        this.rssi = rssi;
        this.recordedAt = recordedAt;
        this.beaconDepartment = beaconDepartment;
        this.userId = userId;
    }

    /**
     * Empty constructor for code that creates an instance first and fills it through setters, such
     * as reflective mappers.
     */
    public BeaconLive() {

    }


    public int getBattery_percent() {
        return batteryPercent;
    }

    public String getBeacon_department() {
        return beaconDepartment;
    }


    public int getBeacon_id() {
        return beaconId;
    }

    public String getBeacon_name() {
        return beaconName;
    }

    public String getDevice_user_id() {
        return deviceUserId;
    }

    public String getOrganization() {
        return organization;
    }

    public Map<String, String> getRecorded_at() {
        return recordedAt;
    }

    public int getRssi() {
        return rssi;
    }

    public String getUserId() {
        return userId;
    }



    public void setBattery_percent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setBeacon_department(String beaconDepartment) {
        this.beaconDepartment = beaconDepartment;
    }

    public void setBeacon_id(int beaconId) {
        this.beaconId = beaconId;
    }

    public void setBeacon_name(String beaconName) {
        this.beaconName = beaconName;
    }

    public void setDevice_user_id(String deviceUserId) {
        this.deviceUserId = deviceUserId;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setRecorded_at(Map<String, String> recordedAt) {
        this.recordedAt = recordedAt;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }



}
