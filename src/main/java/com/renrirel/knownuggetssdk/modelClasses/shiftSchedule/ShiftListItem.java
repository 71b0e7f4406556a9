/*
 * Describes one shift for a user: author, creation time, date, duration, start and end times,
 * location, notes and role, plus check-in state, clock-in and clock-out values, attendance
 * reference keys and two open maps for events and other shift data. It can be built empty and
 * filled by setters, or built with the twelve-argument constructor. Identity rests on key alone,
 * compared without regard to case, and neither constructor sets the key, so it stays "" until
 * setKey runs.
 */
package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule;

import java.io.Serializable;
import java.util.HashMap;

public class ShiftListItem implements Serializable {
    private String key = "", authorId = "", authorName = "";
    private long createdAt = 0, date = 0, durationMin = 0, endTime = 0;
    private String location = "";
    private String locationId = "";
    private String notes = "";
    private String role = "";
    private long startTime = 0;
    private String userId = "";
    /**
     * shiftTime has no initializer, so it is 0 until the constructor or setShiftTime sets it.
     */
    private long shiftTime;
    private String shiftDay = "";
    private long shiftDayLong = 0;
    private long availableSlots = 0;
    private boolean isCheckedIn = false, isFirstClockin = false;
    private long clockin = 0, clockout = 0;
    private String attInRefKey = "", attOutRefKey = "";
    private boolean isFromLastCheckIn = false, isEmptyShift = false;
    /**
     * Both maps start empty rather than null; their setters store the caller's map itself and
     * their getters return that same map, so edits made through a getter change this item.
     */
    private HashMap<String, Object> events = new HashMap<>();
    private HashMap<String, Object> shiftMap = new HashMap<>();

    public ShiftListItem() {
    }

    /**
     * Assigns the twelve given values as they come, with no checks; key, locationId, the flags,
     * the clock values and both maps keep their defaults, so setKey must be called before equals
     * or hashCode can tell items apart.
     */
    public ShiftListItem(long shiftTime, String authorId, String authorName, long createdAt, long date, long durationMin, long endTime, String location, String notes, String role, long startTime, String userId) {
        this.shiftTime = shiftTime;
        this.authorId = authorId;
        this.authorName = authorName;
        this.createdAt = createdAt;
        this.date = date;
        this.durationMin = durationMin;
        this.endTime = endTime;
        this.location = location;
        this.notes = notes;
        this.role = role;
        this.startTime = startTime;
        this.userId = userId;
    }

    /**
     * Equality uses only the key, compared case-insensitively. Two shifts with the same key but
     * different times count as equal. hashCode follows the same case-insensitive key, so hashed
     * collections match equal items.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Using getClass() rather than instanceof means a subclass instance never equals a
        // ShiftListItem.
        if (o == null || getClass() != o.getClass()) return false;

        ShiftListItem that = (ShiftListItem) o;
        // Times, user and every other field are ignored here; items whose keys are both still ""
        // compare equal, so a HashSet of such items keeps only one of them.
        return that.getKey().equalsIgnoreCase(key);

    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, the same value an empty key gets, since the loop below then
        // never runs.
        if (key == null) return 0;
        int h = 0;
        for (int i = 0; i < key.length(); i++) {
            // Each char goes through toUpperCase and then toLowerCase, the same per-char fold
            // equalsIgnoreCase uses, so keys that compare equal hash equally. Example: key "Ab"
            // gives 97, then 31*97+98 = 3105, and "aB" gives the same 3105; for ASCII letters the
            // result equals "ab".hashCode().
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
        }
        return h;
    }

    public String getAttInRefKey() {
        return attInRefKey;
    }

    public String getAttOutRefKey() {
        return attOutRefKey;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public long getAvailableSlots() {
        return availableSlots;
    }

    public long getClockin() {
        return clockin;
    }

    public long getClockout() {
        return clockout;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getDate() {
        return date;
    }

    public long getDurationMin() {
        return durationMin;
    }

    public long getEndTime() {
        return endTime;
    }

    public HashMap<String, Object> getEvents() {
        return events;
    }

    public String getKey() {
        return key;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getNotes() {
        return notes;
    }

    public String getRole() {
        return role;
    }

    public String getShiftDay() {
        return shiftDay;
    }

    public long getShiftDayLong() {
        return shiftDayLong;
    }

    public HashMap<String, Object> getShiftMap() {
        return shiftMap;
    }

    public long getShiftTime() {
        return shiftTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isCheckedIn() {
        return isCheckedIn;
    }

    public boolean isEmptyShift() {
        return isEmptyShift;
    }

    public boolean isFirstClockin() {
        return isFirstClockin;
    }

    public boolean isFromLastCheckIn() {
        return isFromLastCheckIn;
    }

    public void setAttInRefKey(String attInRefKey) {
        this.attInRefKey = attInRefKey;
    }

    public void setAttOutRefKey(String attOutRefKey) {
        this.attOutRefKey = attOutRefKey;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAvailableSlots(long availableSlots) {
        this.availableSlots = availableSlots;
    }

    /**
     * The boolean setters drop the is prefix of their fields, pairing setCheckedIn with
     * isCheckedIn(); the other three flags follow the same pattern.
     */
    public void setCheckedIn(boolean checkedIn) {
        isCheckedIn = checkedIn;
    }

    public void setClockin(long clockin) {
        this.clockin = clockin;
    }

    public void setClockout(long clockout) {
        this.clockout = clockout;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDurationMin(long durationMin) {
        this.durationMin = durationMin;
    }

    public void setEmptyShift(boolean emptyShift) {
        isEmptyShift = emptyShift;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEvents(HashMap<String, Object> events) {
        this.events = events;
    }

    public void setFirstClockin(boolean firstClockin) {
        isFirstClockin = firstClockin;
    }

    public void setFromLastCheckIn(boolean fromLastCheckIn) {
        isFromLastCheckIn = fromLastCheckIn;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setShiftDay(String shiftDay) {
        this.shiftDay = shiftDay;
    }

    public void setShiftDayLong(long shiftDayLong) {
        this.shiftDayLong = shiftDayLong;
    }

    public void setShiftMap(HashMap<String, Object> shiftMap) {
        this.shiftMap = shiftMap;
    }

    public void setShiftTime(long shiftTime) {
        this.shiftTime = shiftTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
