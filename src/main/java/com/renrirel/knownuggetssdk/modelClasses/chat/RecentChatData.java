/*
 * A mutable row that holds either a user or a group beside its recent-chat entry. It compares by
 * recentChatId alone, so list and set lookups find a row by its id whatever else the row holds.
 */
package com.renrirel.knownuggetssdk.modelClasses.chat;

import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.Objects;

/**
 * A row of the chat lists: a user or a group ("user" / "group"), the id its recent-chat entry is
 * kept under, that entry once matched, and whether the chat is muted. Rows with the same id are the
 * same chat.
 */
public class RecentChatData {

    private String type;
    private String recentChatId;
    private User user;
    private Group group;
    private RecentChat recentChat;
    private boolean muted;

    public RecentChatData() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRecentChatId() {
        return recentChatId;
    }

    public void setRecentChatId(String recentChatId) {
        this.recentChatId = recentChatId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public RecentChat getRecentChat() {
        return recentChat;
    }

    public void setRecentChat(RecentChat recentChat) {
        this.recentChat = recentChat;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** The user's full name, or the group's name. */
    public String getName() {
        // A set user wins over a set group; with neither set, the result is null.
        if (user != null) return user.getFullName();
        return group != null ? group.getName() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A row with a null id equals only itself: two distinct rows whose ids are both null
        // compare unequal.
        if (!(o instanceof RecentChatData) || recentChatId == null) return false;
        // Rows for id "u1", one holding a user and the other a group, are equal here.
        return recentChatId.equals(((RecentChatData) o).recentChatId);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, giving 0 for a null id, so rows that are equal
        // always share a hash.
        return Objects.hashCode(recentChatId);
    }
}
