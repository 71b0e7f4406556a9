/*
 * Carries three long point totals named general, overall and training, each starting at 0 and read
 * or replaced only through its getter and setter; being Serializable, all three travel with it.
 */
package com.renrirel.knownuggetssdk.modelClasses.leaderBoard;

import java.io.Serializable;

public class LeaderBoardPoints implements Serializable {
    private long general;
    private long overall;
    private long training;

    public long getGeneral() {
        return general;
    }

    public long getOverall() {
        return overall;
    }

    public long getTraining() {
        return training;
    }

    public void setGeneral(long general) {
        this.general = general;
    }

    public void setOverall(long overall) {
        this.overall = overall;
    }

    public void setTraining(long training) {
        this.training = training;
    }
}
