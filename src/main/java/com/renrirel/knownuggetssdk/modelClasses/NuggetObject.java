/*
 * Holds the fields of one nugget as a serializable bean: each field starts at a default, and most
 * accessors read and write it as is. Two getters reshape their value: getInstruction adds a
 * trailing newline to non-empty text, and getThumbnail hides any non-String value behind an empty
 * string. equals compares a fixed subset of fields, and hashCode mixes that same subset minus key,
 * so every hashed field is also one that equals checks. Getters of lists and maps hand back the
 * stored instance, so changes made through them change this object.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serializing an instance writes every non-transient field, so the objects held in payload,
 * pdfAttachment, thumbnail and the map values need to be serializable as well, or
 * ObjectOutputStream throws NotSerializableException.
 */
@SuppressWarnings("ALL")
public class NuggetObject implements Serializable {
    /**
     * Of the id-like fields, only key decides whether two instances are equal; id, nuggetId and
     * extId take no part, and hashCode leaves key out too.
     */
    private String key = "";
    private String author = "";
    private long createdAt = 0;
    private int bookmarkCount = 0;
    /**
     * Counts held as doubles; equals compares them with Double.compare, so NaN matches NaN while
     * 0.0 and -0.0 differ, which agrees with the bit-based hashing.
     */
    private double comments = 0;
    private double likes = 0;
    private String name = "";
    private String notes = "";
    private String organization = "";
    /**
     * Typed Object so setThumbnail can take any value; getThumbnail exposes it only when it is a
     * String, while equals and hashCode use whatever object is stored.
     */
    private Object thumbnail;
    /**
     * id, authorName and comment have no initializer, unlike most fields here, so they stay null
     * until set.
     */
    private String id;
    private String authorName;
    private String comment;
    private String type = "";
    private String miniThumbnail = "";
    private String placeholder = "";
    /**
     * Starts as an empty list, not null, so callers can iterate or add without a null check until
     * a setter stores null.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Starts as an empty Payload so getPayload returns an object until setPayload stores another
     * value, null included.
     */
    private Payload payload = new Payload();
    private List<String> hotwords = new ArrayList<>();
    private String classificationType = "";
    private List<PdfItem> pdfAttachment = new ArrayList<>();
    private String description = "";
    private String instruction = "";
    private long attempted = 0L;
    private String extId = "";
    /**
     * Defaults to 30, the only non-zero numeric default in this class.
     */
    private long consumeTime = 30;
    private String nuggetId = "";
    private boolean shouldConsumeInSequence = false;
    /**
     * Nested string-keyed maps whose inner values are untyped Objects, so readers must cast each
     * value they take out.
     */
    private HashMap<String, HashMap<String, Object>> languages = new HashMap<>();
    private HashMap<String, HashMap<String, Object>> nuggets = new HashMap<>();
    private long sharedAt = 0;
    private String defaultLanguage = "";
    private HashMap<String, Object> surveyLanguages = new HashMap<>();
    private String sharedID = "";
    private String subType = "";
    private long totalCount = 0;
    private String linkedFormId = "";
    /**
     * status and the feed flags and times below get no initializer, so they start at null, false
     * or 0 as Java defaults until their setters run.
     */
    private String status;
    private boolean isConsumedInFeed;
    private boolean isLikedInFeed;
    private boolean isBookmarkedInFeed;
    private boolean shouldAgree;
    private long resolvedAt;
    private long feedCreatedAt;
    private long feedAgreedAt;
    private long feedConsumedAt;
    private long feedRefreshedAt;

    public NuggetObject() {
    }

