/*
 * Holds one nugget record as a serializable bag of fields, most with non-null defaults, read and
 * written through plain getters and setters. Callers fill it either through the long constructor
 * or field by field through setters, and nothing here validates the values or links one field to
 * another. equals compares a fixed subset of fields, and the isInSentTab flag on either object
 * relaxes it by skipping createdAt, type and payload. hashCode hashes only fields that equals
 * compares in every case. thumbnail and progress are held as Object but read back only as String,
 * with an empty string for any other value.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing Serializable means Java serialization writes every non-transient field, so each
 * object stored in a field must itself be serializable at runtime, or writing fails. That includes
 * the values inside the maps and whatever Object sits in thumbnail, showStart or progress.
 */
public class Nugget implements Serializable {

    /**
     * Defaults to an empty string rather than null. equals compares it, but hashCode leaves it
     * out. That still keeps the contract, because objects equal by key also match on every field
     * that is hashed.
     */
    private String key = "";
    private String author = "";
    /**
     * A plain long with 0 as the unset value. equals ignores it when either object has isInSentTab
     * set, which is why hashCode must not use it.
     */
    private long createdAt = 0;
    private int bookmarkCount = 0;
    private int savedOfflineCount = 0;
    /**
     * Stored as a double and compared with Double.compare. Two NaN values therefore count as
     * equal, while 0.0 and -0.0 count as different.
     */
    private double comments = 0;
    private boolean isReply = false;
    /**
     * Compared with Double.compare, like comments, and hashed through its long bit pattern.
     */
    private double likes = 0;
    private long deadline = 0;
    private long plannedStartDate = 0;
    private String name = "";
    private String notes = "";
    private String organization = "";
    /**
     * The leading underscore is needed because private is a Java keyword. Both
     * is_private/set_private and isPrivate/setPrivate read and write this same field.
     */
    private boolean _private = false;
    private boolean published = true;
    private String type = "";
    /**
     * Typed as Object, so setThumbnail accepts any value. getThumbnail only exposes a String.
     * equals and hashCode use the raw object, so two non-String thumbnails still affect equality.
     */
    private Object thumbnail;
    private String miniThumbnail = "";
    private String placeholder = "";
    private List<String> tags = new ArrayList<>();
    /**
     * Starts as a fresh instance, so a Nugget built with the no-arg constructor never has a null
     * payload until a setter or the long constructor puts null there.
     */
    private Payload payload = new Payload();
    /**
     * Like payload, starts non-null. equals uses its final comparison on this field, and hashCode
     * hashes it last.
     */
    private NuggetPreferences preferences = new NuggetPreferences();
    private List<String> hotwords = new ArrayList<>();
    private String classificationType = "";
    private List<PdfItem> pdfAttachment = new ArrayList<>();
    private String severity = "";
    private String severityColor = "";
    private boolean isNuggetInCourseCompleted = false;
    private boolean showAnswer = false;
    private long validTill = 0;
    /**
     * Starts at -1, not 0, so a caller can tell an unset value apart from an explicit zero.
     */
    private long attempts = -1;
    private String description = "";
    private String instruction = "";
    private String courseId = "";
    private boolean isTimer = false;
    private String nuggetId = "";
    private long attempted = 0;
    private long passPercent = 0;
    private long passMark = 0;
    private String extId = "";
    private boolean isMuted = false;
    private boolean shouldConsumeInSequence = false;
    private boolean disableDownload = false;
    private boolean isIsScorm = false;
    /**
     * The only numeric field with a non-zero default besides attempts. The code here does not
     * define its unit.
     */
    private long consumeTime = 30;
    private boolean canSeek = true;
    private boolean isIsVerticalVideo = false;
    private String ticketId = "";
    /**
     * Left null by default, unlike nuggetId and most other strings. A caller reading it must
     * handle null.
     */
    private String id;
    private boolean languageEnabled = false;
    private Object showStart;
    private String knLocationRoleId;
    /**
     * Each key maps to its own nested map. The outer map starts empty, and the setter replaces it
     * by reference.
     */
    private HashMap<String, HashMap<String, Object>> languages = new HashMap<>();
    private String status;
    private HashMap<String, HashMap<String, Object>> nuggets = new HashMap<>();
    private String linkedFormId = "";
    private String initSection = "";
    private HashMap<String, Object> questions = new HashMap<>();
    private String labourCategory;
    private long sharedAt = 0;
    private HashMap<String, Object> nuggetMap = new HashMap<>();
    private boolean shouldAgree;
    private String defaultLanguage = "";
    private String incidentLocation;
    private String userSelectedLang = "";
    private String incidentID;
    private HashMap<String, Object> surveyLanguages = new HashMap<>();
    private String resolvedByUserName;
    private String incidentType;
    private HashMap<String, Object> auditDetails = new HashMap<>();
    private long resolvedAt;
    private String sharedID = "";
    private HashMap<String, Object> pattern = new HashMap<>();
    private HashMap<String, Object> courses = new HashMap<>();
    private long feedAgreedAt;
    private long feedConsumedAt;
    private long feedCreatedAt;
    private long feedRefreshedAt;
    /**
     * Held as Object, like thumbnail. getProgress returns "" unless a String is stored here.
     */
    private Object progress;
    private boolean isLikedInFeed;
    private boolean notifyLeaders;
    private boolean isBookmarkedInFeed;
    private boolean isConsumedInFeed;
    /**
     * When true on either compared object, equals skips createdAt, type and payload.
     */
    private boolean isInSentTab;
    private String comment;
    private String authorName;
    private HashMap<String, Object> closingForm = new HashMap<>();
    private String subType = "";
    private HashMap<String, Object> latestCloseFormInfo;
    private HashMap<String, Object> latestCreateFormInfo;
    private long totalCount = 0;
    /**
     * Left null, unlike most other map fields here, which start as empty HashMaps.
     */
    private HashMap<String, Object> sections;

