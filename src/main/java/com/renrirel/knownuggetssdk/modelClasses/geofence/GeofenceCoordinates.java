/*
 * A plain bean with only the default constructor; all three values start at 0, so an unfilled
 * circle is centred at 0, 0 with radius 0.
 */
package com.renrirel.knownuggetssdk.modelClasses.geofence;

/**
 * One geofence circle of a project: its centre and its radius in metres.
 */
public class GeofenceCoordinates {
    private double latitude;
    private double longitude;
    private int radius;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
