/*
 * Serializable, so an entry can ride in an Intent or Bundle extra, which needs every held Payload,
 * PdfItem and overrides value to be Serializable too, or writing throws NotSerializableException.
 * Unlike FeedItem it carries createdAt, overrides and availableInFeed but no key or bookmark flag,
 * so the caller must keep the nugget key alongside it.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * A nugget's entry in the user's feed (userFeed/<uid>/<type>/<key>): the feed's own times and flags, and the nugget fields the feed may override.
 */
public class FeedItemData implements Serializable {

    private String author;
    private String classificationType;
    /**
     * Primitive long, 0 until set, like the other three progress values.
     */
    private long createdAt;
    private long consumedAt;
    private long agreedAt;
    private long attempted;
    /**
     * A raw HashMap: keys and values are untyped, so every read needs a cast, and a wrong one
     * fails only at run time with ClassCastException.
     */
    private HashMap overrides;
    private boolean liked;
    /**
     * False until set, so an entry whose flag was never written reads as not available.
     */
    private boolean availableInFeed;
    /**
     * The content fields from here down are null until set, so readers must null-check each before
     * choosing it over the nugget's own value.
     */
    private String name;
    private Payload payload;
    /**
     * Lists are stored and returned by reference, not copied.
     */
    private List<PdfItem> pdfAttachment;
    private String notes;
    private String thumbnail;
    private String miniThumbnail;
    private List<String> tags;

    /**
     * The empty constructor and setters let the entry be filled field by field; no constructor
     * sets all fields at once.
     */
    public FeedItemData() {
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getConsumedAt() {
        return consumedAt;
    }

    public void setConsumedAt(long consumedAt) {
        this.consumedAt = consumedAt;
    }

    public long getAgreedAt() {
        return agreedAt;
    }

    public void setAgreedAt(long agreedAt) {
        this.agreedAt = agreedAt;
    }

    public long getAttempted() {
        return attempted;
    }

    public void setAttempted(long attempted) {
        this.attempted = attempted;
    }

    public HashMap getOverrides() {
        return overrides;
    }

    public void setOverrides(HashMap overrides) {
        this.overrides = overrides;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isAvailableInFeed() {
        return availableInFeed;
    }

    public void setAvailableInFeed(boolean availableInFeed) {
        this.availableInFeed = availableInFeed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public List<PdfItem> getPdfAttachment() {
        return pdfAttachment;
    }

    public void setPdfAttachment(List<PdfItem> pdfAttachment) {
        this.pdfAttachment = pdfAttachment;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMiniThumbnail() {
        return miniThumbnail;
    }

    public void setMiniThumbnail(String miniThumbnail) {
        this.miniThumbnail = miniThumbnail;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
