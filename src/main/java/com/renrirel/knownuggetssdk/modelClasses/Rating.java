/*
 * Holds a rating scale: a minimum and maximum number, each with its own label.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class Rating implements Serializable {
    /**
     * The fields are package-private, so classes in this package can read and change them without
     * the setters.
     */
    int minRating, maxRating;
    String labelMinRating, labelMaxRating;

    /**
     * Labels start as "" while both numbers stay 0. Nothing here requires minRating to be less
     * than maxRating.
     */
    public Rating() {
        labelMinRating = "";
        labelMaxRating = "";
    }

    public Rating(int minRating, int maxRating, String labelMinRating, String labelMaxRating) {
        this.minRating = minRating;
        this.maxRating = maxRating;
        this.labelMinRating = labelMinRating;
        this.labelMaxRating = labelMaxRating;
    }

    public int getMinRating() {
        return minRating;
    }

    public void setMinRating(int minRating) {
        this.minRating = minRating;
    }

    public int getMaxRating() {
        return maxRating;
    }

    public void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
    }

    public String getLabelMinRating() {
        return labelMinRating;
    }

    public void setLabelMinRating(String labelMinRating) {
        this.labelMinRating = labelMinRating;
    }

    public String getLabelMaxRating() {
        return labelMaxRating;
    }

    public void setLabelMaxRating(String labelMaxRating) {
        this.labelMaxRating = labelMaxRating;
    }


}
