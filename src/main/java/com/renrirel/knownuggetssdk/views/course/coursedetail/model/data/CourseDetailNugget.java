/*
 * Holds one course entry as the presenter uses it: a key that links the entry to progress records
 * and to fetched nuggets, a sort order, a creation time, a classification and a mandatory flag.
 * The fetched Nugget and its Progress are filled in later through setters. Because the class is
 * Serializable, serializing an entry also serializes its nugget and progress fields.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.model.data;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;

import java.io.Serializable;

public class CourseDetailNugget implements Serializable {
    private Nugget nugget;
    /**
     * Starts empty rather than null because the presenter calls getKey().equals(...) on it, and a
     * null set through setKey would throw there.
     */
    private String key = "";
    /**
     * The presenter sorts its list in ascending order of this value.
     */
    private long order;
    private long createdAt;
    private String classificationType = "";
    private Progress progress;
    private boolean mandatory;


    /**
     * Leaves the key and classification empty and the nugget and progress null until the setters
     * fill them.
     */
    public CourseDetailNugget(){
        createdAt = 0;
    }
    public CourseDetailNugget(String classificationType, long createdAt, boolean mandatory, long order) {
        this.classificationType = classificationType;
        this.createdAt = createdAt;
        this.mandatory = mandatory;
        this.order= order;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getKey() {
        return key;
    }

    public Nugget getNugget() {
        return nugget;
    }

    public long getOrder() {
        return order;
    }

    public Progress getProgress() {
        return progress;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }
}
