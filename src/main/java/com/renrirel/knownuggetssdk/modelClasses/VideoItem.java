/*
 * A Serializable bean built through the no-arg constructor and setters. Unlike the long sizes
 * elsewhere, length is a double, so fractional values survive mapping, and it reads 0.0 when
 * absent.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * A video of a nugget's payload: its URL, file name, content type and length.
 */
public class VideoItem implements Serializable {

    /**
     * url, filename and contentType are independent strings, each null until mapped or set.
     */
    private String url;
    private String filename;
    private String contentType;
    private double length;

    public VideoItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }
}
