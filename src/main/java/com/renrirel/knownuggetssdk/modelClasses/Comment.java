/*
 * Serializable, so an instance can travel as an Intent or Bundle extra; the empty constructor and
 * setters let it be filled field by field.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * A comment on a nugget, as Helper.postComment writes it under comments/<nuggetKey>/<pushKey>;
 * the key is the push key, set by the reader.
 */
public class Comment implements Serializable {

    private String key;
    /**
     * The author's user id.
     */
    private String userId;
    private String comment;
    /**
     * A plain long, so it reads 0 rather than null when never set.
     */
    private long createdAt;

    public Comment() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
