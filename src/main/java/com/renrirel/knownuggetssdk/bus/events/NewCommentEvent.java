package com.renrirel.knownuggetssdk.bus.events;

import com.renrirel.knownuggetssdk.modelClasses.Comment;

/**
 * A comment posted on a nugget; the open comments screen adds it to its list.
 */
public class NewCommentEvent {

    private final Comment comment;

    public NewCommentEvent(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
