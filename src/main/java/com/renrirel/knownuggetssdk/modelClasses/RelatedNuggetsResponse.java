/*
 * Holds a related-nuggets reply: a count with nuggets and authors lists, all stored as given.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.List;

public class RelatedNuggetsResponse {
    public int count;
    public List<Nugget> nuggets;
    public List<User> authors;

    /**
     * Only count is set, to 0. nuggets and authors stay null, and count is never derived from the
     * list size.
     */
    public RelatedNuggetsResponse() {
        count = 0;
    }

    public RelatedNuggetsResponse(int count, List<Nugget> nuggets, List<User> authors) {
        this.count = count;
        this.nuggets = nuggets;
        this.authors = authors;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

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
