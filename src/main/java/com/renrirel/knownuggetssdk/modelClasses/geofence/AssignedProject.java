/*
 * Pairs a project key with its createdAt value. The no-argument constructor leaves key null and
 * createdAt 0, while the two-argument one sets both.
 */
package com.renrirel.knownuggetssdk.modelClasses.geofence;

public class AssignedProject {
    private long createdAt;
    private String key;

    public AssignedProject() {
    }

    public AssignedProject(String key, long createdAt) {
        this.key = key;
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getKey() {
        return this.key;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
