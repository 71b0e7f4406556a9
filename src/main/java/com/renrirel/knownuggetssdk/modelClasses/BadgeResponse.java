/*
 * Wraps a list of Badge results with a createdAt time. The list starts empty, and the constructor
 * and setter keep the caller's list reference instead of copying it.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.List;

public class BadgeResponse {

    private long createdAt = 0;
    private List<Badge> results = new ArrayList<>();

    public BadgeResponse() {
    }

    public BadgeResponse(long createdAt, List<Badge> results) {
        this.createdAt = createdAt;
        this.results = results;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public List<Badge> getResults() {
        return results;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setResults(List<Badge> results) {
        this.results = results;
    }


}