    /**
     * Leaves every field at its declared default. That makes it the constructor that gives
     * non-null strings, lists and maps throughout.
     */
    public Nugget() {

    }

    /**
     * Sets the 22 listed fields and leaves the rest, including key, at their defaults. The
     * thumbnail parameter is a String although the field is an Object. Passing null for tags,
     * payload or preferences overrides their non-null defaults.
     */
    public Nugget(String author, long createdAt, int bookmarkCount,
                  int savedOfflineCount, double comments,
                  boolean isReply, double likes, long deadline,
                  long plannedStartDate, String name, String notes,
                  String organization, boolean _private, boolean published,
                  String type, String thumbnail, String miniThumbnail,
                  String placeholder, List<String> tags, Payload payload,
                  NuggetPreferences preferences, List<String> hotwords) {
        this.author = author;
        this.createdAt = createdAt;
        this.bookmarkCount = bookmarkCount;
        this.savedOfflineCount = savedOfflineCount;
        this.comments = comments;
        this.isReply = isReply;
        this.likes = likes;
        this.deadline = deadline;
        this.plannedStartDate = plannedStartDate;
        this.name = name;
        this.notes = notes;
        this.organization = organization;
        this._private = _private;
        this.published = published;
        this.type = type;
        this.thumbnail = thumbnail;
        this.miniThumbnail = miniThumbnail;
        this.placeholder = placeholder;
        // The list itself is stored, not a copy, so later changes made through the caller's
        // reference also show up here.
        this.tags = tags;
        this.payload = payload;
        this.preferences = preferences;
        this.hotwords = hotwords;
    }

    public boolean isDisableDownload() {
        return disableDownload;
    }

    public void setDisableDownload(boolean disableDownload) {
        this.disableDownload = disableDownload;
    }

    /**
     * The getter and setter names drop or keep the doubled "Is" in different ways. Serializers
     * that map by accessor name see isIsScorm for reading and setIsScorm for writing.
     */
    public boolean isIsScorm() {
        return isIsScorm;
    }

    public void setIsScorm(boolean isIsScorm) {
        this.isIsScorm = isIsScorm;
    }

    public long getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(long consumeTime) {
        this.consumeTime = consumeTime;
    }

    public boolean isCanSeek() {
        return canSeek;
    }

