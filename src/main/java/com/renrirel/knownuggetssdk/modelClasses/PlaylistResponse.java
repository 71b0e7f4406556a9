/*
 * Holds a playlist reply: status, count, course id, a SCORM flag, and the nuggets and authors
 * lists. Both constructors set courseId to "" and isScorm to false.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaylistResponse implements Serializable {
    public int status, count;
    public String courseId;
    public List<Nugget> nuggets;
    public List<User> authors;
    public boolean isScorm;

    /**
     * nuggets and authors stay null here, so callers must check them before use.
     */
    public PlaylistResponse(){
        status = 0;
        count = 0;
        courseId = "";
        isScorm = false;
    }

    /**
     * count is stored as given and is not checked against the size of nuggets.
     */
    public PlaylistResponse(int status, int count, List<Nugget> nuggets, List<User> authors) {
        courseId = "";
        isScorm = false;
        this.status = status;
        this.count = count;
        this.nuggets = nuggets;
        this.authors = authors;
    }

    public int getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    public List<Nugget> getNuggets() {
        return nuggets;
    }

    public List<User> getAuthors() {
        return authors;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Takes an ArrayList even though the field and getNuggets use List, so callers holding another
     * List type must convert it first.
     */
    public void setNuggets(ArrayList<Nugget> nuggets) {
        this.nuggets = nuggets;
    }

    public void setAuthors(List<User> authors) {
        this.authors = authors;
    }

    public boolean isScorm() {
        return isScorm;
    }

    public void setScorm(boolean scorm) {
        isScorm = scorm;
    }
}
