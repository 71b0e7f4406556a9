/*
 * A single-field bean; results stays null when the response node has no results list, so callers
 * must check it before iterating.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.List;

/**
 * The server's answer under leaderboardRequest/response/<key>: one page of ranked users.
 */
public class LeaderboardResponse {
    private List<User> results;

    public LeaderboardResponse() {
    }

    public List<User> getResults() {
        return results;
    }

    public void setResults(List<User> results) {
        this.results = results;
    }
}
