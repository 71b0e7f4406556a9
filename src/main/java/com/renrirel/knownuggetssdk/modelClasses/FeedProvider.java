/*
 * Both lists start empty and non-null; nothing keeps them the same length, so whoever adds nugget
 * i must add its author at index i, and the setters accept null.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.List;

/**
 * The nuggets of a list and their authors, index for index (written from its callers,
 * BookmarksView and SavedOfflineView).
 */
public class FeedProvider {
    private List<Nugget> nuggets = new ArrayList<>();
    private List<User> authors = new ArrayList<>();

    public List<Nugget> getNuggets() {
        return nuggets;
    }

    public void setNuggets(List<Nugget> nuggets) {
        this.nuggets = nuggets;
    }

    public List<User> getAuthors() {
        return authors;
    }

    public void setAuthors(List<User> authors) {
        this.authors = authors;
    }
}
