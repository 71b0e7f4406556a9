/*
 * Built either empty and filled by setNugget and setAuthor, or whole through the six-argument
 * constructor; the four state values have no setters, so afterwards only isRead can change, by
 * writing the public field.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One row of the nugget lists (bookmarks, saved offline, search, my nuggets, related nuggets,
 * incidents): the nugget, its author and the user's state for it. {@code isRead} is whether the
 * user has consumed the nugget; the lists show read rows in the plain style.
 */
public class FeedListItem {
    private Nugget nugget;
    private User author;
    /**
     * Public, and isRead() returns it, so a direct write shows in the getter at once.
     */
    public boolean isRead;
    private boolean bookmarked;
    private boolean liked;
    /**
     * 0 after the empty constructor, as nothing else sets it.
     */
    private long consumedAt;

    public FeedListItem() {
    }

    public FeedListItem(Nugget nugget, User author, boolean isRead, boolean bookmarked, boolean liked, long consumedAt) {
        this.nugget = nugget;
        this.author = author;
        this.isRead = isRead;
        this.bookmarked = bookmarked;
        this.liked = liked;
        this.consumedAt = consumedAt;
    }

    public Nugget getNugget() {
        return nugget;
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public boolean isLiked() {
        return liked;
    }

    public long getConsumedAt() {
        return consumedAt;
    }
}
