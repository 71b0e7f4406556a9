/*
 * Holds the payload values attached to a nugget: mostly strings that start empty, and times or ids
 * that start at zero, all read and written through plain accessors. Identity rests on nuggetId and
 * authorId alone. equals and hashCode ignore the node path, shift, slot, location, leave, time,
 * response and form fields, so two payloads for the same nugget and author match whatever those
 * hold.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class NuggetPayload {

    private String nuggetId = "";

    private String authorId = "";

    private String nodePath = "";

    private String shiftDay = "";

    private String shiftId = "";

    private String slotName = "";

    private String location = "";

    private String leaveType = "";

    private long startTime = 0;

    private long endTime = 0;

    /**
     * responseId is a long while responseIdLatest is a String; the two are stored independently,
     * and nothing here keeps them in step.
     */
    private long responseId = 0;

    private String formTab = "";

    private String classificationType = "";

    private String responseIdLatest = "";

    public NuggetPayload() {

    }

    /**
     * Sets the two identity fields; every other field keeps its empty or zero default.
     */
    public NuggetPayload(String nuggetId, String authorId) {
        this.nuggetId = nuggetId;
        this.authorId = authorId;
    }

    public String getNuggetId() {
        return nuggetId;
    }

    public void setNuggetId(String nuggetId) {
        this.nuggetId = nuggetId;
    }

    public String getAuthorId() {
        return authorId;
    }

    /**
     * Stores the argument into authorId, which feeds equals and hashCode; changing it on an object
     * already in a hash-based collection leaves that object filed under its old hash.
     */
    public void setAuthorId(String nodeKey) {
        this.authorId = nodeKey;
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public String getShiftDay() {
        return shiftDay;
    }

    public void setShiftDay(String shiftDay) {
        this.shiftDay = shiftDay;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLeaveType() {
        return leaveType;
    }

    public void setLeaveType(String leaveType) {
        this.leaveType = leaveType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getResponseId() {
        return responseId;
    }

    public void setResponseId(long responseId) {
        this.responseId = responseId;
    }

    public String getFormTab() {
        return formTab;
    }

    public void setFormTab(String formTab) {
        this.formTab = formTab;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public String getResponseIdLatest() {
        return responseIdLatest;
    }

    public void setResponseIdLatest(String responseIdLatest) {
        this.responseIdLatest = responseIdLatest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass instance never matches.
        if (o == null || getClass() != o.getClass()) return false;

        NuggetPayload that = (NuggetPayload) o;

        if (nuggetId != null ? !nuggetId.equals(that.nuggetId) : that.nuggetId != null)
            return false;
        return authorId != null ? authorId.equals(that.authorId) : that.authorId == null;
    }

    @Override
    public int hashCode() {
        // Applies the 31-multiplier chain over the two identity fields, with a null field counting
        // as 0; this keeps equal payloads at equal hashes.
        int result = nuggetId != null ? nuggetId.hashCode() : 0;
        result = 31 * result + (authorId != null ? authorId.hashCode() : 0);
        return result;
    }
}
