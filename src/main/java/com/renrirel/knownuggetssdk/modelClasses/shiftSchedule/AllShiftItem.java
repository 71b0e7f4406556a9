/*
 * Summarises one date at one location as the date in text and as a long, the location name and id,
 * an employee total and a list of shift keys. Fields are package-private, so same-package classes
 * may bypass the accessors. shiftKeys starts as an empty list rather than null; setShiftKeys
 * stores the caller's list itself, and getShiftKeys hands back that same list.
 */
package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule;

import java.io.Serializable;
import java.util.ArrayList;

public class AllShiftItem implements Serializable {
    String date = "", shiftLocation = "";
    long dateMS = 0, totalEmployees = 0;
    String locationId = "";
    ArrayList<String> shiftKeys = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public long getDateMS() {
        return dateMS;
    }

    public String getLocationId() {
        return locationId;
    }

    public ArrayList<String> getShiftKeys() {
        return shiftKeys;
    }

    public String getShiftLocation() {
        return shiftLocation;
    }

    public long getTotalEmployees() {
        return totalEmployees;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateMS(long dateMS) {
        this.dateMS = dateMS;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setShiftKeys(ArrayList<String> shiftKeys) {
        this.shiftKeys = shiftKeys;
    }

    public void setShiftLocation(String shiftLocation) {
        this.shiftLocation = shiftLocation;
    }

    public void setTotalEmployees(long totalEmployees) {
        this.totalEmployees = totalEmployees;
    }
}
