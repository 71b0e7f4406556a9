/*
 * Pairs one Nugget with the User who wrote it, and adds this entry's read, bookmark, like, block
 * and bubble flags plus several timestamps. Both argument constructors fill the same eight fields,
 * and the longer one also sets refreshedAt. feedAgreedAt, pinnedAt, consumedAt, showBubble and
 * isNuggetBlocked change only through their setters. Since equals is not overridden, two Feed
 * objects are equal only when they are the same instance.
 */
package com.renrirel.knownuggetssdk.modelClasses.feed;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.io.Serializable;

public class Feed implements Serializable {
    private Nugget nugget;
    private User author;
    private boolean isRead;
    private boolean isBookmarked;
    private boolean isLiked;
    /**
     * Despite its name this is a long, not a boolean; getIsConsumed and setIsConsumed pass it
     * through unchanged and nothing here interprets its value.
     */
    private long isConsumed;
    private String classificationType;
    private long createdAt;
    private long feedAgreedAt;
    /**
     * Starts at 0 unless the nine-argument constructor or setRefreshedAt supplies a value.
     */
    private long refreshedAt = 0;
    private long pinnedAt;
    private long consumedAt = 0;
    private boolean showBubble;
    private boolean isNuggetBlocked = false;

    /**
     * Leaves nugget, author and classificationType null and every flag and timestamp at its
     * default until setters run.
     */
    public Feed() {
    }

    public Feed(Nugget nugget, User author, boolean isRead, boolean isBookmarked, boolean isLiked, long isConsumed, String classificationType, long createdAt) {
        this.nugget = nugget;
        this.author = author;
        this.isRead = isRead;
        this.isBookmarked = isBookmarked;
        this.isLiked = isLiked;
        this.isConsumed = isConsumed;
        this.classificationType = classificationType;
        this.createdAt = createdAt;
    }

    /**
     * Same as the eight-argument form plus refreshedAt; passing 0 for refreshedAt gives the same
     * result as that form.
     */
    public Feed(Nugget nugget, User author, boolean isRead, boolean isBookmarked, boolean isLiked, long isConsumed, String classificationType, long createdAt, long refreshedAt) {
        this.nugget = nugget;
        this.author = author;
        this.isRead = isRead;
        this.isBookmarked = isBookmarked;
        this.isLiked = isLiked;
        this.isConsumed = isConsumed;
        this.classificationType = classificationType;
        this.createdAt = createdAt;
        this.refreshedAt = refreshedAt;
    }

    public User getAuthor() {
        return author;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public long getConsumedAt() {
        return consumedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getFeedAgreedAt() {
        return feedAgreedAt;
    }

    public long getIsConsumed() {
        return isConsumed;
    }

    public Nugget getNugget() {
        return nugget;
    }

    public long getPinnedAt() {
        return pinnedAt;
    }

    public long getRefreshedAt() {
        return refreshedAt;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * The getter name carries a doubled "Is" while its setter is setNuggetBlocked; both work on
     * the isNuggetBlocked field.
     */
    public boolean isIsNuggetBlocked() {
        return isNuggetBlocked;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isShowBubble() {
        return showBubble;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public void setConsumedAt(long consumedAt) {
        this.consumedAt = consumedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFeedAgreedAt(long feedAgreedAt) {
        this.feedAgreedAt = feedAgreedAt;
    }

    public void setIsConsumed(long isConsumed) {
        this.isConsumed = isConsumed;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public void setNuggetBlocked(boolean nuggetBlocked) {
        isNuggetBlocked = nuggetBlocked;
    }

    public void setPinnedAt(long pinnedAt) {
        this.pinnedAt = pinnedAt;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public void setShowBubble(boolean showBubble) {
        this.showBubble = showBubble;
    }
}
