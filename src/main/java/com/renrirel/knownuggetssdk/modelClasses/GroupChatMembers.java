/*
 * Single-field bean; key stays null until setKey is called after construction.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One member entry of a group chat; the key is the member's user id.
 */
public class GroupChatMembers {
    private String key;

    public GroupChatMembers() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
