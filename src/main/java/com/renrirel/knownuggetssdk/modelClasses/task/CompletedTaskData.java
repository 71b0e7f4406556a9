/*
 * Plain holder for a completed task's group id, author, classification type and creation time, all
 * strings that stay null until set; it does not implement Serializable.
 */
package com.renrirel.knownuggetssdk.modelClasses.task;

public class CompletedTaskData {
    private String groupId;
    private String author;
    private String classificationType;
    /**
     * The creation time is kept as text here, while TaskStatus stores its own as a long.
     */
    private String createdAt;

    public CompletedTaskData() {
    }

    public String getAuthor() {
        return author;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
