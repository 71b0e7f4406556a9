/*
 * A plain holder with no logic of its own: a reader fills it through the setters, and consumers
 * read the values back. The getters return the stored references as they are.
 */
package com.renrirel.knownuggetssdk.modelClasses.geofence;

import java.util.List;

/**
 * A project node read for geofencing: its key (the node key), its name and its geofence circles.
 */
public class GeofencedProject {
    private String key;
    private String name;
    /**
     * Null until setCoordinates runs. The getter hands out this same list object, so a change made
     * to the returned list shows through the project.
     */
    private List<GeofenceCoordinates> coordinates;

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

    public List<GeofenceCoordinates> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<GeofenceCoordinates> coordinates) {
        this.coordinates = coordinates;
    }
}
