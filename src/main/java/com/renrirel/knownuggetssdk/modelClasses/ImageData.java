/*
 * Holds the three facts an upload needs about one picked image; they are filled through setters
 * and read back through getters, with no checks between them.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import android.net.Uri;

/**
 * A picked image to upload (written from its caller, NewMessageViewHelper): its uri, file
 * extension and length in bytes.
 */
public class ImageData {
    private Uri uri;
    private String fileExtension;
    /**
     * Stays zero until set, and the class never checks it against the file behind the uri.
     */
    private long length;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
