/*
 * Mutable bean with an empty constructor and a getter and setter per field, so it can be filled
 * field by field. The progress values are primitives and read 0 or false when unset, while the
 * content fields and lists stay null until set, so a row built from a feed copy without content
 * needs null checks before use.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.List;

/**
 * An entry of the user's feed (userFeed/<uid>/<type>/<nuggetKey>): the nugget key and type, its
 * author, the user's progress on it (consumed, agreed, attempted, liked, bookmarked) and the
 * content fields a feed copy of the nugget may carry.
 */
public class FeedItem {
    /**
     * Must be set by whoever builds the item; nothing here derives it from the other fields.
     */
    private String key;
    private String classificationType;
    private String author;
    private String name;
    private String notes;
    private String thumbnail;
    /**
     * A separate image URL from thumbnail; both may be null and neither falls back to the other
     * here.
     */
    private String miniThumbnail;
    /**
     * Held and returned by reference, not copied, so caller edits show through.
     */
    private List<String> tags;
    private Payload payload;
    /**
     * Also held by reference; null until attachments are set.
     */
    private List<PdfItem> pdfAttachment;
    /**
     * Primitive long: 0 until set, never null.
     */
    private long consumedAt;
    private long agreedAt;
    /**
     * A long, 0 when unset, like consumedAt and agreedAt.
     */
    private long attempted;
    /**
     * Flags default to false, so an entry not yet liked or bookmarked needs no setter call.
     */
    private boolean liked;
    private boolean bookmarked;

    public FeedItem() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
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

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
}
