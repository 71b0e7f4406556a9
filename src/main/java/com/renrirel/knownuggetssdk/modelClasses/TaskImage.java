/*
 * A mutable bean for one task image, filled by a reflective mapper or by setters; createdAt reads
 * 0 when absent.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * An image added to a task (from its images or from a remark): the URL, when, and who added it.
 */
public class TaskImage {

    private String url;
    private long createdAt;
    private String userId;
    /**
     * Held apart from userId, and nothing in this class keeps the two in step, so user can be null
     * while userId is set.
     */
    private User user;

    public TaskImage() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
