/*
 * A mutable bean with a public no-arg constructor, so a reflective mapper can build it and fill
 * each field through its setter. Beyond url and createdAt it carries the audio, file name, MIME
 * type, hotspot list and pixel size. It implements Serializable so it can travel inside
 * Java-serialized objects.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An image of a nugget's payload: its URL and when it was added.
 */
public class ImageItem implements Serializable {

    private String url;
    /**
     * Reads 0 when the stored entry has no createdAt, because a long field cannot be null.
     */
    private long createdAt;
    private String audioUrl;
    private String filename;
    private String contentType;
    private ArrayList<HotSpot> hotspots;
    /**
     * Width and height are longs that read 0 until a setter or mapper fills them, so an aspect
     * ratio computed as w / h needs a guard for 0.
     */
    private long w;
    private long h;

    public ImageItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /** The audio that plays with this image (banner and hotspot nuggets), or null. */
    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The tappable spots of a hotspot image, or null. */
    /** The image's MIME type, for example "image/gif". */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ArrayList<HotSpot> getHotspots() {
        return hotspots;
    }

    public void setHotspots(ArrayList<HotSpot> hotspots) {
        this.hotspots = hotspots;
    }

    /** Width of the image in pixels, 0 when not known. */
    public long getW() {
        return w;
    }

    public void setW(long w) {
        this.w = w;
    }

    /** Height of the image in pixels, 0 when not known. */
    public long getH() {
        return h;
    }

    public void setH(long h) {
        this.h = h;
    }
}
