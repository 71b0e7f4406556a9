/*
 * Carries one search result: a list of hits, a list of Nugget results, a total count and a success
 * flag, all public and also reachable through getters and setters.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse {


    public List<Hit> getHits() {
        return hits;
    }

    public void setHits(List<Hit> hits) {
        this.hits = hits;
    }

    public ArrayList<Nugget> getResults() {
        return results;
    }

    public void setResults(ArrayList<Nugget> results) {
        this.results = results;
    }

    /**
     * Has no initializer, so hits stays null until setHits runs, while results starts as an empty
     * list.
     */
    public List<Hit> hits;
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int total = 0;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean success = false;
    public ArrayList<Nugget> results = new ArrayList<>();


}
