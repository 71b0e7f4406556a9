/*
 * Serializable description of one downloadable task attachment, with its download URL, content
 * type and title, and it is compared by value.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class TaskItem implements Serializable {
    /**
     * Starts all three fields as empty strings rather than null, whereas the three-argument
     * constructor stores whatever it receives, null included.
     */
    public TaskItem() {
        downloadUrl = "";
        contentType = "";
        title = "";
    }

    public TaskItem(String downloadUrl, String contentType, String title) {

        this.downloadUrl = downloadUrl;
        this.contentType = contentType;
        this.title = title;
    }

    private String downloadUrl;

    private String contentType;

    private String title;

    public String getContentType() {
        return contentType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof lets a subclass instance equal a TaskItem when all three fields match.
        if (!(o instanceof TaskItem)) return false;

        TaskItem taskItem = (TaskItem) o;

        // Each field check treats two nulls as equal and a null against a non-null as different.
        if (downloadUrl != null ? !downloadUrl.equals(taskItem.downloadUrl) : taskItem.downloadUrl != null)
            return false;
        if (contentType != null ? !contentType.equals(taskItem.contentType) : taskItem.contentType != null)
            return false;
        return title != null ? title.equals(taskItem.title) : taskItem.title == null;

    }

    @Override
    public int hashCode() {
        // Combines the field hashes as (url * 31 + type) * 31 + title, counting null as 0, so an
        // item whose fields are all null hashes to 0. Because the fields are mutable, changing one
        // after the item is used as a hash key leaves it in the wrong bucket.
        int result = downloadUrl != null ? downloadUrl.hashCode() : 0;
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    public void setDownloadUrl(String s) {
        downloadUrl = s;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
