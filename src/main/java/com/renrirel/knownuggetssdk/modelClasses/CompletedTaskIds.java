/*
 * Nothing here keeps the two lists the same length; callers adding a key must add its author at
 * the same index, or lookups by index pair the wrong author or run past the end.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;

/**
 * The keys of the user's completed tasks and, index for index, their authors.
 */
public class CompletedTaskIds {
    private ArrayList<String> nuggetIds = new ArrayList<>();
    private ArrayList<String> authorIds = new ArrayList<>();

    public ArrayList<String> getNuggetIds() {
        return nuggetIds;
    }

    public void setNuggetIds(ArrayList<String> nuggetIds) {
        this.nuggetIds = nuggetIds;
    }

    public ArrayList<String> getAuthorIds() {
        return authorIds;
    }

    public void setAuthorIds(ArrayList<String> authorIds) {
        this.authorIds = authorIds;
    }
}
