/*
 * Groups the lists that make up shared history remarks: the remarks themselves, two lists of user
 * IDs and the task images, held as private fields behind getters and setters.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;

public class SharedHistoryRemarkWrapper {

    private ArrayList<HistoryRemark> sharedHistoryRemarks;
    private ArrayList<String> userIds;
    private ArrayList<String> remarkUserIds;
    private ArrayList<TaskImage> taskImages;

    /**
     * Leaves all four lists null, so each must be set before a caller iterates what its getter
     * returns.
     */
    public SharedHistoryRemarkWrapper() {
    }

    /**
     * Returns the stored list, not a copy, so changes the caller makes alter this wrapper's
     * contents.
     */
    public ArrayList<HistoryRemark> getSharedHistoryRemarks() {
        return sharedHistoryRemarks;
    }

    public void setSharedHistoryRemarks(ArrayList<HistoryRemark> sharedHistoryRemarks) {
        this.sharedHistoryRemarks = sharedHistoryRemarks;
    }

    public ArrayList<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(ArrayList<String> userIds) {
        this.userIds = userIds;
    }

    public ArrayList<String> getRemarkUserIds() {
        return remarkUserIds;
    }

    public void setRemarkUserIds(ArrayList<String> remarkUserIds) {
        this.remarkUserIds = remarkUserIds;
    }

    public ArrayList<TaskImage> getTaskImages() {
        return taskImages;
    }

    public void setTaskImages(ArrayList<TaskImage> taskImages) {
        this.taskImages = taskImages;
    }
}
