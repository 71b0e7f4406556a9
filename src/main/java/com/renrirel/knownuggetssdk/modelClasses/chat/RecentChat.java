/*
 * A bean built through the no-arg constructor and filled by a mapper or by setters; every string
 * starts null and createdAt starts at 0, and no field is checked against or derived from another.
 */
package com.renrirel.knownuggetssdk.modelClasses.chat;

/**
 * One entry of chat/recentContacts/<user>/<chat id>: the last message, its sender's name, when it
 * was sent and whether it was seen. userId is the entry's key (the other user's or group's id).
 */
public class RecentChat {

    private String userId;
    private String message;
    private String senderName;
    /**
     * Kept as text rather than a flag, so a seen test must compare against the exact stored
     * spelling.
     */
    private String status;
    /**
     * Reads 0 when the entry has no createdAt.
     */
    private long createdAt;

    public RecentChat() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
