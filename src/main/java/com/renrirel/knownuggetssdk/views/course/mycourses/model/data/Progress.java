/*
 * Holds one progress record with defaults that avoid nulls: empty strings, zero numbers, skipped
 * false and an empty overrides map. The four-argument constructor sets key, skipped, startedAt and
 * status. It fills result, score and overrides as the default constructor does and leaves agreedAt
 * and attempted at 0. Implements Serializable.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.model.data;

import java.io.Serializable;
import java.util.HashMap;

public class Progress implements Serializable {
    String key;
    boolean skipped;
    long startedAt;
    String status;
    long agreedAt;
    long attempted;
    String result;
    /**
     * Kept as a String, so any numeric use needs parsing; empty by default.
     */
    String score;
    /**
     * Declared raw; getOverrides and setOverrides expose it as a String-to-Object map.
     */
    HashMap overrides;

    /**
     * The no-argument constructor lets bean mappers such as Firebase's create instances, which
     * then keep these defaults for absent properties.
     */
    public Progress() {
        key = "";
        skipped = false;
        startedAt = 0;
        status = "";
        agreedAt = 0;
        attempted = 0;
        result = "";
        score = "";
        overrides = new HashMap<>();
    }

    /**
     * agreedAt and attempted are not parameters and stay 0.
     */
    public Progress(String key, boolean skipped, long startedAt, String status) {
        this.result = "";
        this.score = "";
        this.overrides = new HashMap<>();
        this.key = key;
        this.skipped = skipped;
        this.startedAt = startedAt;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getAttempted() {
        return attempted;
    }

    public void setAttempted(long attempted) {
        this.attempted = attempted;
    }

    public long getAgreedAt() {
        return agreedAt;
    }

    public void setAgreedAt(long agreedAt) {
        this.agreedAt = agreedAt;
    }

    public HashMap<String, Object> getOverrides() {
        return overrides;
    }

    public void setOverrides(HashMap<String, Object> overrides) {
        this.overrides = overrides;
    }
}
