/*
 * Extends Nugget with the state a feed item carries: a key, an author name, a classification,
 * several timestamps, bookmark, like and block flags, an attempt count, a location role id and a
 * map of overrides. The overridden accessors read and write this class's own fields and never call
 * Nugget's versions, so calls made through a Nugget reference get these values. Every field starts
 * at "", 0, false or an empty map. Equality follows key.
 */
package com.renrirel.knownuggetssdk.modelClasses.feed;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;

import java.util.HashMap;

public class FeedItemModel extends Nugget {
    /**
     * Defaults to "", so two new instances compare equal until one of them gets a distinct key.
     */
    private String key = "";
    private String author = "";
    private String classificationType = "";
    private long createdAt = 0;
    private long receivedAt = 0;
    private long consumedAt = 0;
    private long pinnedAt = 0;
    private boolean bookmarked = false;
    private boolean liked = false;
    private long agreedAt = 0;
    private long refreshedAt = 0;
    private long attempted = 0;
    private boolean isFromAllSOP = false;
    private String knLocationRoleId = "";
    private boolean isNuggetBlocked = false;
    /**
     * Starts empty. getOverrides returns this same map, so a caller's edits land here, while
     * setOverrides replaces it and may store null.
     */
    private HashMap<String, Object> overrides = new HashMap<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class comparison keeps a FeedItemModel from equalling a plain Nugget, or a
        // subclass instance, that has the same key.
        if (obj == null || getClass() != obj.getClass()) return false;
        FeedItemModel feedItemModel = (FeedItemModel) obj;
        // A null key makes this false even when the other key is also null; only the identity
        // check above can then return true.
        return this.key != null && this.key.equals(feedItemModel.key);
    }

    public long getAgreedAt() {
        return agreedAt;
    }

    @Override
    public long getAttempted() {
        // Returns this class's own field, and the Nugget version it overrides is not consulted;
        // the other overridden accessors below follow the same pattern.
        return attempted;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getClassificationType() {
        return classificationType;
    }

    public long getConsumedAt() {
        return consumedAt;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getKnLocationRoleId() {
        return knLocationRoleId;
    }

    public HashMap<String, Object> getOverrides() {
        return overrides;
    }

    public long getPinnedAt() {
        return pinnedAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public long getRefreshedAt() {
        return refreshedAt;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public boolean isFromAllSOP() {
        return isFromAllSOP;
    }

    public boolean isIsNuggetBlocked() {
        return isNuggetBlocked;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setAgreedAt(long agreedAt) {
        this.agreedAt = agreedAt;
    }

    @Override
    public void setAttempted(long attempted) {
        this.attempted = attempted;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    @Override
    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public void setConsumedAt(long consumedAt) {
        this.consumedAt = consumedAt;
    }

    @Override
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFromAllSOP(boolean fromAllSOP) {
        isFromAllSOP = fromAllSOP;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void setKnLocationRoleId(String knLocationRoleId) {
        this.knLocationRoleId = knLocationRoleId;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setNuggetBlocked(boolean nuggetBlocked) {
        isNuggetBlocked = nuggetBlocked;
    }

    public void setOverrides(HashMap<String, Object> overrides) {
        this.overrides = overrides;
    }

    public void setPinnedAt(long pinnedAt) {
        this.pinnedAt = pinnedAt;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }
}
