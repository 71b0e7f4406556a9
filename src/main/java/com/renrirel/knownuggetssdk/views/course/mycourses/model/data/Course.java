/*
 * Holds one course node as read by Firebase's getValue(Course.class), plus the user's feed entry
 * attached after the read. The no-argument constructor gives every string an empty value, every
 * number zero, the flags false and both maps an empty map. Fields missing from the stored data
 * therefore keep these defaults instead of null. Accessor pairs decide which stored properties are
 * mapped, and the key and the feed entry are set by the reader after mapping.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.model.data;

import java.util.HashMap;

public class Course {

    private String key;
    private String author;
    private String authorName;
    private String classifcationType;
    private long createdAt;
    private String description;
    private String miniThumbnail;
    private String name;
    private String organization;
    private String thumbnail;
    private String type;
    private long refreshedAt;
    private boolean isScorm;
    private boolean languageEnabled;

    public boolean isLanguageEnabled() {
        return languageEnabled;
    }

    public void setLanguageEnabled(boolean languageEnabled) {
        this.languageEnabled = languageEnabled;
    }

    /**
     * Exposes the raw languages field under a typed signature; the mapper fills it with nested
     * maps from the stored child.
     */
    public HashMap<String, HashMap<String, Object>> getLanguages() {
        return languages;
    }

    public void setLanguages(HashMap<String, HashMap<String, Object>> languages) {
        this.languages = languages;
    }

    /**
     * Declared raw and filled through setLanguages; empty when the stored node has no languages.
     */
    private HashMap languages;

    /**
     * Firebase strips the is prefix from this getter and set from the setter, so both map to the
     * stored property isScorm.
     */
    public boolean isIsScorm() {
        return isScorm;
    }

    public void setIsScorm(boolean isScorm) {
        this.isScorm = isScorm;
    }

    /**
     * Exposes the raw nuggets field as a map of nested maps; empty by default.
     */
    public HashMap<String, HashMap<String, Object>> getNuggets() {
        return nuggets;
    }

    public void setNuggets(HashMap<String, HashMap<String, Object>> nuggets) {
        this.nuggets = nuggets;
    }

    private HashMap nuggets;
    /**
     * The user's feed entry for this course, set after the read so the presenter has both. Both
     * constructors leave it null.
     */
    private MyCourses myCourses;

    private boolean shouldConsumeInSequence;

    /**
     * getShouldConsumeInSequence and its setter map to the stored property
     * shouldConsumeInSequence; false when absent.
     */
    public boolean getShouldConsumeInSequence() {
        return shouldConsumeInSequence;
    }

    public void setShouldConsumeInSequence(boolean shouldConsumeInSequence) {
        this.shouldConsumeInSequence = shouldConsumeInSequence;
    }

    /**
     * Firebase needs this no-argument constructor for getValue(Course.class); these defaults stay
     * for any property the stored node lacks.
     */
    public Course() {
        key = "";
        author = "";
        authorName = "";
        classifcationType = "";
        createdAt = 0;
        description = "";
        miniThumbnail = "";
        name = "";
        organization = "";
        thumbnail = "";
        type = "";
        refreshedAt = 0;
        nuggets = new HashMap<String, HashMap<String, Object>>();
        shouldConsumeInSequence = false;
        isScorm = false;
        languageEnabled = false;
        languages = new HashMap();
    }

    /**
     * Sets the scalar fields; both maps start empty, the flags false and myCourses null.
     */
    public Course(String key, String author, String authorName, String classifcationType, long createdAt, String description, String miniThumbnail, String name, String organization, String thumbnail, String type, long refreshedAt) {
        this.nuggets = new HashMap<String, HashMap<String, Object>>();
        this.languages = new HashMap();
        this.key = key;
        this.author = author;
        this.authorName = authorName;
        this.classifcationType = classifcationType;
        this.createdAt = createdAt;
        this.description = description;
        this.miniThumbnail = miniThumbnail;
        this.name = name;
        this.organization = organization;
        this.thumbnail = thumbnail;
        this.type = type;
        this.refreshedAt = refreshedAt;
    }

    /**
     * Database key of the course node, copied from the snapshot key after mapping.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getClassifcationType() {
        return classifcationType;
    }

    public void setClassifcationType(String classifcationType) {
        this.classifcationType = classifcationType;
    }

    /**
     * Stored as a long; 0 when the node lacks it.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMiniThumbnail() {
        return miniThumbnail;
    }

    public void setMiniThumbnail(String miniThumbnail) {
        this.miniThumbnail = miniThumbnail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getRefreshedAt() {
        return refreshedAt;
    }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public MyCourses getMyCourses() {
        return myCourses;
    }

    public void setMyCourses(MyCourses myCourses) {
        this.myCourses = myCourses;
    }
}
