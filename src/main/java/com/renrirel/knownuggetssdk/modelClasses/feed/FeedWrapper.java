/*
 * Carries a single Nugget and User alongside lists of nuggets and users, with plain getters and
 * setters and no logic of its own. The constructor starts both lists empty, but nugget and user
 * stay null until they are set.
 */
package com.renrirel.knownuggetssdk.modelClasses.feed;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.List;

public class FeedWrapper {

    private Nugget nugget;
    private User user;
    private ArrayList<Nugget> nuggets;
    private List<User> users;

    public FeedWrapper() {
        this.nuggets = new ArrayList<>();
        this.users = new ArrayList<>();
    }

    public Nugget getNugget() {
        return nugget;
    }

    /**
     * Returns the stored list itself, so adding to it changes this wrapper.
     */
    public ArrayList<Nugget> getNuggets() {
        return nuggets;
    }

    public User getUser() {
        return user;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public void setNuggets(ArrayList<Nugget> nuggets) {
        this.nuggets = nuggets;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
