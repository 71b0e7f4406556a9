/*
 * Immutable pair: both references are fixed at construction and neither is checked for null, so
 * either getter returns null if the caller passed null.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * A comment of a nugget with the user who wrote it, as the comment lists show them.
 */
public class CommentListItem {

    private final Comment comment;
    private final User user;

    public CommentListItem(Comment comment, User user) {
        this.comment = comment;
        this.user = user;
    }

    public Comment getComment() {
        return comment;
    }

    public User getUser() {
        return user;
    }
}
