/*
 * Holds one course's data as a mutable, serializable bean: identity strings, image links,
 * sub-course counts, a creation time, language settings, progress entries and nugget entries. The
 * default constructor starts every string at "" and every collection empty. The five-argument
 * constructor runs it first, then overwrites five fields with its arguments. Equality and hashing
 * follow courseId only, so set it before the object goes into a hash-based set or map.
 */
package com.renrirel.knownuggetssdk.modelClasses.course;

import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CourseDetail implements Serializable {
    /**
     * These fields have no access modifier, like every other field here except languageEnabled and
     * languages, so code in the same package can write them without going through the setters.
     */
    String courseId, title, description, imageUrl, miniThumbnail, thumbnail;
    boolean isIsScorm, shouldConsumeInSequence;
    private boolean languageEnabled;
    /**
     * Maps a key to a map of named values; nothing in this class reads or checks the contents, and
     * the default constructor starts it empty rather than null.
     */
    private HashMap<String, HashMap<String, Object>> languages;
    /**
     * Stored as given: neither the constructors nor the setters keep completedSubCourse between 0
     * and totalSubCourse.
     */
    int totalSubCourse, completedSubCourse;
    long createdAt;
    ArrayList<Progress> progressList;
    ArrayList<CourseDetailNugget> nuggets;

    public CourseDetail() {
        this.courseId = "";
        this.title = "";
        this.description = "";
        this.imageUrl = "";
        this.miniThumbnail = "";
        this.thumbnail = "";
        this.isIsScorm = false;
        this.totalSubCourse = 0;
        this.completedSubCourse = 0;
        this.createdAt = 0;
        this.shouldConsumeInSequence = false;
        this.languageEnabled = false;
        this.languages = new HashMap<>();
        this.nuggets = new ArrayList<>();
        this.progressList = new ArrayList<>();
    }

    public CourseDetail(String title, String description, String imageUrl, int totalSubCourse, int completedSubCourse) {
        // Runs the default constructor first, so the fields not passed here, courseId included,
        // keep their "" or empty defaults. For example, new CourseDetail("Intro", "d", "u", 5, 2)
        // has courseId "", so it equals any other instance still holding "" until setCourseId is
        // called.
        this();
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.totalSubCourse = totalSubCourse;
        this.completedSubCourse = completedSubCourse;
    }

    /**
     * Equality rests on courseId alone. hashCode also rests on courseId alone, so equal objects hash
     * the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        // Comparing exact classes means an instance of a subclass is never equal to a
        // CourseDetail, even with the same courseId.
        if (obj == null || getClass() != obj.getClass()) return false;

        CourseDetail pkgEnrolledFeed = (CourseDetail) obj;

        // A null courseId makes this false even when the other side is also null, so only the
        // identity check above can return true for such an object.
        return this.courseId != null && this.courseId.equals(pkgEnrolledFeed.courseId);
    }

    @Override
    public int hashCode() {
        // Null maps to 0, which keeps objects with a null courseId hashable without throwing.
        return courseId != null ? courseId.hashCode() : 0;
    }

    public int getCompletedSubCourse() {
        return completedSubCourse;
    }

    public String getCourseId() {
        return courseId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the stored map itself, not a copy, so changes the caller makes to it change this
     * object.
     */
    public HashMap<String, HashMap<String, Object>> getLanguages() {
        return languages;
    }

    public String getMiniThumbnail() {
        return miniThumbnail;
    }

    /**
     * Like getLanguages, hands out the stored list, so adding or removing nuggets through it edits
     * this course.
     */
    public ArrayList<CourseDetailNugget> getNuggets() {
        return nuggets;
    }

    public ArrayList<Progress> getProgressList() {
        return progressList;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalSubCourse() {
        return totalSubCourse;
    }

    public boolean isIsScorm() {
        return isIsScorm;
    }

    public boolean isLanguageEnabled() {
        return languageEnabled;
    }

    public boolean isShouldConsumeInSequence() {
        return shouldConsumeInSequence;
    }

    public void setCompletedSubCourse(int completedSubCourse) {
        this.completedSubCourse = completedSubCourse;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsScorm(boolean isScorm) {
        isIsScorm = isScorm;
    }

    public void setLanguageEnabled(boolean languageEnabled) {
        this.languageEnabled = languageEnabled;
    }

    /**
     * Stores the reference given, which may be null and so replace the empty map the constructor
     * set.
     */
    public void setLanguages(HashMap<String, HashMap<String, Object>> languages) {
        this.languages = languages;
    }

    public void setMiniThumbnail(String miniThumbnail) {
        this.miniThumbnail = miniThumbnail;
    }

    public void setNuggets(ArrayList<CourseDetailNugget> nuggets) {
        this.nuggets = nuggets;
    }

    public void setProgressList(ArrayList<Progress> progressList) {
        this.progressList = progressList;
    }

    public void setShouldConsumeInSequence(boolean shouldConsumeInSequence) {
        this.shouldConsumeInSequence = shouldConsumeInSequence;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalSubCourse(int totalSubCourse) {
        this.totalSubCourse = totalSubCourse;
    }
}
