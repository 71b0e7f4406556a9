/*
 * A bean with a public no-arg constructor and a getter and setter for each stored value, so a
 * reflective mapper can fill it from one notification node. Every string starts null, createdAt
 * starts at 0 and the flags start false until mapping or a setter changes them.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One entry of notifications/<user>: what kind it is (type, subType, status), its text and sender,
 * when it was made, whether it was read or mentions the user, the payload that it points to, and
 * for leave notifications the request it is about.
 */
public class Notification {

    private String key;
    /**
     * type, subType and status are free text, and no constant or enum here limits their values, so
     * any comparison must match the stored spelling exactly.
     */
    private String type;
    private String subType;
    private String status;
    private String message;
    private String senderName;
    /**
     * Stays 0 when the node has no createdAt, because a primitive long cannot be null.
     */
    private long createdAt;
    /**
     * Exposed through getRead rather than isRead; for a boolean, bean-style mappers accept both
     * prefixes, so the property name stays "read".
     */
    private boolean read;
    /**
     * Kept apart from read: a notification can mention the user and still be unread.
     */
    private boolean mentioned;
    /**
     * Null when the notification carries no payload, so any code that opens the payload must check
     * it first.
     */
    private NuggetPayload nuggetPayload;
    // Leave notifications (leave_update): the request, who asked, who sent it, the role it went to,
    // and what the screen learnt when the notification was opened.
    private String requestId;
    private String requestedBy;
    private String from;
    private String role;
    /**
     * Kept beside status, so the stored status and the one learnt on opening can differ.
     */
    private String newStatus;
    private boolean launched;
    private boolean manager;

    public Notification() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isMentioned() {
        return mentioned;
    }

    public void setMentioned(boolean mentioned) {
        this.mentioned = mentioned;
    }

    public NuggetPayload getNuggetPayload() {
        return nuggetPayload;
    }

    public void setNuggetPayload(NuggetPayload nuggetPayload) {
        this.nuggetPayload = nuggetPayload;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getNewStatus() {
        return newStatus;
    }

    public void setNewStatus(String newStatus) {
        this.newStatus = newStatus;
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }
}
