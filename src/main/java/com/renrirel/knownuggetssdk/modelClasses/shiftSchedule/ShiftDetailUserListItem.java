/*
 * Holds one user's entry in a shift: start and end times, clock-in and clock-out values, location,
 * leave and slot details, several short-named text fields and a list of role maps. Identity for
 * equals and hashCode comes from startTime, endTime and key alone, so two entries that differ in
 * every other field still match in a HashSet or as HashMap keys. Because those three fields have
 * setters, changing one while the item sits in a hashed collection changes its hash, and the
 * collection may no longer find it.
 */
package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ShiftDetailUserListItem implements Serializable {
    private String key = "", avatar = "";
    private long clockIn = 0, clockOut = 0, endTime = 0, startTime = 0;
    private String userName = "", location = "", childKey = "", leaveType = "", halfDayLeaveType = "", leaveId = "";
    private String slotId = "", shiftId = "", locationId = "";
    private String day = "";
    private String sN = "", jN = "", dep = "", des = "";
    /**
     * roles starts as an empty list, not null; setRoles stores the caller's list itself.
     */
    private ArrayList<HashMap<String, Object>> roles = new ArrayList<>();

    public ShiftDetailUserListItem() {
    }

    /**
     * Two items are equal when startTime, endTime and key match, with key compared
     * case-insensitively. hashCode uses the same fields, folding the key's case the same way.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Using getClass() rather than instanceof means an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        ShiftDetailUserListItem that = (ShiftDetailUserListItem) o;

        if (startTime != that.startTime) return false;
        if (endTime != that.endTime) return false;
        // With keys left at their default "", any two items with the same start and end times
        // compare equal.
        return that.getKey().equalsIgnoreCase(key);

    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low 32 bits, as Long.hashCode does,
        // then mixed in with the multiplier 31.
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        // A null key adds nothing, so the result is then only the two time terms.
        if (key != null) {
            for (int i = 0; i < key.length(); i++) {
                // Mapping each char through toUpperCase and then toLowerCase matches the per-char
                // fold equalsIgnoreCase uses, so keys that compare equal give equal hashes.
                // Example: startTime 1, endTime 2, key "Ab": 1, then 31*1+2 = 33, then 31*33+97 =
                // 1120, then 31*1120+98 = 34818; key "aB" gives the same 34818.
                result = 31 * result + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
            }
        }
        return result;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getChildKey() {
        return childKey;
    }

    public long getClockIn() {
        return clockIn;
    }

    public long getClockOut() {
        return clockOut;
    }

    public String getDay() {
        return day;
    }

    public String getDep() {
        return dep;
    }

    public String getDes() {
        return des;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getHalfDayLeaveType() {
        return halfDayLeaveType;
    }

    public String getKey() {
        return key;
    }

    public String getLeaveId() {
        return leaveId;
    }

    public String getLeaveType() {
        return leaveType;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationId() {
        return locationId;
    }

    public ArrayList<HashMap<String, Object>> getRoles() {
        return roles;
    }

    public String getShiftId() {
        return shiftId;
    }

    public String getSlotId() {
        return slotId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getjN() {
        return jN;
    }

    public String getsN() {
        return sN;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setChildKey(String childKey) {
        this.childKey = childKey;
    }

    public void setClockIn(long clockIn) {
        this.clockIn = clockIn;
    }

    public void setClockOut(long clockOut) {
        this.clockOut = clockOut;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setDep(String dep) {
        this.dep = dep;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setHalfDayLeaveType(String halfDayLeaveType) {
        this.halfDayLeaveType = halfDayLeaveType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLeaveId(String leaveId) {
        this.leaveId = leaveId;
    }

    public void setLeaveType(String leaveType) {
        this.leaveType = leaveType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setRoles(ArrayList<HashMap<String, Object>> roles) {
        this.roles = roles;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setjN(String jN) {
        this.jN = jN;
    }

    public void setsN(String sN) {
        this.sN = sN;
    }
}
