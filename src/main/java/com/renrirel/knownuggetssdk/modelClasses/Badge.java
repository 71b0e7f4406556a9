/*
 * Represents an achievement badge with display text, an owning organization, a maximum score, the
 * user's score and a creation time. key starts as an empty string and the full constructor does
 * not set it, so a badge built that way keeps key "" until setKey is called. Equality and hashing
 * cover all nine fields. The class does not implement Serializable.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class Badge {
    private String avatar = "";
    private String description = "";
    private String key = "";
    private String message = "";
    private String name = "";
    private String organization = "";
    /**
     * Both scores are plain ints with no bounds check, and nothing here keeps myScore at or below
     * maxScore.
     */
    private int maxScore = 0;
    private int myScore = 0;
    private long createdAt = 0;

    public Badge() {
    }

    public Badge(String avatar, String description, String message, String name, String organization, int maxScore, int myScore, long createdAt) {
        this.avatar = avatar;
        this.description = description;
        this.message = message;
        this.name = name;
        this.organization = organization;
        this.maxScore = maxScore;
        this.myScore = myScore;
        this.createdAt = createdAt;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public String getMessage() {
        return message;
    }

    public int getMyScore() {
        return myScore;
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so an instance of a subclass can compare equal when every field
        // matches.
        if (!(o instanceof Badge)) return false;

        Badge badge = (Badge) o;

        if (maxScore != badge.maxScore) return false;
        if (myScore != badge.myScore) return false;
        if (createdAt != badge.createdAt) return false;
        // key is used without a null check here and in hashCode, so setKey(null) makes both throw
        // NullPointerException. Every other String field is compared in a null-safe way.
        if (!key.equals(badge.key)) return false;
        if (avatar != null ? !avatar.equals(badge.avatar) : badge.avatar != null) return false;
        if (description != null ? !description.equals(badge.description) : badge.description != null)
            return false;
        if (message != null ? !message.equals(badge.message) : badge.message != null) return false;
        if (name != null ? !name.equals(badge.name) : badge.name != null) return false;
        return organization != null ? organization.equals(badge.organization) : badge.organization == null;
    }

    @Override
    public int hashCode() {
        // Starts from key and mixes in each further field with the usual multiply-by-31 step. It
        // uses the same set of fields that equals checks, so equal badges get the same hash.
        int result = key.hashCode();
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (organization != null ? organization.hashCode() : 0);
        result = 31 * result + maxScore;
        result = 31 * result + myScore;
        // Folds the long into an int with an XOR of its high and low halves. For a createdAt of 1
        // the high half is 0, so this step adds 1.
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        return result;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMyScore(int myScore) {
        this.myScore = myScore;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