    public void setCanSeek(boolean canSeek) {
        this.canSeek = canSeek;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isShouldConsumeInSequence() {
        return shouldConsumeInSequence;
    }

    public void setShouldConsumeInSequence(boolean shouldConsumeInSequence) {
        this.shouldConsumeInSequence = shouldConsumeInSequence;
    }

    public long getAttempted() {
        return attempted;
    }

    public void setAttempted(long attempted) {
        this.attempted = attempted;
    }

    /**
     * Reads the field isMuted. The accessor names follow the bean style isMuted/setMuted.
     */
    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getBookmarkCount() {
        return bookmarkCount;
    }

    public void setBookmarkCount(int bookmarkCount) {
        this.bookmarkCount = bookmarkCount;
    }

    public int getSavedOfflineCount() {
        return savedOfflineCount;
    }

    public void setSavedOfflineCount(int savedOfflineCount) {
        this.savedOfflineCount = savedOfflineCount;
    }

    public double getComments() {
        return comments;
    }

    public void setComments(double comments) {
        this.comments = comments;
    }

    public boolean isReply() {
        return isReply;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }


    public double getLikes() {
        return likes;
    }

    public void setLikes(double likes) {
        this.likes = likes;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public long getPlannedStartDate() {
        return plannedStartDate;
    }

    public void setPlannedStartDate(long plannedStartDate) {
        this.plannedStartDate = plannedStartDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * One of two getter pairs over the same _private field. It returns the same value as
     * isPrivate.
     */
    public boolean is_private() {
        return _private;
    }

    public void set_private(boolean _private) {
        this._private = _private;
    }

    /**
     * An alias of is_private. Changing either setter changes what both getters return.
     */
    public boolean isPrivate() {
        return _private;
    }

    public void setPrivate(boolean _private) {
        this._private = _private;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored value only when it is a String. For example, after setThumbnail with a
     * map, this returns "", even though equals still compares the map itself.
     */
    public String getThumbnail() {
        if (thumbnail instanceof String)
            return (String) thumbnail;
        return "";
    }

    /**
     * Accepts any Object, which is what lets a non-String thumbnail reach the field at all.
     */
    public void setThumbnail(Object thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMiniThumbnail() {
        return miniThumbnail;
    }

    public void setMiniThumbnail(String miniThumbnail) {
        this.miniThumbnail = miniThumbnail;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public NuggetPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(NuggetPreferences preferences) {
        this.preferences = preferences;
    }

    public List<String> getHotwords() {
        return hotwords;
    }

    public void setHotwords(List<String> hotwords) {
        this.hotwords = hotwords;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public List<PdfItem> getPdfAttachment() {
        return pdfAttachment;
    }

    public void setPdfAttachment(List<PdfItem> pdfAttachment) {
        this.pdfAttachment = pdfAttachment;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getSeverityColor() {
        return severityColor;
    }

    public void setSeverityColor(String severityColor) {
        this.severityColor = severityColor;
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-cut. An object always equals itself, even with unusual field values such
        // as NaN likes.
        if (this == o) return true;
        // Uses getClass instead of instanceof, so a subclass instance is never equal to a plain
        // Nugget.
        if (o == null || getClass() != o.getClass()) return false;

        Nugget nugget = (Nugget) o;

        // Null-safe comparison. Two null keys match, while a null key and the default "" do not.
        if (key != null ? !key.equals(nugget.key) : nugget.key != null) return false;
        // The isInSentTab flag of either object is consulted. With the flag set, a
        // differing createdAt is tolerated.
        boolean inSentTab = isInSentTab || nugget.isInSentTab;
        // For example, with createdAt values 100 and 200, the objects differ unless either one has
        // isInSentTab set.
        if (!inSentTab && createdAt != nugget.createdAt) return false;
        if (bookmarkCount != nugget.bookmarkCount) return false;
        if (savedOfflineCount != nugget.savedOfflineCount) return false;
        // Double.compare returns 0 for equal bit patterns as well as for equal values, so NaN
        // matches NaN here.
        if (Double.compare(nugget.comments, comments) != 0) return false;
        if (isReply != nugget.isReply) return false;
        if (Double.compare(nugget.likes, likes) != 0) return false;

        if (_private != nugget._private) return false;
        if (published != nugget.published) return false;
        // author, name, notes and organization are all compared null-safely. A null field is equal
        // only to another null.
        if (author != null ? !author.equals(nugget.author) : nugget.author != null) return false;
        if (name != null ? !name.equals(nugget.name) : nugget.name != null) return false;
        if (notes != null ? !notes.equals(nugget.notes) : nugget.notes != null) return false;
        if (organization != null ? !organization.equals(nugget.organization) : nugget.organization != null)
            return false;
        // Skipped under the same inSentTab rule as createdAt. For example, type "a" and type "b"
        // still compare equal when either object is in the sent tab.
        if (!inSentTab && (type != null ? !type.equals(nugget.type) : nugget.type != null))
            return false;
        // Compares the raw Object, not the String that getThumbnail returns, so equals follows the
        // stored value's own equals method.
        if (thumbnail != null ? !thumbnail.equals(nugget.thumbnail) : nugget.thumbnail != null)
            return false;
        if (miniThumbnail != null ? !miniThumbnail.equals(nugget.miniThumbnail) : nugget.miniThumbnail != null)
            return false;
        // List equality checks element order, so the lists ["x","y"] and ["y","x"] make the
        // objects unequal. Only this mismatch is logged before returning.
        if (tags != null ? !tags.equals(nugget.tags) : nugget.tags != null) {
            LogHelper.logError("Nugget=>", "tags");
            return false;
        }
        // Payload uses its own equals and is skipped when either object is in the sent tab.
        if (!inSentTab && (payload != null ? !payload.equals(nugget.payload) : nugget.payload != null))
            return false;
        // The last check decides the result. Reaching it means every earlier field matched.
        return preferences != null ? preferences.equals(nugget.preferences) : nugget.preferences == null;
    }

    @Override
    public int hashCode() {
        // Seeds the hash from author. Each following field folds in as result = 31 * result +
        // fieldHash. Null fields add 0.
        int result = author != null ? author.hashCode() : 0;
        // createdAt, type and payload are left out, since equals may skip them.
        result = 31 * result + bookmarkCount;
        result = 31 * result + savedOfflineCount;
        // Folds the 64-bit pattern into an int by XOR-ing the high half into the low half. For 1.0
        // the bits are 0x3FF0000000000000, which gives 0x3FF00000 (1072693248). For 0.0 the result
        // is 0.
        long temp = Double.doubleToLongBits(comments);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // Booleans add 1 or 0, so true versus false changes the result.
        result = 31 * result + (isReply ? 1 : 0);
        temp = Double.doubleToLongBits(likes);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (organization != null ? organization.hashCode() : 0);
        result = 31 * result + (_private ? 1 : 0);
        result = 31 * result + (published ? 1 : 0);
        // Hashes the raw thumbnail object, in line with how equals compares it.
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (miniThumbnail != null ? miniThumbnail.hashCode() : 0);
        // List hashCode depends on element order, which matches the order-sensitive tags check in
        // equals.
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (preferences != null ? preferences.hashCode() : 0);
        return result;
    }

    public boolean isShowAnswer() {
        return showAnswer;
    }

    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    public long getValidTill() {
        return validTill;
    }

    public void setValidTill(long validTill) {
        this.validTill = validTill;
    }

    public long getAttempts() {
        return attempts;
    }

    public void setAttempts(long attempts) {
        this.attempts = attempts;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Adds a trailing newline only to non-empty text. For example, "Read" becomes "Read\n", ""
     * stays "", and null stays null. Passing the result back to setInstruction stores the newline,
     * so each such round adds one more.
     */
    public String getInstruction() {
        if (instruction != null && !instruction.isEmpty())
            return instruction + "\n";
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getCourseId() {
        return this.courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public boolean isIsTimer() {
        return isTimer;
    }

    public void setIsTimer(boolean isTimer) {
        this.isTimer = isTimer;
    }

    public String getNuggetId() {
        return nuggetId;
    }

    public void setNuggetId(String nuggetId) {
        this.nuggetId = nuggetId;
    }

    public long getPassPercent() {
        return passPercent;
    }

    public void setPassPercent(long passPercent) {
        this.passPercent = passPercent;
    }

    public long getPassMark() {
        return passMark;
    }

    public void setPassMark(long passMark) {
        this.passMark = passMark;
    }

    public boolean isNuggetInCourseCompleted() {
        return isNuggetInCourseCompleted;
    }

    public void setNuggetInCourseCompleted(boolean nuggetInCourseCompleted) {
        isNuggetInCourseCompleted = nuggetInCourseCompleted;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLanguageEnabled() {
        return languageEnabled;
    }

    public void setLanguageEnabled(boolean languageEnabled) {
        this.languageEnabled = languageEnabled;
    }

    /**
     * Returns the raw stored object with no type check, unlike getThumbnail and getProgress.
     */
    public Object getShowStart() {
        return showStart;
    }

    public void setShowStart(Object showStart) {
        this.showStart = showStart;
    }

    public String getKnLocationRoleId() {
        return knLocationRoleId;
    }

    public void setKnLocationRoleId(String knLocationRoleId) {
        this.knLocationRoleId = knLocationRoleId;
    }

    public HashMap<String, HashMap<String, Object>> getLanguages() {
        return languages;
    }

    public void setLanguages(HashMap<String, HashMap<String, Object>> languages) {
        this.languages = languages;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public HashMap<String, HashMap<String, Object>> getNuggets() {
        return nuggets;
    }

    public void setNuggets(HashMap<String, HashMap<String, Object>> nuggets) {
        this.nuggets = nuggets;
    }

    public String getLinkedFormId() {
        return linkedFormId;
    }

    public void setLinkedFormId(String linkedFormId) {
        this.linkedFormId = linkedFormId;
    }

    public String getInitSection() {
        return initSection;
    }

    public void setInitSection(String initSection) {
        this.initSection = initSection;
    }

    public HashMap<String, Object> getQuestions() {
        return questions;
    }

    public void setQuestions(HashMap<String, Object> questions) {
        this.questions = questions;
    }

    public String getLabourCategory() {
        return labourCategory;
    }

    public void setLabourCategory(String labourCategory) {
        this.labourCategory = labourCategory;
    }

    public long getSharedAt() {
        return sharedAt;
    }

    public void setSharedAt(long sharedAt) {
        this.sharedAt = sharedAt;
    }

    public HashMap<String, Object> getNuggetMap() {
        return nuggetMap;
    }

    public void setNuggetMap(HashMap<String, Object> nuggetMap) {
        this.nuggetMap = nuggetMap;
    }

    public boolean isShouldAgree() {
        return shouldAgree;
    }

    public void setShouldAgree(boolean shouldAgree) {
        this.shouldAgree = shouldAgree;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public String getIncidentLocation() {
        return incidentLocation;
    }

    public void setIncidentLocation(String incidentLocation) {
        this.incidentLocation = incidentLocation;
    }

    public String getUserSelectedLang() {
        return userSelectedLang;
    }

    public void setUserSelectedLang(String userSelectedLang) {
        this.userSelectedLang = userSelectedLang;
    }

    public String getIncidentID() {
        return incidentID;
    }

    public void setIncidentID(String incidentID) {
        this.incidentID = incidentID;
    }

    public HashMap<String, Object> getSurveyLanguages() {
        return surveyLanguages;
    }

    public void setSurveyLanguages(HashMap<String, Object> surveyLanguages) {
        this.surveyLanguages = surveyLanguages;
    }

    public String getResolvedByUserName() {
        return resolvedByUserName;
    }

    public void setResolvedByUserName(String resolvedByUserName) {
        this.resolvedByUserName = resolvedByUserName;
    }

    public String getIncidentType() {
        return incidentType;
    }

    public void setIncidentType(String incidentType) {
        this.incidentType = incidentType;
    }

    public HashMap<String, Object> getAuditDetails() {
        return auditDetails;
    }

    public void setAuditDetails(HashMap<String, Object> auditDetails) {
        this.auditDetails = auditDetails;
    }

    public long getResolvedAt() {
        return resolvedAt;
    }

    public void setResolvedAt(long resolvedAt) {
        this.resolvedAt = resolvedAt;
    }

    public String getSharedID() {
        return sharedID;
    }

    public void setSharedID(String sharedID) {
        this.sharedID = sharedID;
    }

    public HashMap<String, Object> getPattern() {
        return pattern;
    }

    public void setPattern(HashMap<String, Object> pattern) {
        this.pattern = pattern;
    }

    public HashMap<String, Object> getCourses() {
        return courses;
    }

    public void setCourses(HashMap<String, Object> courses) {
        this.courses = courses;
    }

    public long getFeedAgreedAt() {
        return feedAgreedAt;
    }

    public void setFeedAgreedAt(long feedAgreedAt) {
        this.feedAgreedAt = feedAgreedAt;
    }

    public long getFeedConsumedAt() {
        return feedConsumedAt;
    }

    public void setFeedConsumedAt(long feedConsumedAt) {
        this.feedConsumedAt = feedConsumedAt;
    }

    public long getFeedCreatedAt() {
        return feedCreatedAt;
    }

    public void setFeedCreatedAt(long feedCreatedAt) {
        this.feedCreatedAt = feedCreatedAt;
    }

    public long getFeedRefreshedAt() {
        return feedRefreshedAt;
    }

    public void setFeedRefreshedAt(long feedRefreshedAt) {
        this.feedRefreshedAt = feedRefreshedAt;
    }

    /**
     * Same rule as getThumbnail. For example, after setProgress(42) this returns "", and after
     * setProgressasString("50%") it returns "50%".
     */
    public String getProgress() {
        if (progress instanceof String)
            return (String) progress;
        return "";
    }

    /**
     * Accepts any Object. Only String values are visible through getProgress.
     */
    public void setProgress(Object progress) {
        this.progress = progress;
    }

    /**
     * Writes the same field as setProgress, but restricts the argument to String, so what it
     * stores always reads back unchanged through getProgress.
     */
    public void setProgressasString(String progress) {
        this.progress = progress;
    }

    public boolean isLikedInFeed() {
        return isLikedInFeed;
    }

    public void setLikedInFeed(boolean likedInFeed) {
        isLikedInFeed = likedInFeed;
    }

    public boolean isNotifyLeaders() {
        return notifyLeaders;
    }

    public void setNotifyLeaders(boolean notifyLeaders) {
        this.notifyLeaders = notifyLeaders;
    }

    public boolean isBookmarkedInFeed() {
        return isBookmarkedInFeed;
    }

    public void setBookmarkedInFeed(boolean bookmarkedInFeed) {
        isBookmarkedInFeed = bookmarkedInFeed;
    }

    public boolean isConsumedInFeed() {
        return isConsumedInFeed;
    }

    public void setConsumedInFeed(boolean consumedInFeed) {
        isConsumedInFeed = consumedInFeed;
    }

    public boolean isIsVerticalVideo() {
        return isIsVerticalVideo;
    }

    public void setIsVerticalVideo(boolean isIsVerticalVideo) {
        this.isIsVerticalVideo = isIsVerticalVideo;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Reads the flag that makes equals skip createdAt, type and payload. hashCode does not depend
     * on it.
     */
    public boolean isInSentTab() {
        return isInSentTab;
    }

    /**
     * Changing this flag while the object sits in a hash-based collection does not change its
     * hash, because the skipped fields are never hashed.
     */
    public void setInSentTab(boolean inSentTab) {
        isInSentTab = inSentTab;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public HashMap<String, Object> getClosingForm() {
        return closingForm;
    }

    public void setClosingForm(HashMap<String, Object> closingForm) {
        this.closingForm = closingForm;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Like latestCreateFormInfo and sections, this starts as null, so callers must check for null
     * before reading entries.
     */
    public HashMap<String, Object> getLatestCloseFormInfo() {
        return latestCloseFormInfo;
    }

    public void setLatestCloseFormInfo(HashMap<String, Object> latestCloseFormInfo) {
        this.latestCloseFormInfo = latestCloseFormInfo;
    }

    public HashMap<String, Object> getLatestCreateFormInfo() {
        return latestCreateFormInfo;
    }

    public void setLatestCreateFormInfo(HashMap<String, Object> latestCreateFormInfo) {
        this.latestCreateFormInfo = latestCreateFormInfo;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns null until setSections is called, unlike the empty-map getters such as getQuestions.
     */
    public HashMap<String, Object> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, Object> sections) {
        this.sections = sections;
    }
}
