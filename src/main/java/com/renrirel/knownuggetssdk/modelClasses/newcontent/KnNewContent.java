/*
 * Holds one new-content entry as a title, a nuggetId, a type, an author name, a creation time and
 * a leave request response. The fields are public, so code can read or write them directly as well
 * as through the getters and setters, which only return or store the value; strings start as ""
 * and createdAt as 0.
 */
package com.renrirel.knownuggetssdk.modelClasses.newcontent;

public class KnNewContent {
    public String title = "";
    public String nuggetId = "";
    public String type = "";
    public String authorName = "";
    public long createdAt = 0;
    public String leaveRequestResponse = "";


    public String getAuthorName() {
        return authorName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getLeaveRequestResponse() {
        return leaveRequestResponse;
    }

    public String getNuggetId() {
        return nuggetId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setLeaveRequestResponse(String leaveRequestResponse) {
        this.leaveRequestResponse = leaveRequestResponse;
    }

    public void setNuggetId(String nuggetId) {
        this.nuggetId = nuggetId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
