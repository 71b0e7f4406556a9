/*
 * Represents one chat message with its sender and receiver, text, media links, reply, forward and
 * streaming state, and a list of mentions. Equality and hashing depend on key alone, so two
 * messages with the same key count as the same message whatever their other fields hold. The
 * getters for audio, image (imgURL), pdf and video pass the stored link through MediaUrlResolver
 * and write the result back into the field. imageURL, gifURL and previewURL are returned as
 * stored.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessage implements Serializable {

    /**
     * author and msgKey are untyped. Java serialization of a message fails with
     * NotSerializableException if either one holds an object that is not Serializable.
     */
    private Object author;
    private Object msgKey;
    private String from = "";
    private String to = "";
    private String message = "";
    private String imageURL = "";
    private String imgURL = "";
    private String type = "";
    private String videoURL = "";
    private long timestamp = 0;
    private String key = "";
    /**
     * Holds the message being replied to as a full ChatMessage, so Java serialization writes that
     * message, and any reply it points to, along with this one.
     */
    private ChatMessage replyFor;
    private boolean isPdf = false;
    private boolean deleted= false;
    private String pdfTitle="";
    private String pdfURL="";
    private String audioURL="";
    private long length=0;
    private long size=0;
    private boolean forwarded=false;
    private String forwardKey="";
    private String gifURL="";
    private String previewURL ="";
    /**
     * isStreaming and streamContent start as false and an empty string. Nothing in this class
     * links them, so callers must keep them consistent with each other.
     */
    private boolean isStreamReply=false;
    private boolean isStreaming=false;
    private String streamContent ="";

    /**
     * Each mention is a String-keyed map. The getter returns this list itself, so changes made
     * through it change the message.
     */
    private ArrayList<HashMap<String, Object>> mentions = new ArrayList<>();

    public ChatMessage() {
    }


    public ChatMessage(String from, String to, String message, long timestamp, String key) {
        this.from = from;
        this.to = to;
        this.message = message;
        this.timestamp = timestamp;
        this.key = key;
    }


    public String getAudioURL() {
        // Overwrites the stored field with the rewritten value, so the field changes on the first
        // read. Each later read passes the already rewritten value to rewriteUrl again, and
        // serializing after a read stores the rewritten form.
        audioURL = MediaUrlResolver.INSTANCE.rewriteUrl(audioURL);
        return audioURL;
    }

    public Object getAuthor() {
        return author;
    }

    public String getForwardKey() {
        return forwardKey;
    }

    public String getFrom() {
        return from;
    }

    public String getGifURL() {
        return gifURL;
    }

    public String getImageURL() {
        // Returned as stored, with no rewrite, unlike getImgURL.
        return imageURL;
    }

    public String getImgURL() {
        // Uses the same write-back as getAudioURL, applied to imgURL.
        imgURL = MediaUrlResolver.INSTANCE.rewriteUrl(imgURL);
        return imgURL;
    }

    public String getKey() {
        return key;
    }
    public long getLength() {
        return length;
    }

    public ArrayList<HashMap<String, Object>> getMentions() {
        return mentions;
    }

    public String getMessage() {
        return message;
    }

    public Object getMsgKey() {
        return msgKey;
    }

    public String getPdfTitle() {
        return pdfTitle;
    }

    public String getPdfURL() {
        pdfURL = MediaUrlResolver.INSTANCE.rewriteUrl(pdfURL);
        return pdfURL;
    }

    public String getPreviewURL() {

        return previewURL;
    }

    public ChatMessage getReplyFor() {
        return replyFor;
    }

    public long getSize() {
        return size;
    }

    public String getStreamContent() {
        return streamContent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    public String getVideoURL() {
        videoURL = MediaUrlResolver.INSTANCE.rewriteUrl(videoURL);
        return videoURL;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isIsStreamReply() {
        return isStreamReply;
    }

    public boolean isIsStreaming() {
        return isStreaming;
    }

    public boolean isPdf() {
        return isPdf;
    }
    public void setAudioURL(String audioURL) {
        this.audioURL = audioURL;
    }

    public void setAuthor(Object author) {
        this.author = author;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setForwardKey(String forwardKey) {
        this.forwardKey = forwardKey;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setGifURL(String gifURL) {
        this.gifURL = gifURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public void setIsStreamReply(boolean isStreamReply) {
        this.isStreamReply = isStreamReply;
    }

    public void setIsStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setMentions(ArrayList<HashMap<String, Object>> mentions) {
        this.mentions = mentions;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgKey(Object msgKey) {
        this.msgKey = msgKey;
    }

    public void setPdf(boolean isPdf) {
        this.isPdf = isPdf;
    }

    public void setPdfTitle(String pdfTitle) {
        this.pdfTitle = pdfTitle;
    }

    public void setPdfURL(String pdfURL) {
        this.pdfURL = pdfURL;
    }

    public void setPreviewURL(String previewURL) {
        this.previewURL = previewURL;
    }

    public void setReplyFor(ChatMessage replyFor) {
        this.replyFor = replyFor;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStreamContent(String streamContent) {
        this.streamContent = streamContent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, so an instance of a subclass never equals a ChatMessage, even with the
        // same key.
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage message = (ChatMessage) o;

        // Only key decides equality. For example, two messages made with the no-argument
        // constructor and no setKey call both have key "" and compare equal even if their text
        // differs.
        return key != null ? key.equals(message.key) : message.key == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals uses, so equal messages get the same hash; a
        // null key hashes to 0.
        return key != null ? key.hashCode() : 0;
    }
}
