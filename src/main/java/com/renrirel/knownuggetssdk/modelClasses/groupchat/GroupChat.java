/*
 * Records one group message as a serializable bean, holding its Group, text, createdAt value and
 * status, built either empty or through the four-argument constructor. Because group is written
 * along with the message, Java serialization needs Group to be serializable too. The empty
 * constructor leaves every reference null and createdAt at 0.
 */
package com.renrirel.knownuggetssdk.modelClasses.groupchat;

import com.renrirel.knownuggetssdk.modelClasses.Group;

import java.io.Serializable;

public class GroupChat implements Serializable {
    private long createdAt;
    private Group group;
    private String message;
    private String status;

    public GroupChat(Group group, String message, long createdAt, String status) {
        this.group = group;
        this.message = message;
        this.createdAt = createdAt;
        this.status = status;
    }

    public GroupChat() {
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public Group getGroup() {
        return this.group;
    }

    public String getMessage() {
        return this.message;
    }

    public String getStatus() {
        return this.status;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
