/*
 * Carries one leaderboard result: a list of users plus a creation time, with an empty list and
 * zero as the defaults.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.List;

public class OverallLeaderboardResponse {
    private List<User> results = new ArrayList<>();
    private long createdAt = 0;

    public OverallLeaderboardResponse() {
    }

    /**
     * Stores the given list itself, not a copy; a null argument replaces the empty default.
     */
    public OverallLeaderboardResponse(long createdAt, List<User> results) {
        this.createdAt = createdAt;
        this.results = results;
    }

    public List<User> getResults() {
        return results;
    }

    public void setResults(List<User> results) {
        this.results = results;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
