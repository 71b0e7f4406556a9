/*
 * Describes a named project with location ids, a GPS map, a coordinate list, deleted and active
 * flags, a geofence flag and two distance values. Both constructors set the same defaults and
 * differ only in the name. Every other field changes only through its setter.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Project implements Serializable {

    /**
     * locationId and locId are separate fields. The constructors set locId to "" but leave
     * locationId null.
     */
    private String name, locationId, locId;
    private HashMap<String, Object> gps;
    private ArrayList<Object> coordinates;
    private boolean isDeleted, isActive;
    private boolean hasGeoFence;
    /**
     * distanceBtwCurrentAndGeoLoc starts at -1 while distanceInMeters starts at 0, so the two
     * defaults cannot be told apart by the same test.
     */
    private double distanceBtwCurrentAndGeoLoc, distanceInMeters;

    /**
     * Sets name to "" rather than null, so getName returns a non-null string until setName is
     * called with null.
     */
    public Project() {
        this.name = "";
        isDeleted = false;
        distanceBtwCurrentAndGeoLoc = -1;
        distanceInMeters = 0;
        isActive = false;
        locId = "";
        hasGeoFence = false;
    }

    public Project(String name) {
        this.name = name;
        isDeleted = false;
        distanceBtwCurrentAndGeoLoc = -1;
        distanceInMeters = 0;
        isActive = false;
        locId = "";
        hasGeoFence = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public boolean isIsDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public double getDistanceBtwCurrentAndGeoLoc() {
        return distanceBtwCurrentAndGeoLoc;
    }

    public void setDistanceBtwCurrentAndGeoLoc(double distanceBtwCurrentAndGeoLoc) {
        this.distanceBtwCurrentAndGeoLoc = distanceBtwCurrentAndGeoLoc;
    }

    public ArrayList<Object> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ArrayList<Object> coordinates) {
        this.coordinates = coordinates;
    }

    public HashMap<String, Object> getGps() {
        return gps;
    }

    public void setGps(HashMap<String, Object> gps) {
        this.gps = gps;
    }

    public double getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(double distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    /**
     * The primitive field is boxed on return, so this getter never returns null.
     */
    public Boolean getHasGeoFence() {
        return hasGeoFence;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setHasGeoFence(Boolean hasGeoFence) {
        this.hasGeoFence = hasGeoFence;
    }

}