    /**
     * Stores only the arguments that have a matching assignment below; every field not assigned
     * here keeps its declared default. createdAt is filled from the timeStamp argument.
     */
    @SuppressWarnings("WeakerAccess")
    public NuggetObject(String author, long timeStamp, int bookmarkCount, int upVotesCount, double comments, boolean hasUserUpVoted, double likes, long createdAt, long modifiedAt, String name, String notes, String organization, boolean hasBookmarked, boolean hasUserSeen, String type, String thumbNailImage, String miniThumbnail, String placeholder, List<String> tags, Payload payload, NuggetPreferences nuggetPreferences, List<String> hotwords) {
        this.author = author;
        this.createdAt = timeStamp;
        this.bookmarkCount = bookmarkCount;
        this.comments = comments;
        this.likes = likes;
        this.name = name;
        this.notes = notes;
        this.organization = organization;
        this.type = type;
        // A String goes in here, so getThumbnail returns it unchanged.
        this.thumbnail = thumbNailImage;
        this.miniThumbnail = miniThumbnail;
        this.placeholder = placeholder;
        // The given lists and payload are stored as is, not copied, so later changes made by the
        // caller show through.
        this.tags = tags;
        this.payload = payload;
        this.hotwords = hotwords;
    }

    public String getLinkedFormId() {
        return linkedFormId;
    }

    public void setLinkedFormId(String linkedFormId) {
        this.linkedFormId = linkedFormId;
    }

    @SuppressWarnings("unchecked")
    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public String getSharedID() {
        return sharedID;
    }

    public void setSharedID(String sharedID) {
        this.sharedID = sharedID;
    }

    public HashMap<String, Object> getSurveyLanguages() {
        return surveyLanguages;
    }

