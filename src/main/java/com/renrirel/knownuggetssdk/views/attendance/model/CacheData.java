/*
 * Plain holder pairing a key with a timestamp; the no-argument constructor gives an empty key and
 * a zero timestamp, for mappers that need such a constructor.
 */
package com.renrirel.knownuggetssdk.views.attendance.model;

public class CacheData {

    String key;
    long timestamp;

    public CacheData() {
        key = "";
        timestamp = 0;
    }

    public CacheData(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
