/*
 * Holds one entry of a user's course feed. The feed listeners read it with
 * getValue(MyCourses.class) and attach it to the Course read for it. The no-argument constructor
 * gives strings empty values, numbers zero, isCompleted false and an empty progress map. The key
 * is filled from the snapshot key after mapping. Implements Serializable.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.model.data;

import java.io.Serializable;
import java.util.HashMap;

public class MyCourses implements Serializable {


    /**
     * Fields are package-private, so Firebase maps them through the public accessors.
     */
    String key;
    String classificationType;
    long createdAt;
    String miniThumbnail;
    long refreshedAt;
    String thumbnail;
    /**
     * Nested maps from the entry's progress child; empty by default.
     */
    HashMap<String,HashMap<String,Object>> progress;
    boolean isCompleted;

    /**
     * Needed by Firebase for getValue(MyCourses.class); these defaults stay for properties the
     * stored entry lacks.
     */
    public MyCourses() {
        key= "";
        classificationType = "";
        createdAt = 0;
        miniThumbnail = "";
        refreshedAt = 0;
        thumbnail = "";
        this.isCompleted = false;
        progress = new HashMap<>();
    }

    /**
     * progress ends up as the passed map, which may be null; isCompleted stays false.
     */
    public MyCourses(String key, String classificationType, long createdAt, String miniThumbnail, long refreshedAt, String thumbnail, HashMap<String, HashMap<String, Object>> progress) {
        this.key = key;
        this.classificationType = classificationType;
        this.createdAt = createdAt;
        this.miniThumbnail = miniThumbnail;
        this.refreshedAt = refreshedAt;
        this.thumbnail = thumbnail;
        this.progress = new HashMap<>();
        this.progress = progress;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getMiniThumbnail() {
        return miniThumbnail;
    }

    public void setMiniThumbnail(String miniThumbnail) {
        this.miniThumbnail = miniThumbnail;
    }

    public long getRefreshedAt() {
        return refreshedAt;
    }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public HashMap<String, HashMap<String, Object>> getProgress() {
        return progress;
    }

    public void setProgress(HashMap<String, HashMap<String, Object>> progress) {
        this.progress = progress;
    }

    /**
     * getIsCompleted and setIsCompleted both map to the stored property isCompleted.
     */
    public boolean getIsCompleted() {
        return isCompleted;
    }

    public void setIsCompleted(boolean completed) {
        this.isCompleted = completed;
    }

}
