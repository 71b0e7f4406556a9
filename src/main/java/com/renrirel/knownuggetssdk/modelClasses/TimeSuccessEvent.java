/*
 * Holds a check-in's key and timestamp, which default to an empty key and 0, each set and read
 * through its own accessor pair.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class TimeSuccessEvent {
    String checkInKey = "";

    public String getCheckInKey() {
        return checkInKey;
    }

    public void setCheckInKey(String checkInKey) {
        this.checkInKey = checkInKey;
    }

    public long getCheckInTimeStamp() {
        return checkInTimeStamp;
    }

    public void setCheckInTimeStamp(long checkInTimeStamp) {
        this.checkInTimeStamp = checkInTimeStamp;
    }

    long checkInTimeStamp = 0;
}
