/*
 * Pairs a type string with a feed item as one event. Both values are set by the constructor and
 * can be replaced through setters, with no null checks.
 */
package com.renrirel.knownuggetssdk.bus.events;

import com.renrirel.knownuggetssdk.modelClasses.FeedItem;

public class FeedItemEvent {

    private String type;
    private FeedItem feedItem;

    public FeedItemEvent(String type, FeedItem feedItem) {
        this.type = type;
        this.feedItem = feedItem;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }

    public String getType() {
        return type;
    }

    public void setFeedItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public void setType(String type) {
        this.type = type;
    }
}
