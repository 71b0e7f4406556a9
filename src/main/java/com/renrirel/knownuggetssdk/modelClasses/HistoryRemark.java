package com.renrirel.knownuggetssdk.modelClasses;

import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One remark of a task's history (.../historyRemarks/<push key>): the text, the progress given with
 * it, the image URLs, when and by whom. The key and the user are filled in by the reader; two
 * remarks with the same key are the same remark.
 */
public class HistoryRemark {

    private String key;
    private String remarks;
    private String progress;
    private ArrayList<String> images;
    private long createdAt;
    private String userId;
    private User user;

    public HistoryRemark() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("userId")
    public String getUserID() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HistoryRemark) || key == null) return false;
        return key.equals(((HistoryRemark) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
