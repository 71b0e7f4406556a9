/*
 * Wraps a reply as a count, a result list and a success flag. count is stored apart from the list
 * and may differ from its size; results is null until set, and success starts false.
 */
package com.renrirel.knownuggetssdk.modelClasses.leaderBoard;

import java.util.List;

public class LeaderBoardResponse {
    private long count;
    private List<LeaderBoardResult> results;
    private boolean success;

    public long getCount() {
        return count;
    }

    public List<LeaderBoardResult> getResults() {
        return results;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setResults(List<LeaderBoardResult> results) {
        this.results = results;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
