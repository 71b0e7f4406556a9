/*
 * Describes one leaderboard entry through text fields that start as empty strings, a points object
 * and a user that start null, and a rank held internally as a long.
 */
package com.renrirel.knownuggetssdk.modelClasses.leaderBoard;

import com.renrirel.knownuggetssdk.modelClasses.User;

import java.io.Serializable;

public class LeaderBoardResult implements Serializable {
    private String id = "";
    private String name = "";
    private String avatar = "";
    private String department = "";
    private String designation = "";
    private LeaderBoardPoints points;
    private User user;
    private long rank;

    public String getAvatar() {
        return avatar;
    }

    public String getDepartment() {
        return department;
    }

    public String getDesignation() {
        return designation;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LeaderBoardPoints getPoints() {
        return points;
    }

    /**
     * The long rank is boxed on the way out, so callers receive a Long even though the declared
     * type is Object.
     */
    public Object getRank() {
        return rank;
    }

    public User getUser() {
        return user;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(LeaderBoardPoints points) {
        this.points = points;
    }

    /**
     * A String rank is stored as 0 whatever its text, e.g. "12" gives 0; any other value is
     * unboxed as a Long, e.g. a Long 12 gives 12, so callers must pass a String or a Long here.
     */
    public void setRank(Object rank) {
        if (rank instanceof String) {
            this.rank = 0L;
        } else {
            this.rank = (long) rank;
        }
    }

    public void setUser(User user) {
        this.user = user;
    }
}
