/*
 * Represents one attendance record, such as a check-in, with its time, place, project and shift
 * details, an untyped location and nearby beacon, and a map of extra details. Every String field
 * starts as an empty string, the booleans as false, createdAt as 0 and mlDetails as an empty map,
 * while location and beaconNearMe start as null. The class defines no equals or hashCode of its
 * own, so two records are equal only when they are the same object.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.HashMap;

public class AttendanceEvent  implements Serializable {

    private String event = "";
    private long createdAt = 0;
    private String key = "";
    private String project = "";
    private String department = "";
    private String notes = "";
    private String specialField = "";
    private String queryEvent ="";
    private String turboCharger ="";
    private String shiftId="";
    private String shiftDay ="";
    private String placeName = "";
    private boolean autoAttendance;
    private String locationId = "";
    private String locationName = "";
    private boolean showCheckOutBtn;
    /**
     * The getter returns this map itself, not a copy, so entries added through it change the
     * record. When the record is written with Java serialization, every value in the map must also
     * be Serializable.
     */
    private HashMap<String,Object> mlDetails = new HashMap<>();

    /**
     * Typed as Object so any shape of location can be stored. Java serialization of the record
     * fails with NotSerializableException if this field or beaconNearMe holds an object that is
     * not Serializable.
     */
    private Object location;
    private Object beaconNearMe;


    public AttendanceEvent(){

    }

    /**
     * Sets only the six given fields. The rest keep their defaults, so department, notes, the
     * shift fields and the location names stay empty strings and both booleans stay false until
     * their setters are called.
     */
    public AttendanceEvent(String event, long createdAt, Object location, String key, String project, Object beaconNearMe) {
        this.event = event;
        this.createdAt = createdAt;
        this.location = location;
        this.key=key;
        this.project=project;
        this.beaconNearMe=beaconNearMe;
    }

    public Object getBeaconNearMe() {
        return beaconNearMe;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDepartment() {
        return department;
    }

    public String getEvent() {
        return event;
    }

    public String getKey() {
        return key;
    }

    public Object getLocation() {
        return location;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public HashMap<String, Object> getMlDetails() {
        return mlDetails;
    }

    public String getNotes() {
        return notes;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getProject() {
        return project;
    }

    public String getQueryEvent() {
        return queryEvent;
    }

    public String getShiftDay() {
        return shiftDay;
    }

    public String getShiftId() {
        return shiftId;
    }

    public String getSpecialField() {
        return specialField;
    }

    public String getTurboCharger() {
        return turboCharger;
    }

    public boolean isAutoAttendance() {
        return autoAttendance;
    }

    public boolean isShowCheckOutBtn() {
        return showCheckOutBtn;
    }

    public void setAutoAttendance(boolean autoAttendance) {
        this.autoAttendance = autoAttendance;
    }

    public void setBeaconNearMe(Object beaconNearMe) {
        this.beaconNearMe = beaconNearMe;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLocation(Object location) {
        this.location = location;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * Replaces the map reference; passing null makes getMlDetails return null instead of the empty
     * default.
     */
    public void setMlDetails(HashMap<String, Object> mlDetails) {
        this.mlDetails = mlDetails;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setQueryEvent(String queryEvent) {
        this.queryEvent = queryEvent;
    }

    public void setShiftDay(String shiftDay) {
        this.shiftDay = shiftDay;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public void setShowCheckOutBtn(boolean showCheckOutBtn) {
        this.showCheckOutBtn = showCheckOutBtn;
    }

    public void setSpecialField(String specialField) {
        this.specialField = specialField;
    }

    public void setTurboCharger(String turboCharger) {
        this.turboCharger = turboCharger;
    }
}
