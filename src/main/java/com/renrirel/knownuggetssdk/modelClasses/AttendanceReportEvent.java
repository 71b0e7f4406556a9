/*
 * Represents one entry in an attendance report: an event label, a name, a time, a latitude and
 * longitude pair and a flag for an inaccurate position. The fields are public and also have
 * getters and setters, so both forms of access read and write the same values.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class AttendanceReportEvent implements Serializable {

    public String event = "";
    public String name = "";
    public long time = 0;
    public double lat = 0;
    public double longitude = 0;
    public boolean inAccurate=false;

    public AttendanceReportEvent(){

    }

    /**
     * The parameter named inaccurate fills the field inAccurate. With the no-argument constructor,
     * time and both coordinates stay 0.
     */
    public AttendanceReportEvent(String event, String name, long time, double lat, double longitude, boolean inaccurate) {
        this.event = event;
        this.name = name;
        this.time = time;
        this.lat = lat;
        this.longitude = longitude;
        this.inAccurate=inaccurate;
    }

    public String getEvent() {
        return event;
    }

    public double getLat() {
        return lat;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public boolean isInAccurate() {
        return inAccurate;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setInAccurate(boolean inAccurate) {
        this.inAccurate = inAccurate;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
