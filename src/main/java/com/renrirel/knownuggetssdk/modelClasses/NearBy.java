/*
 * A Serializable pair of long durations in seconds, both 0 until set or mapped; a zero here means
 * the stored map either lacked the value or gave 0.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * The user's nearby-beacon settings (the user node's "nearBy" map): how long a beacon scan runs
 * and how often the scan alarm fires, in seconds.
 */
public class NearBy implements java.io.Serializable {
    private long alarmTimerSec;
    private long scanningTimerSec;

    public long getAlarmTimerSec() {
        return alarmTimerSec;
    }

    public void setAlarmTimerSec(long alarmTimerSec) {
        this.alarmTimerSec = alarmTimerSec;
    }

    public long getScanningTimerSec() {
        return scanningTimerSec;
    }

    public void setScanningTimerSec(long scanningTimerSec) {
        this.scanningTimerSec = scanningTimerSec;
    }
}