    public void setSurveyLanguages(HashMap<String, Object> surveyLanguages) {
        this.surveyLanguages = surveyLanguages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public HashMap<String, HashMap<String, Object>> getNuggets() {
        return nuggets;
    }

    public void setNuggets(HashMap<String, HashMap<String, Object>> nuggets) {
        this.nuggets = nuggets;
    }

    public long getSharedAt() {
        return sharedAt;
    }

    public void setSharedAt(long sharedAt) {
        this.sharedAt = sharedAt;
    }

    public HashMap<String, HashMap<String, Object>> getLanguages() {
        return languages;
    }

    public void setLanguages(HashMap<String, HashMap<String, Object>> languages) {
        this.languages = languages;
    }

    public boolean isShouldConsumeInSequence() {
        return shouldConsumeInSequence;
    }

    public void setShouldConsumeInSequence(boolean shouldConsumeInSequence) {
        this.shouldConsumeInSequence = shouldConsumeInSequence;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getAttempted() {
        return attempted;
    }

    public void setAttempted(long attempted) {
        this.attempted = attempted;
    }

    /**
     * Appends a newline to any non-empty instruction, e.g. "Read" becomes "Read\n"; an empty
     * string comes back as "" and null as null. The stored value is never changed.
     */
    public String getInstruction() {
        // The null check comes first so isEmpty is never called on null.
        if ((instruction != null) && !instruction.isEmpty()) {
            return instruction + "\n";
        } else {
            return instruction;
        }
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<PdfItem> getPdfAttachment() {
        return pdfAttachment;
    }

    public void setPdfAttachment(List<PdfItem> pdfAttachment) {
        this.pdfAttachment = pdfAttachment;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public double getComments() {
        return comments;
    }

    public void setComments(double comments) {
        this.comments = comments;
    }

    public double getLikes() {
        return likes;
    }

    public void setLikes(double likes) {
        this.likes = likes;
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
     * Returns the stored thumbnail only when it is a String; null or a value of any other type
     * gives "".
     */
    public String getThumbnail() {
        if (thumbnail instanceof String)
            return (String) thumbnail;
        else
            return "";
    }

    /**
     * Accepts any object; a non-String value is still used by equals and hashCode but hidden by
     * getThumbnail.
     */
    public void setThumbnail(Object thumbnail) {
        this.thumbnail = thumbnail;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public long getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(long consumeTime) {
        this.consumeTime = consumeTime;
    }

    /**
     * Returns the stored list itself; adding to it changes what equals and hashCode see, so mutate
     * it only while the object is outside hash-based collections.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getHotwords() {
        return hotwords;
    }

    public void setHotwords(List<String> hotwords) {
        this.hotwords = hotwords;
    }

    public String getNuggetId() {
        return nuggetId;
    }

    public void setNuggetId(String nuggetId) {
        this.nuggetId = nuggetId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Matches only objects of exactly this class, so a subclass instance never equals a
     * NuggetObject. Fields are checked in order (key, counts, text fields, thumbnails, tags),
     * returning false at the first mismatch; createdAt, type, payload, ids other than key and all
     * feed fields play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NuggetObject nugget = (NuggetObject) o;

        // Each string field is compared with null handling: two nulls match, while a null and a
        // non-null do not.
        if (key != null ? !key.equals(nugget.key) : nugget.key != null) return false;
        if (bookmarkCount != nugget.bookmarkCount) return false;
        if (Double.compare(nugget.comments, comments) != 0) return false;
        if (Double.compare(nugget.likes, likes) != 0) return false;
        if (author != null ? !author.equals(nugget.author) : nugget.author != null) return false;
        if (name != null ? !name.equals(nugget.name) : nugget.name != null) return false;
        if (notes != null ? !notes.equals(nugget.notes) : nugget.notes != null) return false;
        if (organization != null ? !organization.equals(nugget.organization) : nugget.organization != null)
            return false;
        // thumbnail relies on the stored object's own equals, so two non-String thumbnails match
        // only as that type defines.
        if (thumbnail != null ? !thumbnail.equals(nugget.thumbnail) : nugget.thumbnail != null)
            return false;
        if (miniThumbnail != null ? !miniThumbnail.equals(nugget.miniThumbnail) : nugget.miniThumbnail != null)
            return false;
        // A tags mismatch alone writes an error through LogHelper.logError before returning false;
        // no other mismatch logs. List equality is order-sensitive, so ["a","b"] and ["b","a"]
        // differ.
        if (tags != null ? !tags.equals(nugget.tags) : nugget.tags != null) {
            LogHelper.logError("Nugget=>", "tags");
            return false;
        }
        // Every compared field matched, so the two instances are equal.
        return true;
    }

    /**
     * Uses the 31-multiplier chain over the hashed fields; key is compared by equals but not mixed
     * in here, so objects differing only in key share a hash yet stay unequal.
     */
    @Override
    public int hashCode() {
        long temp;
        // Mixes author, bookmarkCount, counts, text fields, thumbnail and tags; createdAt, type
        // and payload are left out, since equals does not compare them.
        int result = author != null ? author.hashCode() : 0;
        result = 31 * result + bookmarkCount;
        // Folds the 64-bit pattern into 32 bits by XOR of its halves; for 1.0 the bits are
        // 0x3FF0000000000000, so the high half 0x3FF00000 XOR the low half 0 gives 0x3FF00000.
        temp = Double.doubleToLongBits(comments);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(likes);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (organization != null ? organization.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (miniThumbnail != null ? miniThumbnail.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        return result;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Feed-state accessors; these fields take no part in equals or hashCode, so toggling them
     * leaves set and map placement unchanged.
     */
    public boolean isConsumedInFeed() {
        return isConsumedInFeed;
    }

    public void setConsumedInFeed(boolean consumedInFeed) {
        isConsumedInFeed = consumedInFeed;
    }

    public boolean isLikedInFeed() {
        return isLikedInFeed;
    }

    public void setLikedInFeed(boolean likedInFeed) {
        isLikedInFeed = likedInFeed;
    }

    public boolean isBookmarkedInFeed() {
        return isBookmarkedInFeed;
    }

    public void setBookmarkedInFeed(boolean bookmarkedInFeed) {
        isBookmarkedInFeed = bookmarkedInFeed;
    }

    public boolean isShouldAgree() {
        return shouldAgree;
    }

    public void setShouldAgree(boolean shouldAgree) {
        this.shouldAgree = shouldAgree;
    }

    public long getResolvedAt() {
        return resolvedAt;
    }

    public void setResolvedAt(long resolvedAt) {
        this.resolvedAt = resolvedAt;
    }

    public long getFeedCreatedAt() {
        return feedCreatedAt;
    }

    public void setFeedCreatedAt(long feedCreatedAt) {
        this.feedCreatedAt = feedCreatedAt;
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

    public long getFeedRefreshedAt() {
        return feedRefreshedAt;
    }

    public void setFeedRefreshedAt(long feedRefreshedAt) {
        this.feedRefreshedAt = feedRefreshedAt;
    }
}
