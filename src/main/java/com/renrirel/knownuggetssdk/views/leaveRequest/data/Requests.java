/*
 * Holds one leave request as it is shown in the list, with every string field initialized to a
 * non-null value and every time field to 0. Equality and hashing use only startTime, endTime,
 * status and requestId, so objects that differ only in name, comment, manager, submittedTo,
 * halfDayLeaveType or updatedAt count as equal. The view's duplicate check depends on that.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.data;

public class Requests  {

    private String userId = "";
    private String name = "";
    private String requestId = "";
    private long startTime = 0 ;
    private long endTime = 0 ;
    private String status = "";

    /**
     * Sort key for the view's newest-first ordering.
     */
    private long updatedAt = 0;

    private String managerId = "";
    private String comment = "";

    /**
     * Display name of the manager, while managerId holds the manager's uid.
     */
    private String submittedTo = "";

    private String halfDayLeaveType = "";

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Requests() {
    }

    /**
     * Compares the same four fields that hashCode combines, which keeps equal objects hashing
     * alike.
     */
    @Override
    public boolean equals(Object obj) {

        if(this == obj){
            return true;
        }

        if(!(obj instanceof Requests)){
            return false;
        }

        Requests other = (Requests)obj;

        // The cast is safe and will succeed.
          if (startTime!= other.startTime) return false;
          if (endTime != other.endTime) return false;
          if (!status.equals (other.status)) return false;
          return requestId.equals (other.requestId);
    }

    @Override
    public int hashCode() {
        // Each long is folded by XOR-ing its high and low 32 bits and then combined with the
        // multiplier 31. For example, startTime = (1L << 32) | 5 gives 5 ^ 1 = 4.
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return 31 * result + (requestId != null ? requestId.hashCode() : 0);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getHalfDayLeaveType(){
        return halfDayLeaveType;
    }

    public void setHalfDayLeaveType(String halfDayLeaveType){
        this.halfDayLeaveType = halfDayLeaveType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getSubmittedTo() {
        return submittedTo;
    }

    public void setSubmittedTo(String submittedTo) {
        this.submittedTo = submittedTo;
    }
}
