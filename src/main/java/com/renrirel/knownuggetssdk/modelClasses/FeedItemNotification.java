/*
 * Five-field bean filled through setters; until set, received reads false and createdAt 0, so an
 * entry never marked received counts as unreceived.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * A user-feed entry as the new-content listener reads it: the nugget key, its type, author,
 * creation time and whether it was received already.
 */
public class FeedItemNotification {
    private String key;
    private String classificationType;
    private String author;
    /**
     * Primitive, so 0 rather than null until set; comparing it against a later time treats an
     * unset entry as the oldest.
     */
    private long createdAt;
    private boolean received;

    public FeedItemNotification() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }
}
