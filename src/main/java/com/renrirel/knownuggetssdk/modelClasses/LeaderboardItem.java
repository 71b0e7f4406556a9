/*
 * A mutable row holder with no checks; all three fields start null or 0 and are filled through
 * setters.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One row of a leaderboard (written from its callers, the leaderboard views and adapters): the
 * user, the score and the badge the score counts towards.
 */
public class LeaderboardItem {
    private User user;
    private long score;
    /**
     * The leading underscore carries into the accessor names get_badge and set_badge, so under
     * Java bean naming the property is "_badge".
     */
    private Badge _badge;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public Badge get_badge() {
        return _badge;
    }

    public void set_badge(Badge badge) {
        this._badge = badge;
    }
}
