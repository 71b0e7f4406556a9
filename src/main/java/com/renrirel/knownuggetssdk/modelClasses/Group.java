/*
 * Mutable Serializable bean; admin has only a getter, so nothing in this class ever assigns it and
 * it stays null unless filled from outside.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.List;

/**
 * A chat group of the organization; the key and the member ids (the keys under its members node) are set by the reader, and muted is the user's own setting.
 */
public class Group implements Serializable {

    private String key;
    private String name;
    private String originalAvatar;
    /**
     * Primitive flags, false until set.
     */
    private boolean archived;
    private boolean muted;
    /**
     * Null until set and not checked against admin, so a caller should not assume the admin id
     * appears in it.
     */
    private List<String> memberIds;
    private String admin;

    public Group() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalAvatar() {
        return originalAvatar;
    }

    public void setOriginalAvatar(String originalAvatar) {
        this.originalAvatar = originalAvatar;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Returns the list held, not a copy, so caller edits change this group's members.
     */
    public List<String> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<String> memberIds) {
        this.memberIds = memberIds;
    }

    public String getAdmin() {
        return admin;
    }
}
