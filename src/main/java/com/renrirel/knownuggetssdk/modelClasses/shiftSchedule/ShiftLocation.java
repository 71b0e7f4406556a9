/*
 * A model filled from the node through the setters. Key and name start as empty strings and the
 * active flag starts as false, so unset values read as blank or inactive rather than null.
 */
package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A shift location of the organization (shifts/locations or config/locations node): its key, name
 * and active flag, with the raw node map kept for fields the model does not map (its slots).
 * Serializable: the list is saved to and read from a file in app-private storage.
 */
public class ShiftLocation implements Serializable {
    private String key = "";
    private String name = "";
    /**
     * Public, and also reached through isActive() and setActive(). The field and both methods read
     * and write the same value.
     */
    public boolean isActive = false;
    /**
     * Null until set. Java serialization of a ShiftLocation succeeds only while every value in
     * this map is itself serializable.
     */
    private HashMap<String, Object> shiftLocationMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public HashMap<String, Object> getShiftLocationMap() {
        return shiftLocationMap;
    }

    public void setShiftLocationMap(HashMap<String, Object> shiftLocationMap) {
        this.shiftLocationMap = shiftLocationMap;
    }
}
