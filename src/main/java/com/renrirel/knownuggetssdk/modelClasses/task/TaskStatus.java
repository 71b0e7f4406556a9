/*
 * Records one task status change: an event name, a user name and a creation time, with the time
 * defaulting to 0 and the strings to null until set.
 */
package com.renrirel.knownuggetssdk.modelClasses.task;

public class TaskStatus {
    private long createdAt;
    private String event;
    private String userName;

    public long getCreatedAt() {
        return createdAt;
    }

    public String getEvent() {
        return event;
    }

    public String getUserName() {
        return userName;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
